/*
 * Settings screen that chooses between two exclusive cache modes, clearing automatically or
 * reminding when the cache passes a size, plus an auto-clear reminder and a hide-tiny-cache
 * option. onCreate fills both spinners with the same size choices before loading saved values,
 * because setSelection needs the adapters in place. Checkbox clicks keep the modes exclusive
 * through AutoClearTrue and RemindCacheTrue, which also lock the spinner of the inactive mode.
 * Nothing is stored until the save menu item calls saveSharedPreferences. Load and save declare
 * the same file and keys separately, so the keys must be kept in step.
 */
package com.velrotia.cachecleaner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SharedPreferencesActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private CheckBox cb_auto_clear, cb_remind_auto_clear, cb_remind_cache, cb_tiny_size;
    private Spinner spinner_auto_clear, spinner_remind_cache;
    /**
     * Both spinners show these labels, but only the selected index is saved, so reordering or
     * inserting entries changes what stored values mean; the default index 1 selects "100 MB".
     */
    private String[] spinnerCache = {"50 MB", "100 MB", "200 MB", "500 MB", "1GB"};

    private static String TAG = SharedPreferencesActivity.class.getSimpleName();
    /**
     * Private preferences file read by loadSharedPreferences and written by saveSharedPreferences.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_preferences);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spinner_auto_clear = (Spinner) findViewById(R.id.spinner_auto_clear);
        spinner_remind_cache = (Spinner) findViewById(R.id.spinner_remind_cache);
        cb_auto_clear = (CheckBox) findViewById(R.id.cb_auto_clear);
        cb_remind_auto_clear = (CheckBox) findViewById(R.id.cb_remind_auto_clear);
        cb_remind_cache = (CheckBox) findViewById(R.id.cb_remind_cache);
        cb_tiny_size = (CheckBox) findViewById(R.id.cb_tiny_size);


        // The order matters here: the spinners need their adapters before loadSharedPreferences
        // calls setSelection on them.
        createSpinnerAutoClear();
        createSpinnerRemindCache();
        loadSharedPreferences();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preference_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        // Both home and save go back to MainActivity. Only save writes the preferences, so home
        // discards changes.
        Intent i = new Intent(this, MainActivity.class);

        // A new MainActivity is started for either item without finishing this one, and super is
        // still called for these and any other item.
        if (item.getItemId() == android.R.id.home) {
            startActivity(i);

        } else if (item.getItemId() == R.id.action_preference_save) {
            saveSharedPreferences();
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Selections are not handled here; the spinner positions are read only when
     * saveSharedPreferences runs.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void createSpinnerRemindCache() {
        //Create a Spinner for Remind clean cache
        ArrayAdapter<String> arrayAdapterRemindCache = new ArrayAdapter<String>(this, R.layout.spinner_auto_clear, spinnerCache);
        arrayAdapterRemindCache.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_remind_cache.setAdapter(arrayAdapterRemindCache);
        spinner_remind_cache.setOnItemSelectedListener(this);
    }

    public void createSpinnerAutoClear() {
        //Create a Spinner for Auto Clear Cache
        ArrayAdapter<String> arrayAdapterSpinnerAutoClear = new ArrayAdapter<String>(this, R.layout.spinner_auto_clear, spinnerCache);
        arrayAdapterSpinnerAutoClear.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_auto_clear.setAdapter(arrayAdapterSpinnerAutoClear);
        spinner_auto_clear.setOnItemSelectedListener(this);
    }

    /**
     * Unchecking auto-clear also clears its reminder and unlocks the reminder spinner. Unchecking
     * the size reminder falls back to auto-clear mode with its reminder on.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch (view.getId()) {

            // Only the two mode boxes are handled; clicks on the auto-clear reminder and tiny-size
            // boxes reach no case. After auto-clear is unchecked, both spinners stay enabled and
            // neither mode is checked until the user picks one.
            case R.id.cb_auto_clear:
                if (checked) {
                    AutoClearTrue();
                } else {
                    cb_remind_auto_clear.setChecked(false);
                    spinner_remind_cache.setEnabled(true);
                    spinner_remind_cache.setClickable(true);
                }
                break;

            case R.id.cb_remind_cache:
                if (checked) {
                    RemindCacheTrue();
                } else {
                    // AutoClearTrue does not check cb_auto_clear itself, so it is checked here;
                    // the reminder box is set again inside AutoClearTrue.
                    cb_auto_clear.setChecked(true);
                    cb_remind_auto_clear.setChecked(true);
                    AutoClearTrue();
                }
                break;
        }
    }

    public void loadSharedPreferences() {

        final String auto_clear = "auto_clear";
        final String auto_clear_value = "auto_clear_value";
        final String remind_auto_clear = "remind_auto_clear";
        final String remind_cache_size = "remind_cache_size";
        final String remind_cache_size_value = "remind_cache_size_value";
        final String hide_tiny_cache = "hide_tiny_cache";

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // First-run defaults: auto-clear on with its reminder, size reminder off, tiny caches
        // hidden, and both spinners at index 1.
        boolean b_auto_clear = settings.getBoolean(auto_clear, true);
        boolean b_remind_auto_clear = settings.getBoolean(remind_auto_clear, true);
        boolean b_remind_cache_size = settings.getBoolean(remind_cache_size, false);
        boolean b_hide_tiny_cache = settings.getBoolean(hide_tiny_cache, true);
        int i_auto_clear_value = settings.getInt(auto_clear_value, 1);
        int i_remind_cache_size_value = settings.getInt(remind_cache_size_value, 1);

        // If both modes were stored as on, auto-clear wins and the size reminder is dropped. If
        // neither is on, no helper runs and both spinners stay enabled.
        if (b_auto_clear) {
            b_remind_cache_size = false;
            AutoClearTrue();
        } else if (b_remind_cache_size) {
            b_remind_auto_clear = false;
            RemindCacheTrue();
        }
        // The checkbox states set by the helpers above are overwritten here with the adjusted
        // stored values, so a stored remind_auto_clear of false stays false in auto-clear mode.
        // The lasting effect of the helpers is the enabled state of the spinners.
        loadValuesSharedPreferences(b_auto_clear, b_remind_auto_clear, b_remind_cache_size, b_hide_tiny_cache, i_auto_clear_value, i_remind_cache_size_value);

    }

    public void loadValuesSharedPreferences(boolean b_auto_clear, boolean b_remind_auto_clear, boolean b_remind_cache_size, boolean b_hide_tiny_cache, int i_auto_clear_value, int i_remind_cache_size_value) {
        cb_auto_clear.setChecked(b_auto_clear);
        cb_remind_auto_clear.setChecked(b_remind_auto_clear);
        cb_remind_cache.setChecked(b_remind_cache_size);
        cb_tiny_size.setChecked(b_hide_tiny_cache);

        // Stored values are indexes into spinnerCache, as written from getSelectedItemPosition by
        // saveSharedPreferences.
        spinner_auto_clear.setSelection(i_auto_clear_value);
        spinner_remind_cache.setSelection(i_remind_cache_size_value);
    }

    /**
     * Switches the screen to auto-clear mode: the size reminder is unchecked, the auto-clear
     * reminder is checked, and only the auto-clear spinner can be used. cb_auto_clear itself is
     * left unchanged, so callers set it.
     */
    public void AutoClearTrue() {
        //CheckBox
        cb_remind_cache.setChecked(false);
        cb_remind_auto_clear.setChecked(true);

        //Spinner Enable
        spinner_remind_cache.setEnabled(false);
        spinner_remind_cache.setClickable(false);
        spinner_auto_clear.setEnabled(true);
        spinner_auto_clear.setClickable(true);
    }

    /**
     * Mirror of AutoClearTrue for size-reminder mode: both auto-clear boxes are cleared and only
     * the remind-cache spinner stays usable. cb_remind_cache is left to the caller.
     */
    public void RemindCacheTrue() {
        //CheckBox
        cb_auto_clear.setChecked(false);
        cb_remind_auto_clear.setChecked(false);

        //Spinner Enable
        spinner_auto_clear.setEnabled(false);
        spinner_auto_clear.setClickable(false);
        spinner_remind_cache.setEnabled(true);
        spinner_remind_cache.setClickable(true);
    }

    public void saveSharedPreferences() {
        //We keep position per each item in the Spinner

        final String auto_clear = "auto_clear";
        final String auto_clear_value = "auto_clear_value";
        final String remind_auto_clear = "remind_auto_clear";
        final String remind_cache_size = "remind_cache_size";
        final String remind_cache_size_value = "remind_cache_size_value";
        final String hide_tiny_cache = "hide_tiny_cache";

        //CheckBox Save Selection
        boolean b_auto_clear = cb_auto_clear.isChecked();
        boolean b_remind_auto_clear = cb_remind_auto_clear.isChecked();
        boolean b_remind_cache_size = cb_remind_cache.isChecked();
        boolean b_hide_tiny_cache = cb_tiny_size.isChecked();

        // Spinner Save Selected Position
        int i_auto_clear_value = spinner_auto_clear.getSelectedItemPosition();
        int i_remind_cache_size_value = spinner_remind_cache.getSelectedItemPosition();

        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        // All six keys are written in one edit and land together when commit runs. commit writes
        // synchronously before returning, so this finishes before onOptionsItemSelected starts
        // MainActivity.
        ed.putBoolean(auto_clear, b_auto_clear);
        ed.putInt(auto_clear_value, i_auto_clear_value);
        ed.putBoolean(remind_auto_clear, b_remind_auto_clear);
        ed.putBoolean(remind_cache_size, b_remind_cache_size);
        ed.putInt(remind_cache_size_value, i_remind_cache_size_value);
        ed.putBoolean(hide_tiny_cache, b_hide_tiny_cache);

        // Commit the edits!
        ed.commit();
    }


}
