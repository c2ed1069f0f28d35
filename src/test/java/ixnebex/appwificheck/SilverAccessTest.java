/*
 * Tests the app's accessibility service by binding it and connecting it the way the system's
 * accessibility manager would, then sending it window-state events for fake installed apps. Each
 * test starts with Wi-Fi off and two apps saved, Maps by label and Chrome by package name. The
 * tests check the event types the service asks for, the toast and Wi-Fi switch when a saved app
 * comes to the front without Wi-Fi, silence otherwise, and ToastHandler with text and string
 * resources.
 */
package ixnebex.appwificheck;

import static ixnebex.appwificheck.TestApps.context;
import static ixnebex.appwificheck.TestApps.install;
import static ixnebex.appwificheck.TestApps.prefs;
import static ixnebex.appwificheck.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SilverAccessTest {
    /**
     * Handed to the service as its configuration through getServiceInfo; the first test reads
     * eventTypes back from this same object.
     */
    private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    private IAccessibilityServiceClient client;
    private WifiManager wifi;

    /** Binds the service and connects it as the system's accessibility manager does. */
    @Before
    public void connectService() throws Exception {
        SilverAccess service = Robolectric.buildService(SilverAccess.class).create().get();
        // onBind returns the binder the system would talk to, and asInterface wraps it so the test
        // can call the client interface directly.
        client = IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent()));
        // Connects with connection id 1 and no window token; the Default connection answers every
        // other call with nothing.
        client.init(new IAccessibilityServiceConnection.Default() {
            @Override
            public AccessibilityServiceInfo getServiceInfo() {
                return info;
            }
        }, 1, null);
        // Runs the connection callbacks that the client posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        install("com.example.maps", "Maps", true);
        install("com.example.chrome", "Chrome", true);
        install("com.example.other", "Other", true);
        // Maps is saved by label and Chrome by package name, so the test below shows that both
        // forms match; Other is never saved.
        prefs().edit().putString("wifiOnlyApps", "Maps:com.example.chrome").putString("autoEnableWifi", "true").commit();
        wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so a test can tell whether the service turned it on.
        wifi.setWifiEnabled(false);
    }

    private void bringToFront(String packageName) throws Exception {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        // The second argument tells the client that the service wants this event; idling then
        // delivers it.
        client.onAccessibilityEvent(event, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setWifiConnected(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a Wi-Fi network that is available and in the given state.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void subscribesToWindowStateChanges() {
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
    }

    @Test
    public void savedAppWithoutWifiWarnsAndTurnsWifiOn() throws Exception {
        setWifiConnected(false);
        bringToFront("com.example.maps");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("NOT CONNECTED TO WIFI AND RUNNING Maps", ShadowToast.getTextOfLatestToast());
        // autoEnableWifi is "true", so the service also turns Wi-Fi on.
        assertTrue(wifi.isWifiEnabled());

        wifi.setWifiEnabled(false);
        // With auto-enable off and Wi-Fi off again, Chrome should warn but leave Wi-Fi off.
        prefs().edit().putString("autoEnableWifi", "false").commit();
        bringToFront("com.example.chrome");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The toast shows the label "Chrome" although the app was saved by its package name.
        assertEquals("NOT CONNECTED TO WIFI AND RUNNING Chrome", ShadowToast.getTextOfLatestToast());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void wifiConnectedOrAppNotSavedDoesNothing() throws Exception {
        setWifiConnected(false);
        // Other is not saved, so bringing it to the front must do nothing.
        bringToFront("com.example.other");
        setWifiConnected(true);
        // Maps is saved, but Wi-Fi is now connected, so no warning is expected.
        bringToFront("com.example.maps");
        // A wait cannot prove that no toast appears, so the test gives any background work 100 ms
        // and a looper run before counting.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void toastHandlerShowsTextAndStringResources() throws Exception {
        ToastHandler toaster = new ToastHandler(context());
        // Toasts are posted rather than shown at once, so each one is waited for.
        toaster.showToast("Hello", Toast.LENGTH_SHORT);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        toaster.showToast(R.string.app_name, Toast.LENGTH_LONG);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The resource id overload resolves R.string.app_name to "App Wifi Check".
        assertEquals("App Wifi Check", ShadowToast.getTextOfLatestToast());
    }
}
