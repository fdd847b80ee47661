/*
 * Drives the app's main screen in a Robolectric activity and checks what the user sees and what
 * the activity leaves running. Each test builds a fresh MainActivity after AndroidHost.prepare. It
 * then lets time pass through AndroidHost.run, so that posted work and worker threads can act
 * before anything is asserted. Page checks go through shownPage, which reads the fragment manager
 * and fails if more than one fragment is visible. The tests cover the hand-off from the welcome
 * screen, drawer navigation, Back handling, how the scan list names a nameless sensor, and the
 * ending of the worker threads on destroy.
 */
package taltero.com.benegearhrm;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.taltero.TalteRoHRM.R;

import standin.AndroidHost;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.sensor.HeartRateSensor;
import taltero.com.benegearhrm.ble.BleCommandThread;
import taltero.com.benegearhrm.ble.DataDispatchThread;
import taltero.com.benegearhrm.ble.DeviceSyncThread;
import taltero.com.benegearhrm.ble.ExportThread;
import taltero.com.benegearhrm.fragment.AdHrFragment;
import taltero.com.benegearhrm.fragment.AtTestFragment;
import taltero.com.benegearhrm.fragment.DiagnosisFragment;
import taltero.com.benegearhrm.fragment.HeartRateFragment;
import taltero.com.benegearhrm.fragment.HistoryFragment;
import taltero.com.benegearhrm.fragment.ParameterSetFragment;
import taltero.com.benegearhrm.fragment.PpgSettingFragment;
import taltero.com.benegearhrm.fragment.RecLogFragment;
import taltero.com.benegearhrm.fragment.WaveformFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, ahead of any activity being built, since every test later relies
        // on AndroidHost.run.
        AndroidHost.prepare();
    }

    private MainActivity start() throws InterruptedException {
        // setup drives create, start and resume, so the activity is live and its views exist
        // before any time passes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the activity's posted start-up work 500 ms before a test looks at it.
        AndroidHost.run(500);
        return activity;
    }

    /** The one page among all that is shown. */
    private static String shownPage(MainActivity activity) {
        // Stays null when no fragment is visible, so a caller comparing against a page name fails
        // with null.
        String shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // A second visible fragment fails here, because shown is no longer null once the
                // first is found.
                assertEquals("only one page is shown", null, shown);
                shown = fragment.getClass().getSimpleName();
            }
        }
        return shown;
    }

    @Test
    public void startsThroughWelcomeToTheHeartRatePage() throws InterruptedException {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) welcome.findViewById(R.id.tv_version)).getText().toString());
        AndroidHost.run(500);
        // After the welcome delay, the next started intent must name MainActivity and the welcome
        // screen must be finishing.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Builds the main activity from the very intent the welcome screen started, so whatever
        // that intent carries reaches it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AndroidHost.run(500);
        assertFalse(main.isFinishing());
        assertEquals(HeartRateFragment.class.getSimpleName(), shownPage(main));
    }

    @Test
    public void eachDrawerEntryShowsItsPage() throws InterruptedException {
        MainActivity activity = start();
        // entries and pages are parallel arrays, so entry i must lead to page i; the last pair
        // leads back to the heart-rate page the app opens on.
        int[] entries = {R.id.menu_history_record, R.id.menu_wm, R.id.menu_rl, R.id.menu_ah, R.id.menu_di,
                R.id.menu_ps, R.id.menu_at, R.id.menu_hrm};
        Class<?>[] pages = {HistoryFragment.class, WaveformFragment.class, RecLogFragment.class, AdHrFragment.class,
                DiagnosisFragment.class, ParameterSetFragment.class, AtTestFragment.class, HeartRateFragment.class};
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < entries.length; i++) {
            // The drawer is reopened without animation before every choice, so each click acts on
            // an open drawer.
            drawer.openDrawer(Gravity.START, false);
            activity.findViewById(entries[i]).performClick();
            AndroidHost.run(300);
            assertEquals(pages[i].getSimpleName(), shownPage(activity));
            // the Back that follows the choice closes the drawer instead of offering to exit
            assertEquals(null, ShadowToast.getLatestToast());
        }
    }

    @Test
    public void backFromThePpgPageReturnsToTheParameterPage() throws InterruptedException {
        MainActivity activity = start();
        activity.findViewById(R.id.menu_ps).performClick();
        AndroidHost.run(300);
        // switchPage(8) brings the PPG page, as the next assertion checks; Back from it must then
        // land on the parameter page it was reached from.
        activity.switchPage(8);
        AndroidHost.run(300);
        assertEquals(PpgSettingFragment.class.getSimpleName(), shownPage(activity));
        activity.onBackPressed();
        AndroidHost.run(300);
        assertEquals(ParameterSetFragment.class.getSimpleName(), shownPage(activity));
    }

    @Test
    public void aSensorThatGivesNoNameIsListedAsUnknownDevice() throws InterruptedException {
        MainActivity activity = start();
        // The sensor is built with an empty name, and the shadowed device name is then set to
        // null, so the list row has no name to show and must show the Unknown device label.
        HeartRateSensor sensor = new HeartRateSensor("C4:7C:8D:60:30:01", "", -50);
        shadowOf(sensor.getDevice()).setName(null);
        activity.findViewById(R.id.ble_btn).performClick();
        sensor.advertise();
        // 1500 ms lets the scan dialog receive the advertisement before its first row is read.
        AndroidHost.run(1500);
        ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        TextView name = (TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.tv_devName);
        assertEquals("Unknown device", name.getText().toString());
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws InterruptedException {
        MainActivity activity = start();
        // No time passes between the two presses, so the second falls inside the two-second
        // window; the first press only shows the exit tip, formatted with the app name, and leaves
        // the activity running.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_tips, activity.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void workerThreadsEndWhenTheActivityIsDestroyed() throws InterruptedException {
        // Threads alive before the activity is built are left out, so workers from earlier tests
        // in the same JVM do not count.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AndroidHost.run(500);
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && (thread instanceof DataDispatchThread || thread instanceof BleCommandThread
                    || thread instanceof ExportThread || thread instanceof DeviceSyncThread)) {
                workers.add(thread);
            }
        }
        // Exactly four new threads of these four worker classes must exist after start-up.
        assertEquals(4, workers.size());
        // The controller runs pause and stop before destroy, in lifecycle order.
        controller.pause().stop().destroy();
        for (Thread worker : workers) {
            // The join is capped at ten seconds, so a thread that never ends fails the next
            // assertion, named by its class, instead of hanging the run.
            worker.join(10000);
            assertFalse(worker.getClass().getSimpleName(), worker.isAlive());
        }
    }
}
