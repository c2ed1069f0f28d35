/*
 * Tests the main screen under Robolectric: its list of saved apps with icons, the auto-enable
 * Wi-Fi button and setting, the check that sends the user to Help and the accessibility settings
 * while the app's accessibility service is off, the long press that removes an app, and the Help
 * button. rows, start and enableService are shared with BrowseApplicationsTest. start waits for
 * the main progress bar to hide, so its callers see a loaded list.
 */
package ixnebex.appwificheck;

import static ixnebex.appwificheck.TestApps.context;
import static ixnebex.appwificheck.TestApps.install;
import static ixnebex.appwificheck.TestApps.prefs;
import static ixnebex.appwificheck.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Enables SilverAccess as the accessibility settings would, from its entry in the manifest. */
    static void enableService() throws Exception {
        // Finds the app's accessibility service through its manifest entry for the
        // AccessibilityService action, with its meta-data, and takes the first match.
        List<ResolveInfo> services = context().getPackageManager().queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService"), PackageManager.GET_META_DATA);
        AccessibilityManager manager = (AccessibilityManager) context().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Once the shadow manager lists this service as enabled, the main screen no longer opens
        // Help or the settings on start, as the service test below expects.
        shadowOf(manager).setEnabledAccessibilityServiceList(
                Collections.singletonList(new AccessibilityServiceInfo(services.get(0), context())));
    }

    static List<String> rows(ListView list) {
        // Reads labels through the adapter's count and getItemAtPosition, so it works for any
        // adapter; the result is a fixed-size list.
        String[] labels = new String[list.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getItemAtPosition(i).toString();
        }
        return Arrays.asList(labels);
    }

    static MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading happens off the main thread, and a hidden progress bar means the list is filled.
        waitFor(() -> main.findViewById(R.id.progressBarMain).getVisibility() == View.GONE);
        return main;
    }

    private static int imageOf(MainActivity main) {
        ImageButton auto = main.findViewById(R.id.imageButton3);
        // getCreatedFromResId returns the resource id the drawable was loaded from, which the
        // tests compare with the two mipmap ids.
        return shadowOf(auto.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainListShowsSavedAppsWithIcons() throws Exception {
        install("com.example.maps", "Maps", true);
        // "Gone" matches no installed app, so its row is expected with no icon.
        prefs().edit().putString("wifiOnlyApps", "Maps:Gone").commit();
        ListView list = start().findViewById(R.id.listViewMain);
        // Rows keep the saved order, not alphabetical order.
        assertEquals(Arrays.asList("Maps", "Gone"), rows(list));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Maps", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        assertNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void firstStartTurnsAutoEnableOnAndSavedOffShowsOff() throws Exception {
        // With no saved value, the first start shows the auto-enable image and writes "true".
        assertEquals(R.mipmap.autoenablewifi, imageOf(start()));
        assertEquals("true", prefs().getString("autoEnableWifi", ""));
        prefs().edit().putString("autoEnableWifi", "false").commit();
        assertEquals(R.mipmap.noautoenablewifi, imageOf(start()));
    }

    @Test
    public void serviceCheckOpensSettingsAndHelpOnlyWhenServiceIsOff() throws Exception {
        MainActivity main = start();
        // The service is off by default, and the warning toast is shown asynchronously.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please start the 'App Wifi Check' service before continuing", ShadowToast.getTextOfLatestToast());
        // Started activities are read in the order they were started: Help with the back message
        // first, then the accessibility settings.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("ShowBackMessage", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        enableService();
        // With the service enabled, starting the main screen starts no other activity.
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void longPressRemovesTheAppFromListAndSettings() throws Exception {
        prefs().edit().putString("wifiOnlyApps", "Maps:Chrome").commit();
        ListView list = start().findViewById(R.id.listViewMain);
        // Calls the listener directly for position 0, which is Maps.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(Collections.singletonList("Chrome"), rows(list));
        // The removal is written back to the setting as well as to the list.
        assertEquals("Chrome", prefs().getString("wifiOnlyApps", null));
    }

    @Test
    public void longPressWhileIconsReloadKeepsTheRemoval() throws Exception {
        List<String> saved = new ArrayList<>();
        // Forty apps make the icon reload long enough for the long press to land in the middle of
        // it.
        for (int i = 0; i < 40; i++) {
            install("com.example.app" + i, "App " + i, true);
            saved.add("App " + i);
        }
        prefs().edit().putString("wifiOnlyApps", String.join(":", saved)).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.listViewMain);
        waitFor(() -> rows(list).size() == 40);
        // Pausing and resuming starts the reload that the long press below must not undo.
        main.pause().resume();
        // Long press while the reload thread is still looking up icons.
        waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().equals("getApplicationIcon"))));
        // Removes App 0 while another thread is still inside getApplicationIcon.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        waitFor(() -> main.get().findViewById(R.id.progressBarMain).getVisibility() == View.GONE);
        saved.remove(0);
        // After the reload ends, App 0 must still be gone and the other 39 must keep their order.
        assertEquals(saved, rows(list));
    }

    @Test
    public void autoEnableButtonFlipsSettingAndImage() throws Exception {
        MainActivity main = start();
        // Each click flips the saved value and the image together, so two clicks return to the
        // start.
        main.findViewById(R.id.imageButton3).performClick();
        assertEquals("false", prefs().getString("autoEnableWifi", ""));
        assertEquals(R.mipmap.noautoenablewifi, imageOf(main));
        main.findViewById(R.id.imageButton3).performClick();
        assertEquals("true", prefs().getString("autoEnableWifi", ""));
        assertEquals(R.mipmap.autoenablewifi, imageOf(main));
    }

    @Test
    public void helpButtonOpensHelpAndBackMessageShowsOnlyWhenAsked() throws Exception {
        enableService();
        MainActivity main = start();
        // R.id.button is the Help button here; the service is enabled first so the start-up check
        // starts nothing that the next read would pick up.
        main.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
        // Without the ShowBackMessage extra, the back message stays hidden.
        assertEquals(View.GONE, help.findViewById(R.id.textView14).getVisibility());
        // The same intent gains the extra, and a new Help activity built from it shows the
        // message.
        intent.putExtra("ShowBackMessage", true);
        help = Robolectric.buildActivity(Help.class, intent).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.textView14).getVisibility());
    }
}
