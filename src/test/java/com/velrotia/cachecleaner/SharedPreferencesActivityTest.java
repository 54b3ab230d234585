/*
 * Checks the settings screen's defaults when nothing is saved, and how the auto clear and cache
 * reminder modes exclude each other while enabling only their own spinner. It also checks what the
 * save and up menu items write and where they go. Each test builds the activity fresh and reads
 * the stored values through prefs afterwards. Save must write all six keys and open MainActivity,
 * while up must open MainActivity and leave the file empty.
 */
package com.velrotia.cachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(SharedPreferencesActivity.PREFS_NAME, Context.MODE_PRIVATE);

    private SharedPreferencesActivity start() {
        return Robolectric.buildActivity(SharedPreferencesActivity.class).setup().get();
    }

    private static CheckBox box(SharedPreferencesActivity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    private static Spinner spinner(SharedPreferencesActivity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    private static String startedClass(Application app) {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsDefaultsWhenNothingIsSaved() {
        SharedPreferencesActivity activity = start();

        assertTrue(box(activity, R.id.cb_auto_clear).isChecked());
        assertTrue(box(activity, R.id.cb_remind_auto_clear).isChecked());
        assertFalse(box(activity, R.id.cb_remind_cache).isChecked());
        assertTrue(box(activity, R.id.cb_tiny_size).isChecked());
        Spinner autoClear = spinner(activity, R.id.spinner_auto_clear);
        // The auto clear spinner defaults to 100 MB and holds five choices up to 1GB at index 4,
        // which the service maps to 1,073,741,824 bytes.
        assertEquals("100 MB", autoClear.getSelectedItem());
        assertEquals(5, autoClear.getCount());
        assertEquals("1GB", autoClear.getItemAtPosition(4));
        assertTrue(autoClear.isEnabled());
        // The reminder starts off, so its spinner starts disabled.
        assertFalse(spinner(activity, R.id.spinner_remind_cache).isEnabled());
    }

    @Test
    public void modesAreExclusive() {
        SharedPreferencesActivity activity = start();

        // Turning the reminder on unchecks both auto clear boxes and swaps which spinner is
        // enabled.
        box(activity, R.id.cb_remind_cache).performClick();
        assertFalse(box(activity, R.id.cb_auto_clear).isChecked());
        assertFalse(box(activity, R.id.cb_remind_auto_clear).isChecked());
        assertFalse(spinner(activity, R.id.spinner_auto_clear).isEnabled());
        assertTrue(spinner(activity, R.id.spinner_remind_cache).isEnabled());

        // Checking auto clear again turns the reminder off and checks remind_auto_clear again.
        box(activity, R.id.cb_auto_clear).performClick();
        assertFalse(box(activity, R.id.cb_remind_cache).isChecked());
        assertTrue(box(activity, R.id.cb_remind_auto_clear).isChecked());
        assertTrue(spinner(activity, R.id.spinner_auto_clear).isEnabled());
        assertFalse(spinner(activity, R.id.spinner_remind_cache).isEnabled());

        // On then off: turning the reminder off must bring auto clear back rather than leave both
        // modes off.
        box(activity, R.id.cb_remind_cache).performClick();
        box(activity, R.id.cb_remind_cache).performClick();
        assertTrue(box(activity, R.id.cb_auto_clear).isChecked());
        assertTrue(spinner(activity, R.id.spinner_auto_clear).isEnabled());
        assertFalse(spinner(activity, R.id.spinner_remind_cache).isEnabled());
    }

    @Test
    public void bothModesSavedOnShowsAutoClearOnly() {
        // Both modes saved on; the screen must show auto clear alone.
        prefs.edit().putBoolean("auto_clear", true).putBoolean("remind_cache_size", true).commit();

        SharedPreferencesActivity activity = start();

        assertTrue(box(activity, R.id.cb_auto_clear).isChecked());
        assertFalse(box(activity, R.id.cb_remind_cache).isChecked());
    }

    @Test
    public void saveWritesAllSixKeysAndReturns() {
        SharedPreferencesActivity activity = start();
        box(activity, R.id.cb_remind_cache).performClick();
        // Index 3 of the reminder spinner, expected back as remind_cache_size_value 3.
        spinner(activity, R.id.spinner_remind_cache).setSelection(3);

        shadowOf(activity).clickMenuItem(R.id.action_preference_save);

        // Each read passes the opposite of the expected value as its default, so a key that was
        // not written fails.
        assertFalse(prefs.getBoolean("auto_clear", true));
        // The auto clear spinner keeps its default index 1 (100 MB) even though that mode is off.
        assertEquals(1, prefs.getInt("auto_clear_value", -1));
        assertFalse(prefs.getBoolean("remind_auto_clear", true));
        assertTrue(prefs.getBoolean("remind_cache_size", false));
        assertEquals(3, prefs.getInt("remind_cache_size_value", -1));
        assertTrue(prefs.getBoolean("hide_tiny_cache", false));
        assertEquals(MainActivity.class.getName(), startedClass(app));
    }

    @Test
    public void upReturnsWithoutSaving() {
        SharedPreferencesActivity activity = start();
        box(activity, R.id.cb_remind_cache).performClick();

        shadowOf(activity).clickMenuItem(android.R.id.home);

        // Up must leave the file empty, not write even some of the keys.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), startedClass(app));
    }
}
