package com.galmera.assistant.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each item must be "package;label". The context must be an Activity, because the constructors
 * cast it to one to read the screen width.
 */
public class SimpleArrayAdapterWithIcon extends ArrayAdapter<String> {
    Context context;
    List<String> items;
    int screenWidth;

    public SimpleArrayAdapterWithIcon(Context context, List<String> items)
    {
        super(context, android.R.layout.select_dialog_item, items);
        this.context=context;
        this.items = items;
        this.screenWidth = Utility.getScreenWidth((Activity)context);
    }
    public SimpleArrayAdapterWithIcon(Context context, String[] items)
    {
        super(context, android.R.layout.select_dialog_item, items);
        this.context=context;
        // A separate list is kept so getView reads the same entries that the superclass displays.
        this.items = new ArrayList<String>(Arrays.asList(items));
        this.screenWidth = Utility.getScreenWidth((Activity) context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Use super class to create the View
        View v = super.getView(position, convertView, parent);
        TextView tv = (TextView)v.findViewById(android.R.id.text1);
        // items are "package;label"
        String appName = items.get(position).split(";")[1];
        tv.setText(appName);
        try {
            Drawable appIcon = context.getPackageManager().getApplicationIcon(items.get(position).split(";")[0]);//choose icon
            // The icon, of any drawable type, is drawn as a square one ninth of the screen width,
            // so 1080 px gives 120 px.
            Bitmap bitmap = Utility.drawIcon(appIcon, screenWidth/9);
            tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(),bitmap), null, null, null);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A recycled row must not keep the previous app's icon.
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        //Add margin between image and text (support various screen density)
        tv.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
        return v;
    }

}
