/*
 * Drives the add screen under Robolectric against five fake installed apps: each test starts the
 * main screen, clicks its add button, builds the activity from the intent that click started and
 * waits for the app list to finish loading. The checks cover which apps are listed and in what
 * order, how the search box narrows rows while keeping checks on labels, and how the done button
 * appends checked labels to the saved "wifiOnlyApps" setting.
 */
package ixnebex.appwificheck;

import static ixnebex.appwificheck.MainActivityTest.rows;
import static ixnebex.appwificheck.TestApps.install;
import static ixnebex.appwificheck.TestApps.prefs;
import static ixnebex.appwificheck.TestApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowseApplicationsTest {
    @Before
    public void installApps() {
        // Two packages share the label "Maps", so the lists below expect it only once;
        // "Background" gets no launcher activity and is expected never to appear.
        install("com.example.zed", "Zed", true);
        install("com.example.maps", "Maps", true);
        install("com.example.maps.lite", "Maps", true);
        install("com.example.chrome", "Chrome", true);
        install("com.example.service", "Background", false);
    }

    /** Opens the add screen from the main screen's add button and waits for its list. */
    private static browseApplications openAddScreen(MainActivity main) throws Exception {
        main.findViewById(R.id.imageButton2).performClick();
        // setup() takes the activity through create, start and resume, which begins the list load.
        browseApplications add = Robolectric.buildActivity(browseApplications.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A hidden progress bar marks the end of loading; waitFor idles the main looper for up to
        // 200 rounds of 10 ms and then asserts.
        waitFor(() -> add.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return add;
    }

    private static void clickRow(ListView list, String label) {
        // The position comes from the rows shown now, so a filter or an unfinished load changes
        // it; a missing label gives -1.
        int position = rows(list).indexOf(label);
        list.performItemClick(null, position, position);
    }

    @Test
    public void listsLaunchableAppsSortedOnceEachWithoutSavedOnes() throws Exception {
        // Chrome is saved already, so it is expected to be left out of the add list.
        prefs().edit().putString("wifiOnlyApps", "Chrome").commit();
        ListView list = openAddScreen(MainActivityTest.start()).findViewById(R.id.listView2);
        // Sorted by label: the app's own launcher entry, then Maps once, then Zed, with Chrome
        // saved and Background not launchable.
        assertEquals(Arrays.asList("App Wifi Check", "Maps", "Zed"), rows(list));
        // Row 1 is Maps, whose icon comes from an installed package, so the drawable is set.
        assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void searchNarrowsRowsAndKeepsCheckedLabelsChecked() throws Exception {
        browseApplications add = openAddScreen(MainActivityTest.start());
        ListView list = add.findViewById(R.id.listView2);
        // Maps sits at position 2 of the unfiltered list when it is checked.
        clickRow(list, "Maps");
        ((EditText) add.findViewById(R.id.editText)).setText("MA");
        // "MA" in capitals still matches "Maps" because the match ignores case, and no other label
        // contains "ma".
        assertEquals(Arrays.asList("Maps"), rows(list));
        // Maps has moved to position 0 and is still checked, so checks follow the label rather
        // than the position.
        assertTrue(list.isItemChecked(0));
        ((EditText) add.findViewById(R.id.editText)).setText("");
        assertEquals(Arrays.asList("App Wifi Check", "Chrome", "Maps", "Zed"), rows(list));
        // Chrome now sits at position 1, where nothing was checked, while Maps at 2 keeps its
        // check, so the check at 0 during the filter did not stay with that position.
        assertFalse(list.isItemChecked(1));
        assertTrue(list.isItemChecked(2));
    }

    @Test
    public void searchTypedWhileListLoadsAppliesOnceLoaded() throws Exception {
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.imageButton2).performClick();
        // Only create() runs here, so the search text below is typed before the list has loaded.
        browseApplications add = Robolectric.buildActivity(browseApplications.class,
                shadowOf(main).getNextStartedActivity()).create().get();
        ((EditText) add.findViewById(R.id.editText)).setText("ma");
        waitFor(() -> add.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The loaded list is already narrowed by the text typed earlier.
        assertEquals(Arrays.asList("Maps"), rows(add.findViewById(R.id.listView2)));
    }

    @Test
    public void doneAppendsCheckedAppsAndMainListShowsThemOnResume() throws Exception {
        // The controller is kept so the main screen can be paused and resumed at the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        browseApplications add = openAddScreen(main.get());
        clickRow(add.findViewById(R.id.listView2), "Maps");
        add.findViewById(R.id.imageButton).performClick();
        assertTrue(add.isFinishing());
        // With nothing saved before, the one checked label becomes the whole setting.
        assertEquals("Maps", prefs().getString("wifiOnlyApps", null));

        // Maps is saved now, so this second add screen lists Chrome and Zed without it.
        add = openAddScreen(main.get());
        ListView list = add.findViewById(R.id.listView2);
        clickRow(list, "Zed");
        clickRow(list, "Chrome");
        // A second click on Chrome unchecks it, so only Zed is added.
        clickRow(list, "Chrome");
        add.findViewById(R.id.imageButton).performClick();
        // Zed is appended after the saved Maps, joined by a colon.
        assertEquals("Maps:Zed", prefs().getString("wifiOnlyApps", null));

        // Resuming makes the main screen reload its list from the setting just written.
        main.pause().resume();
        ListView mainList = main.get().findViewById(R.id.listViewMain);
        // The rows arrive from a background load, so the test waits for both before comparing.
        waitFor(() -> rows(mainList).size() == 2);
        assertEquals(Arrays.asList("Maps", "Zed"), rows(mainList));
    }
}
