/*
 * Fills a ListView with one row per CacheApp, showing the app's label and icon and its cache size
 * formatted for display. The label and icon are looked up from the package name through
 * PackageManager each time a row is bound. The adapter keeps the caller's list itself, so the row
 * count and contents follow that list.
 */
package com.velrotia.cachecleaner.Adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotia.cachecleaner.R;

import java.util.ArrayList;

public class CacheCleanerCustomAdapter extends BaseAdapter {


    private Context context;
    private ArrayList<CacheApp> cacheApps;

    /**
     * The int argument is not used, because the row layout is fixed in getView. The list reference
     * is kept as given, not copied, and must not be null since getCount calls size on it.
     */
    public CacheCleanerCustomAdapter(Context mcontext, int list_app, ArrayList<CacheApp> list) {
        this.context = mcontext;
        this.cacheApps = list;
    }

    @Override
    public int getCount() {
        return cacheApps.size();
    }

    @Override
    public Object getItem(int i) {
        return cacheApps.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled row from the ListView is reused when one is offered, and a new row is
        // inflated only otherwise; the view lookups below run on every bind either way.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_app, null);
        }
        //It contains all CacheApp data (pkName, size)
        CacheApp cacheApp = cacheApps.get(i);
        TextView app_name = (TextView) view.findViewById(R.id.txt_app_name);
        TextView app_cache = (TextView) view.findViewById(R.id.txt_cache_size);
        ImageView app_logo = (ImageView) view.findViewById(R.id.img_app_logo);

        /* Getting app information from pkName */
        String pkName = cacheApp.pkName;
        String txt_app_name;
        Drawable img_app_icon;
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(
                    pkName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Uninstalled since the scan: the row shows the package name and the default icon.
            applicationInfo = new ApplicationInfo();
            applicationInfo.packageName = pkName;
        }
        // Label and icon come from the system on each bind rather than from CacheApp, so this
        // works whether the lookup succeeded or fell back to the bare ApplicationInfo above.
        txt_app_name = (String) pm.getApplicationLabel(applicationInfo);
        img_app_icon = pm.getApplicationIcon(applicationInfo);

        /* Set App information in ListView */
        app_name.setText(txt_app_name);
        app_logo.setImageDrawable(img_app_icon);

        // cacheSize must be non-null, since longValue is called on it; Formatter turns the byte
        // count into a short localized string with a unit, such as megabytes for counts in the
        // millions.
        String str_cacheSize = Formatter.formatFileSize(context, cacheApp.cacheSize.longValue());
        app_cache.setText(str_cacheSize);

        return view;
    }

}
