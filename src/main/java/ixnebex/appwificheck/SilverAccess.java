/*
 * Acts as an accessibility service that watches window-state changes. On each one it rereads the
 * saved Wi-Fi list and resolves the foreground package's label. If the label or the package name
 * is listed while Wi-Fi is not connected, it shows a long toast and, when the auto-enable setting
 * contains "true", turns Wi-Fi on. Because preferences are read per event, changes saved by the
 * screens take effect at the next window change.
 */
package ixnebex.appwificheck;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * App Wi-Fi Check accessibility service
 *
 */
public class SilverAccess extends AccessibilityService {
    LinkedList<String> wifiArrayList = new LinkedList<String>();
    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        try {
            if (e.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                ToastHandler Toaster = new ToastHandler(this);
                SharedPreferences sharedPreferences = getSharedPreferences("IxnebexPreferences", Context.MODE_PRIVATE);
                // Matching against this list is by exact label or package name, unlike the
                // substring match MainActivity uses for icons; an empty preference yields only "".
                wifiArrayList = new LinkedList<String>(Arrays.asList(sharedPreferences.getString("wifiOnlyApps","").split(":")));
                PackageManager packageManager = getPackageManager();
                String packageName = e.getPackageName().toString();
                ApplicationInfo ai;
                try {
                    ai = packageManager.getApplicationInfo(packageName, 0);
                } catch (final PackageManager.NameNotFoundException e1) {
                    ai = null;
                }
                // A package the manager cannot find is labelled "Unknown", so only its package
                // name can still match.
                final String applicationName = (ai != null ? packageManager.getApplicationLabel(ai) : "Unknown").toString();
                if (wifiArrayList.contains(applicationName) || wifiArrayList.contains(packageName)) {
                    if (checkConnectionState() == "Disconnected"){
                        Toaster.showToast("NOT CONNECTED TO WIFI AND RUNNING " + applicationName, Toast.LENGTH_LONG);
                        String autoEnableWifi =  sharedPreferences.getString("autoEnableWifi", "");
                        if(autoEnableWifi.toLowerCase().contains("true")){
                            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                            wifiManager.setWifiEnabled(true);
                        }
                    }
                }
            }
        }
        catch (Exception exception){
            // Any other exception, such as from an event without a package name, is printed and
            // the event dropped, so the service keeps receiving later events.
            exception.printStackTrace();
        }
    }
    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = getServiceInfo();
        // Limits delivery to window-state changes, the only type handled above;
        // notificationTimeout makes the system wait 100 ms between events of one type.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.notificationTimeout = 100;
        this.setServiceInfo(info);
    }
    @Override
    public void onInterrupt() {}
    /**
     * Only the Wi-Fi network is checked, so being online over mobile data still counts as
     * disconnected.
     */
    private String checkConnectionState(){
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            return "Connected";
        } else {
            return "Disconnected";
        }
    }
}
