/*
 * Runs the main screen, which lists the apps the user marked as needing Wi-Fi. They are stored in
 * the app's shared preferences as labels joined by colons under "wifiOnlyApps". onCreate checks
 * that the app's accessibility service is enabled, wires the buttons that open the app picker, the
 * help screen and the auto-enable toggle, and builds the sorted list of launchable apps that the
 * browseApplications subclass reuses. onResume rereads the saved list and builds the rows and
 * icons on a worker thread, and a long press removes an entry and saves the rest. wifiArrayList,
 * adapter and listView are shared between these paths.
 */
package ixnebex.appwificheck;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener{
    /**
     * Replaced, not updated, whenever the list is rebuilt: onResume and the long-press handler
     * each build a new adapter and set it on listView.
     */
    CustomListAdapter adapter;
    PackageManager packageManager;
    /**
     * Launchable installed apps sorted by display label, filled at the end of onCreate;
     * browseApplications reads it once super.onCreate has returned.
     */
    List<ApplicationInfo> installedAppsList;
    /**
     * Labels read from the "wifiOnlyApps" preference. An empty preference splits into a single ""
     * entry, which the loops that build rows skip.
     */
    List<String> wifiArrayList;
    ListView listView;
    /**
     * Context passed to adapters built inside listeners and runnables; onCreate swaps the
     * placeholder for this activity.
     */
    private Activity mCurrentActivity = new Activity();
    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }
    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    private ProgressBar spinner;
    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentActivity(this);
        setContentView(R.layout.activity_main);
        ToastHandler Toaster = new ToastHandler(this);
        spinner = (ProgressBar)findViewById(R.id.progressBarMain);
        packageManager = getPackageManager();
        // Runs after setContentView because it looks up the auto-enable button to set its icon.
        checkAutoEnableWifiSetting();
        wifiArrayList = new ArrayList<String>();
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // If the service is off, opens the system accessibility settings and then the help screen
        // with its back message, which ends up above the settings screen.
        if (!checkRunningService()){
            Toaster.showToast("Please start the 'App Wifi Check' service before continuing", Toast.LENGTH_LONG);
            startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            Intent intent = new Intent(this, Help.class);
            Bundle extras = new Bundle();
            extras.putBoolean("ShowBackMessage",true);
            intent.putExtras(extras);
            startActivity(intent);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("IxnebexPreferences", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Copied into a LinkedList because Arrays.asList gives a fixed-size list, and the
        // long-press handler and browseApplications remove and add entries. Example: "Maps:Mail"
        // gives [Maps, Mail].
        wifiArrayList = new LinkedList<String>(Arrays.asList(sharedPreferences.getString("wifiOnlyApps","").split(":")));
        listView = (ListView) findViewById(R.id.listViewMain);
        // The list starts empty; onResume, which follows onCreate, fills it.
        ArrayList<String> addAppsList = new ArrayList<String>();
        ArrayList<Drawable> addIconsList = new ArrayList<Drawable>();
        adapter = new CustomListAdapter(this, addAppsList,addIconsList);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
               // The row text is the app label, so removing it drops the first equal entry from
               // wifiArrayList; the rows are then rebuilt from the remaining non-empty labels and
               // the list is saved. Example: "Maps:Mail" with Mail pressed becomes [Maps] and is
               // saved as "Maps".
               String label = listView.getItemAtPosition(position).toString();
               wifiArrayList.remove(label);
               ArrayList<String> tempAppListUpdate = new ArrayList<String>();
               ArrayList<Drawable> tempIconListUpdate = new ArrayList<Drawable>();
               for (String appName: wifiArrayList) {
                    if (!appName.equals("")) {
                        tempAppListUpdate.add(appName);
                        // The icon may be null when no installed app's label contains the saved
                        // label, for instance after that app was uninstalled.
                        tempIconListUpdate.add(getApplicationIcon(appName));
                    }
               }
               adapter = new CustomListAdapter(mCurrentActivity, tempAppListUpdate, tempIconListUpdate);
               adapter.notifyDataSetChanged();
               listView.setAdapter(adapter);
               listView.clearDisappearingChildren();
               listView.forceLayout();
               listView.refreshDrawableState();
               SharedPreferences sharedPreferences = getSharedPreferences("IxnebexPreferences", Context.MODE_PRIVATE);
               SharedPreferences.Editor editor = sharedPreferences.edit();
               // The key is removed and committed before the new value is written. Joining an
               // emptied list stores "", which reads back as one empty entry.
               editor.remove("wifiOnlyApps");
               editor.commit();
               editor.putString("wifiOnlyApps", TextUtils.join(":", wifiArrayList));
               editor.commit();
               return true;
            }
        });
        final ImageButton btn = (ImageButton) findViewById(R.id.imageButton2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, browseApplications.class));
            }
        });
        final ImageButton btnhelp = (ImageButton) findViewById(R.id.button);
        btnhelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Help.class));
            }
        });
        final ImageButton btnauto = (ImageButton) findViewById(R.id.imageButton3);
        btnauto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               changeAutoEnableWifiSetting();
            }
        });
        // Only packages with a launch intent are kept, and they are then sorted by their display
        // labels.
        installedAppsList = checkForLaunchIntent( packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
        Collections.sort(installedAppsList, new ApplicationInfo.DisplayNameComparator(packageManager));
    }
    /**
     * Keeps the apps for which the package manager returns a launch intent, which leaves out most
     * background system packages. A package whose lookup throws is printed and skipped, so one
     * failure does not stop the scan.
     */
    private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : list) {
            try {
                if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
                    applist.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return applist;
    }
    /**
     * Any stored value that contains "true" in any case counts as on and is replaced by "false";
     * any other value, empty included, becomes "true". The button icon is swapped to match, and
     * apply saves in the background.
     */
    public void changeAutoEnableWifiSetting(){
        SharedPreferences sharedPreferences = getSharedPreferences("IxnebexPreferences", Context.MODE_PRIVATE);
        String autoEnableWifi =  sharedPreferences.getString("autoEnableWifi", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("autoEnableWifi");
        final ImageButton btnauto = (ImageButton) findViewById(R.id.imageButton3);
        if(autoEnableWifi.toLowerCase().contains("true")){
            editor.putString("autoEnableWifi", "false");
            editor.apply();
            btnauto.setImageResource(R.mipmap.noautoenablewifi);
        }
        else{
            editor.putString("autoEnableWifi", "true");
            editor.apply();
            btnauto.setImageResource(R.mipmap.autoenablewifi);
        }
    }
    /**
     * An empty or absent value means first run: it is set to "true", so auto-enable starts on.
     * Otherwise only the button icon is set from the stored value, using the same "contains true"
     * test as the toggle and the service.
     */
    public void checkAutoEnableWifiSetting(){
        SharedPreferences sharedPreferences = getSharedPreferences("IxnebexPreferences", Context.MODE_PRIVATE);
        String autoEnableWifi =  sharedPreferences.getString("autoEnableWifi", "");
        final ImageButton btnauto = (ImageButton) findViewById(R.id.imageButton3);
        if(autoEnableWifi.equals("")){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("autoEnableWifi");
            editor.putString("autoEnableWifi", "true");
            editor.apply();
            btnauto.setImageResource(R.mipmap.autoenablewifi);
        }
        else{
            if(autoEnableWifi.toLowerCase().contains("true")){
                btnauto.setImageResource(R.mipmap.autoenablewifi);
            }
            else{
                btnauto.setImageResource(R.mipmap.noautoenablewifi);
            }
        }
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    }
    /**
     * Integer.MAX_VALUE sets every feedback-type bit, so enabled services of all types are
     * returned. The app's service is found by a lower-case substring of its id, which holds its
     * package and class name.
     */
    public boolean checkRunningService() {
        AccessibilityManager accessibilityManager = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(Integer.MAX_VALUE);
        Iterator<AccessibilityServiceInfo> iter = enabledServices.iterator();
        while (iter.hasNext()) {
            AccessibilityServiceInfo enabledService = iter.next();
            if(enabledService.getId().toLowerCase().contains("appwificheck")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the icon of the first installed app, in display-label order, whose label contains
     * AppName ignoring case, or null if none does. Example: "Mail" also matches an app labelled
     * "Email", and that one wins because it sorts first. The whole package list is fetched and
     * sorted on each call; onResume makes these calls from a worker thread.
     */
    public Drawable getApplicationIcon(String AppName){
        List<ApplicationInfo> installedAppsList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        Collections.sort(installedAppsList, new ApplicationInfo.DisplayNameComparator(packageManager));
        for (ApplicationInfo appInfo : installedAppsList) {
                String AppLabel = appInfo.loadLabel(packageManager).toString();
                if (AppLabel.toLowerCase().contains(AppName.toLowerCase())) {
                    return appInfo.loadIcon(packageManager);
                }
        }
        return null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // Reloading happens only when the launching intent names MainActivity itself.
        // browseApplications inherits this method, but its intent names the subclass, so it skips
        // the reload and keeps its own list.
        if (getIntent().getComponent().getClassName().equalsIgnoreCase("ixnebex.appwificheck.MainActivity")){
            spinner.setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferences = getSharedPreferences("IxnebexPreferences", Context.MODE_PRIVATE);
            // Reread here so labels added in browseApplications appear when the user returns.
            wifiArrayList = new LinkedList<String>(Arrays.asList(sharedPreferences.getString("wifiOnlyApps", "").split(":")));
            // Icon lookups run off the UI thread. The adapter swap is posted back with
            // runOnUiThread because views may only be touched on the UI thread. The thread reads a
            // copy, as a long press may remove from wifiArrayList meanwhile; a list that a long
            // press has since changed is left as the long press showed it.
            final List<String> names = new ArrayList<String>(wifiArrayList);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // Labels and icons stay at matching indexes because both are added together
                    // and empty entries are skipped for both.
                    final ArrayList<String> tempAppListUpdate = new ArrayList<String>();
                    final ArrayList<Drawable> tempIconListUpdate = new ArrayList<Drawable>();
                    for (String appName : names) {
                        if (!appName.equals("")) {
                            tempAppListUpdate.add(appName);
                            tempIconListUpdate.add(getApplicationIcon(appName));
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!names.equals(wifiArrayList)) {
                                spinner.setVisibility(View.GONE);
                                return;
                            }
                            adapter = new CustomListAdapter(mCurrentActivity, tempAppListUpdate, tempIconListUpdate);
                            adapter.notifyDataSetChanged();
                            listView.setAdapter(adapter);
                            listView.clearDisappearingChildren();
                            listView.forceLayout();
                            listView.refreshDrawableState();
                            spinner.setVisibility(View.GONE);
                        }
                    });
                }
            });
            thread.start();
        }
    }
    @Override
    public void onPause() {
        // Forwards the pause to the banner ad before passing it up.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // Releases the banner ad before the activity is destroyed.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
