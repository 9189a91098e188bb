/*
 * Settings screen that, on creation, starts ProcessMonitorService when the ServiceRunning flag is
 * off and starts background setup in initData. It then binds every control to default
 * SharedPreferences keys from Utility. Two adapters render in-memory lists. Notification apps have
 * per-row switches whose states are written back only in onDestroy. Assistant apps form a single
 * choice that is saved at click time. Both lists are sized to their full content height in
 * onResume. The tools switch gates the menu radios, which ignore clicks while it is off. The
 * assistant switch covers the assistant rows, which only show a toast while it is off.
 */
package com.galmera.assistant;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galmera.assistant.services.ProcessMonitorService;
import com.galmera.assistant.utils.AppInfo;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.NotificationApp;
import com.galmera.assistant.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    SharedPreferences sharedPrefs;
    int screenWidth = 0;
    /**
     * Notification apps shown in lvNotification. It stays empty on the first launch, since it is
     * loaded only in the non-welcome branch of onCreate, and its selections are persisted from
     * onDestroy.
     */
    List<NotificationApp> notificationAppList = new ArrayList<>();
    ListView lvNotification, lvAssistant;
    NotificationListAdapter notificationListAdapter;
    Switch swTools;
    Switch swAssistant;
    ScrollView svSettings;
    LinearLayout llCover1, llCover2;
    ImageView swMenu1, swMenu2;
    /**
     * Which of the two menu radios is chosen, 1 or 2; mirrors Utility.MenuSelection in
     * preferences.
     */
    int menuSelection = 1;
    TextView sizeStandardTextView, sizeLargeTextView;

    /**
     * Assistant candidates from Utility.getAssistantPackages; a click in AssistantListAdapter
     * leaves exactly one item selected.
     */
    List<NotificationApp> assistantAppList = new ArrayList<>();
    AssistantListAdapter assistantListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        screenWidth = Utility.getScreenWidth(this);

        // ProcessApp clears this flag at every process start, so the first activity creation in a
        // fresh process starts the service unless the flag has been set to true since.
        if (!sharedPrefs.getBoolean(Utility.ServiceRunning, false)) {
            Intent intent = new Intent(this, ProcessMonitorService.class);
            startService(intent);
        }

        // Starts the background setup before any view work; it runs concurrently with the rest of
        // onCreate and shares sharedPrefs with it.
        initData();

        // Stores the most recent picture ID under "latestMediaID" on each creation, replacing any
        // earlier value.
        String latestMediaID = Utility.getRecentPictureID(this);
        sharedPrefs.edit().putString("latestMediaID", latestMediaID).commit();

        // 是否首次打开
        if (!sharedPrefs.getBoolean(Utility.isWelcomeDisplayed, false)) {
            // First launch: the welcome layout is shown and the activity closes itself after 10000
            // ms. notificationAppList is left empty, so the notification list shows no rows and
            // onDestroy saves nothing.
            LinearLayout welcomeLayout = (LinearLayout) findViewById(R.id.ll_welcome);
            welcomeLayout.setVisibility(View.VISIBLE);
            // 欢迎页只显示一次
            sharedPrefs.edit().putBoolean(Utility.isWelcomeDisplayed, true).commit();

            // 10秒后退出软件
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 10000);
        } else {
            notificationAppList = Utility.getNotificationAppList(this);
        }

        swAssistant = (Switch) findViewById(R.id.sw_assistant);
        sizeStandardTextView = (TextView) findViewById(R.id.size_standard_textview);
        sizeLargeTextView = (TextView) findViewById(R.id.size_large_textview);
        // 0 means standard and 1 large. Only the large case needs to swap the radio drawables
        // here; the standard case keeps the layout's initial ones.
        int floatingViewSize = sharedPrefs.getInt(Utility.floatingViewSize, 0);
        if (floatingViewSize == 1) {
            sizeStandardTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.singel_choice_unselected, 0, 0, 0);
            sizeLargeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.singel_choice_selected, 0, 0, 0);
        }

        // Each size radio redraws both drawables so exactly one looks selected, then writes its
        // value (0 or 1) to Utility.floatingViewSize.
        sizeStandardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sizeLargeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.singel_choice_unselected, 0, 0, 0);
                sizeStandardTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.singel_choice_selected, 0, 0, 0);
                sharedPrefs.edit().putInt(Utility.floatingViewSize, 0).commit();
            }
        });

        sizeLargeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sizeStandardTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.singel_choice_unselected, 0, 0, 0);
                sizeLargeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.singel_choice_selected, 0, 0, 0);
                sharedPrefs.edit().putInt(Utility.floatingViewSize, 1).commit();
            }
        });

        // Defaults to 2 when Utility.isIndiaIndonesiaMalaysia() is true and to 1 otherwise; the
        // default applies only until a choice has been saved.
        menuSelection = sharedPrefs.getInt(Utility.MenuSelection, Utility.isIndiaIndonesiaMalaysia() ? 2 : 1);
        swMenu1 = (ImageView) findViewById(R.id.sw_menu1);
        swMenu2 = (ImageView) findViewById(R.id.sw_menu2);
        swTools = (Switch) findViewById(R.id.sw_tools);

        if (menuSelection == 1) {
            swMenu1.setImageResource(R.drawable.singel_choice_selected);
            swMenu2.setImageResource(R.drawable.singel_choice_unselected);
        } else {
            swMenu2.setImageResource(R.drawable.singel_choice_selected);
            swMenu1.setImageResource(R.drawable.singel_choice_unselected);
        }

        // Menu radio clicks are ignored while the tools switch is off. When it is on, a click on
        // the unselected radio flips menuSelection, both images and the stored value, and a click
        // on the selected one does nothing.
        swMenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swTools.isChecked()) {
                    if (menuSelection == 2) {
                        menuSelection = 1;
                        swMenu1.setImageResource(R.drawable.singel_choice_selected);
                        swMenu2.setImageResource(R.drawable.singel_choice_unselected);
                        sharedPrefs.edit().putInt(Utility.MenuSelection, menuSelection).commit();
                    }
                }
            }
        });

        swMenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swTools.isChecked()) {
                    if (menuSelection == 1) {
                        menuSelection = 2;
                        swMenu2.setImageResource(R.drawable.singel_choice_selected);
                        swMenu1.setImageResource(R.drawable.singel_choice_unselected);
                        sharedPrefs.edit().putInt(Utility.MenuSelection, menuSelection).commit();
                    }
                }
            }
        });

        lvNotification = (ListView) findViewById(R.id.lv_notification);
        lvAssistant = (ListView) findViewById(R.id.lv_assistant);
        svSettings = (ScrollView) findViewById(R.id.sv_settings);
        llCover1 = (LinearLayout) findViewById(R.id.ll_cover1);
        llCover2 = (LinearLayout) findViewById(R.id.ll_cover2);
        // The adapter reads the notificationAppList field directly, so it sees whichever list
        // onCreate assigned above.
        notificationListAdapter = new NotificationListAdapter();
        lvNotification.setAdapter(notificationListAdapter);

        // Loaded before the assistant switch listener is set, since that listener checks the
        // list's size.
        assistantAppList = Utility.getAssistantPackages(this);
        assistantListAdapter = new AssistantListAdapter();

        // Tools defaults to on; when it is off, both cover layouts are shown.
        swTools.setChecked(sharedPrefs.getBoolean(Utility.isToolsOn, true));
        if (!swTools.isChecked()) {
            llCover1.setVisibility(View.VISIBLE);
            llCover2.setVisibility(View.VISIBLE);
        }

        swTools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new checked state is saved first, then the covers follow it: VISIBLE when
                // off, INVISIBLE when on.
                sharedPrefs.edit().putBoolean(Utility.isToolsOn, ((Switch) view).isChecked()).commit();
                if (!swTools.isChecked()) {
                    llCover1.setVisibility(View.VISIBLE);
                    llCover2.setVisibility(View.VISIBLE);
                } else {
                    llCover1.setVisibility(View.INVISIBLE);
                    llCover2.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Assistant defaults to off.
        swAssistant.setChecked(sharedPrefs.getBoolean(Utility.isAssistantOn, false));
        swAssistant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no assistant candidates the switch is forced back off and nothing is saved.
                // Otherwise the state is saved and the rows are redrawn, because
                // AssistantListAdapter.getView reads this switch to show or hide each row's cover.
                if (assistantAppList.size() > 0) {
                    sharedPrefs.edit().putBoolean(Utility.isAssistantOn, ((Switch) view).isChecked()).commit();
                    assistantListAdapter.notifyDataSetChanged();
                } else {
                    swAssistant.setChecked(false);
                }
            }
        });

        lvAssistant.setAdapter(assistantListAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 软件评级操作
        int id = item.getItemId();
        // Sets Utility.RateUs, then opens the store page through the market scheme. It falls back
        // to the https store URL when no activity handles that scheme.
        if (id == R.id.rate) {
            sharedPrefs.edit().putBoolean(Utility.RateUs, true).commit();
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            return true;
        } else if (id == R.id.feedback) {
            // Sends a mail intent through a chooser, and shows a toast instead when nothing can
            // handle it. This branch does not return, so control goes on to the about check and
            // ends at the super call.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app-support.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.feedback_title));
            i.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.feedback_text));
            try {
                startActivity(Intent.createChooser(i, this.getResources().getString(R.string.feedback_by_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, this.getResources().getString(R.string.feedback_no_email), Toast.LENGTH_SHORT).show();
            }
        }

        // 软件信息操作
        if (item.getItemId() == R.id.about) {
            Intent intent = new Intent(this, DialogAbout.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();
        // 改变ListView的高度
        setListViewHeightBasedOnChildren(lvNotification);
        setListViewHeightBasedOnChildren(lvAssistant);

        // Scrolls svSettings back to its top 200 ms after each resume rather than at once.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                svSettings.scrollTo(0, 0);
            }
        }, 200);

    }

    /**
     * Scans installed applications and saves one AppInfo per kept package to AppInfoDataSource,
     * which is opened before and closed after the scan. It is called from the initData thread, so
     * it runs off the UI thread, and only while the "appInitialization" flag is unset.
     */
    public void getApplicationsInfo() {
        AppInfoDataSource appInfoDataSource = new AppInfoDataSource(this);
        appInfoDataSource.open();
        long begin = System.currentTimeMillis();
        List<AppInfo> runnableAppList = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> allAppList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        boolean isHasPhonePackage = false;
        for (ApplicationInfo applicationInfo : allAppList) {
            try {
                Log.d("Panda", "allAppList = " + applicationInfo.packageName);
                // An app is kept when it has a launch intent or is a phone package. Of the phone
                // packages, only the first one met is kept; later ones are skipped through
                // isHasPhonePackage.
                if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null || Utility.isPhonePackages(applicationInfo.packageName)) {
                    if (Utility.isPhonePackages(applicationInfo.packageName)) {
                        if (isHasPhonePackage) {
                            continue;
                        } else {
                            isHasPhonePackage = true;
                        }
                    }
                    CharSequence name = applicationInfo.loadLabel(packageManager);
                    String aName = name.toString();
                    String aPackageName = applicationInfo.packageName;
                    String aFile = applicationInfo.sourceDir;
                    // The install date is the APK file's last-modified time, or 0 when the file is
                    // missing.
                    long appDate = 0;
                    File f = new File(aFile);
                    if (f != null && f.exists()) {
                        appDate = f.lastModified();
                    }
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(aPackageName, 0);
                    String currentVersion = packageInfo.versionName;
                    AppInfo appInfo = new AppInfo(aName, aPackageName);
                    appInfo.setAppDate(appDate);
                    appInfo.setAppVersion(currentVersion);
                    runnableAppList.add(appInfo);
                    Log.d("Panda", "appName = " + aName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long end = System.currentTimeMillis();
        Log.d("Panda", "time = " + (end - begin));
        // The whole list is saved in one call after the loop.
        appInfoDataSource.saveAppInfoList(runnableAppList);
        appInfoDataSource.close();
    }

    /**
     * Writes a PNG icon for each of the first eight packages in the semicolon-separated
     * "recentPackages" preference. For example, "a;b;c" gives three files, and ten entries give
     * eight.
     */
    private void getRecentAppIcons() {
        String[] recentAppPackages = sharedPrefs.getString("recentPackages", "").split(";");
        int recentAppsNumber = 8;
        if(recentAppPackages.length <= 8){
            recentAppsNumber = recentAppPackages.length;
        }
        for (int i = 0; i < recentAppsNumber; i++) {
            try {
                Drawable drawable = this.getPackageManager().getApplicationIcon(recentAppPackages[i]);
                // Icons are drawn square at one ninth of the screen width, e.g. 1080 px gives 120
                // px. Each is saved as "<package>.png" in private app storage.
                Bitmap bitmap = Utility.drawIcon(drawable, screenWidth / 9);
                //把图片保存到相应的文件夹
                try {
                    FileOutputStream fos = this.openFileOutput(recentAppPackages[i] + ".png", Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    Log.d("Panda", "getRecentAppIcons = " + recentAppPackages[i] + ".png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs setup on a new thread in a fixed order. First comes the app scan guarded by
     * "appInitialization", which is set only after the scan returns. Then come the Utility package
     * setups and the recent-package init. Last is the icon export, which reads "recentPackages".
     */
    private void initData() {
        new Thread() {
            @Override
            public void run() {
                if (!sharedPrefs.getBoolean("appInitialization", false)) {
                    getApplicationsInfo();
                    sharedPrefs.edit().putBoolean("appInitialization", true).commit();
                }
                Utility.initNotificationPackages(MainActivity.this);
                Utility.setCameraPackage(MainActivity.this);
                Utility.setClockPackage(MainActivity.this);
                Utility.setCalenderPackage(MainActivity.this);
                Utility.setCalculatorPackage(MainActivity.this);
                Utility.setBrowserPackage(MainActivity.this);
                Utility.setGalleryPackage(MainActivity.this);
                Utility.setFileManagerPackage(MainActivity.this);
                Utility.setEmailPackage(MainActivity.this);
                Utility.initRecentPackages(MainActivity.this);
                getRecentAppIcons();
            }
        }.start();
    }

    /**
     * Rows for notificationAppList. A row's switch writes straight into the list item's selected
     * flag, and those flags reach preferences only in onDestroy.
     */
    public class NotificationListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notificationAppList.size();
        }

        public String getItem(int position) {
            return notificationAppList.get(position).getPackageName();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolderApp viewHolderApp;
            // Rows are inflated once and reused, and the holder stored in the tag saves the view
            // lookups on reuse. Every field is rebound below, because a reused row still shows its
            // previous item.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_notification_app, parent, false);
                viewHolderApp = new ViewHolderApp();
                viewHolderApp.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolderApp.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHolderApp.swNotification = (Switch) convertView.findViewById(R.id.sw_notification);
                convertView.setTag(viewHolderApp);
            } else {
                viewHolderApp = (ViewHolderApp) convertView.getTag();
            }

            Drawable icon = Utility.getAppIcon(MainActivity.this, notificationAppList.get(position).getPackageName());
            viewHolderApp.ivIcon.setImageDrawable(icon);

            String appName = Utility.getAppName(MainActivity.this, notificationAppList.get(position).getPackageName());
            viewHolderApp.tvName.setText(appName);

            viewHolderApp.swNotification.setChecked(notificationAppList.get(position).isSelected());

            // The listener is set again on each bind so it always points at this row's current
            // position.
            viewHolderApp.swNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notificationAppList.get(position).setSelected(((Switch) view).isChecked());
                }
            });

            return convertView;
        }


    }

    /**
     * Rows for assistantAppList, drawn as a single-choice list whose cover and click behavior
     * follow swAssistant.
     */
    public class AssistantListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return assistantAppList.size();
        }

        public String getItem(int position) {
            return assistantAppList.get(position).getPackageName();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolderAssistantApp viewHolderApp;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_assistant_app, parent, false);
                viewHolderApp = new ViewHolderAssistantApp();
                viewHolderApp.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolderApp.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHolderApp.ivAssistant = (ImageView) convertView.findViewById(R.id.iv_assistant);
                viewHolderApp.llCover = (LinearLayout) convertView.findViewById(R.id.ll_cover);
                convertView.setTag(viewHolderApp);
            } else {
                viewHolderApp = (ViewHolderAssistantApp) convertView.getTag();
            }

            Drawable icon = Utility.getAppIcon(MainActivity.this, assistantAppList.get(position).getPackageName());
            viewHolderApp.ivIcon.setImageDrawable(icon);

            String appName = Utility.getAppName(MainActivity.this, assistantAppList.get(position).getPackageName());
            // Any app name starting with "Google" is shown under one fixed label.
            if (appName.startsWith("Google")) {
                appName = "Google Now";
            }
            viewHolderApp.tvName.setText(appName);

            // The cover hides when the assistant switch is on; the switch listener in onCreate
            // refreshes the list so this is re-evaluated.
            if (swAssistant.isChecked()) {
                viewHolderApp.llCover.setVisibility(View.GONE);
            } else {
                viewHolderApp.llCover.setVisibility(View.VISIBLE);
            }

            if (assistantAppList.get(position).isSelected()) {
                viewHolderApp.ivAssistant.setImageResource(R.drawable.singel_choice_selected);
            } else {
                viewHolderApp.ivAssistant.setImageResource(R.drawable.singel_choice_unselected);
            }

            viewHolderApp.ivAssistant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking an unselected row clears every item, selects this one, saves its
                    // package under "assistantPackages" and redraws. Clicking the row already
                    // selected changes nothing. With the switch off, only a toast is shown.
                    if (swAssistant.isChecked()) {
                        boolean isChanged = false;
                        if(!assistantAppList.get(position).isSelected()){
                            isChanged = true;

                            for (int i = 0; i < assistantAppList.size(); i++) {
                                assistantAppList.get(i).setSelected(false);
                            }
                            assistantAppList.get(position).setSelected(true);
                            sharedPrefs.edit().putString("assistantPackages", assistantAppList.get(position).getPackageName()).commit();
                        }

                        if (isChanged) {
                            AssistantListAdapter.this.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.turn_on_voice), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return convertView;
        }


    }

    /**
     * Cached child views of one notification row, stored as the row's tag.
     */
    class ViewHolderApp {
        TextView tvName;
        ImageView ivIcon;
        Switch swNotification;
    }

    class ViewHolderAssistantApp {
        TextView tvName;
        ImageView ivIcon;
        ImageView ivAssistant;
        LinearLayout llCover;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only saved when the list was loaded; on the first launch it is empty and the stored
        // value is not written.
        if (notificationAppList.size() > 0) {
            String packageNames = "";
            // Builds a string with a semicolon after each selected package; for example, selected
            // x and y give "x;y;". With none selected, an empty string is saved.
            for (int i = 0; i < notificationAppList.size(); i++) {
                if (notificationAppList.get(i).isSelected()) {
                    packageNames = packageNames + notificationAppList.get(i).getPackageName() + ";";
                }
            }

            // When either phone package is selected, both are moved to the front in the order
            // phonePackages[1], phonePackages[0]. For example, "x;P0;" becomes "x;" and then
            // "P1;P0;x;", so P1 is added even if only P0 was selected.
            if (packageNames.contains(Utility.phonePackages[1]) || packageNames.contains(Utility.phonePackages[0])) {
                packageNames = packageNames.replace(Utility.phonePackages[1] + ";", "");
                packageNames = packageNames.replace(Utility.phonePackages[0] + ";", "");
                packageNames = Utility.phonePackages[1] + ";" + Utility.phonePackages[0] + ";" + packageNames;
            }

            sharedPrefs.edit().putString(Utility.definedNotificationPackages, packageNames).commit();
        }
    }

    /**
     * Sets the list's layout height to the sum of its rows' measured heights plus the dividers
     * between them, so the list needs no scrolling of its own. For example, three rows of 100 px
     * with a 2 px divider give 304. Does nothing when no adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {

            return;

        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;

        View view = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {

            // The view is passed back as convertView on each step, so the adapters here rebind a
            // single row for measuring instead of inflating one per item.
            view = listAdapter.getView(i, view, listView);

            // Layout params are set only on the first row because the adapters here hand that same
            // view back on later steps.
            if (i == 0) {

                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // count - 1 dividers lie between count rows.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);

    }


}
