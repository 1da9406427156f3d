package com.cyletec.coreorientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.OrientationTool;

public class RunPageTest extends AppTest {
    @Test
    public void armsAToolShownWithItsTimeAndBattery() throws Exception {
        // Two more tools join the radio, so discovery must list both names before one is chosen.
        phone.tools.add(new OrientationTool("20417", OrientationTool.Layout.PROTEUS, "00:11:22:33:44:66"));
        phone.tools.add(new OrientationTool("DVC12345", OrientationTool.Layout.MICROCHIP, "00:11:22:33:44:77"));
        start();
        openRunPage();
        // The align panel stays hidden until a tool is armed.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.align_panel).getVisibility());
        openArmDiscovery();
        // Discovery gets up to 90 s to list both advertising tools.
        assertTrue(phone.runUntil(() -> listed().size() == 2, 90000));
        assertEquals(new HashSet<>(Arrays.asList("DVC1234", "20417")), new HashSet<>(listed()));
        chooseListedTool("DVC1234");
        waitFor(RunPage.class, 15000);
        assertTrue(tool.isArmed());
        assertEquals(View.GONE, main.findViewById(R.id.arm_panel).getVisibility());
        assertEquals("Tool 1", text(R.id.armed_title_text));
        assertEquals("DVC1234", text(R.id.armed_tool_text));
        // The time follows a line break and takes one or two hour digits, so both 9:05 and 14:05
        // match.
        assertTrue(text(R.id.arm_time_text).matches("Armed\\n\\d{1,2}:\\d\\d"));
        assertEquals(R.drawable.battery_full, image(R.id.arm_battery_image));
        // The saved battery level is a fraction, not the millivolts the tool reports.
        assertEquals(0.833, savedProject().ArmedTool.BatteryLevel, 0.001);
    }

    @Test
    public void marksTheCoreThenArmsAnotherToolAsToolTwo() throws Exception {
        // A second tool at its own address is the one armed as Tool 2 after the first is marked.
        OrientationTool second = new OrientationTool("10001", OrientationTool.Layout.PROTEUS, "00:11:22:33:44:66");
        phone.tools.add(second);
        start();
        openRunPage();
        armTool();
        click(R.id.mark_button);
        waitFor(MarkPage.class, 2000);
        assertEquals("Tool 1", text(R.id.title_text));
        ((EditText) main.findViewById(R.id.depth_input)).setText("152.5");
        ((EditText) main.findViewById(R.id.location_input)).setText("Pit 3");
        ((EditText) main.findViewById(R.id.operator_input)).setText("Ann");
        // After pumps off the confirmation panel hides and the test waits up to 60 s for the break
        // page.
        click(R.id.pumps_off_button);
        assertEquals(View.GONE, main.findViewById(R.id.confirmation_panel).getVisibility());
        waitFor(DoBreakPage.class, 60000);
        click(R.id.confirm_break_button);
        waitFor(DialogPage.class, 2000);
        // Confirming the break leads to a dialog that offers to arm another tool.
        assertEquals(main.getString(R.string.project_arm_another), text(R.id.content_text));
        click(R.id.confirm_button);
        waitFor(DiscoveryPage.class, 2000);
        phone.runUntil(() -> !listed().isEmpty(), 10000);
        // The extra second gives any other advertising tool time to appear, so the single-name
        // list shows that only the new tool is offered.
        phone.run(1000);
        assertEquals(Arrays.asList("10001"), listed());
        chooseListedTool("10001");
        waitFor(RunPage.class, 15000);

        assertEquals("Tool 2", text(R.id.armed_title_text));
        assertEquals("10001", text(R.id.armed_tool_text));
        assertEquals("Tool 1", text(R.id.marked_title_text));
        assertEquals("DVC1234", text(R.id.marked_tool_text));
        // While a marked tool is shown, marking again is disabled.
        assertFalse(main.findViewById(R.id.mark_button).isEnabled());
        Tool marked = savedProject().MarkedTool;
        // Mark time lands 12 s after arm time, give or take 1 s.
        assertEquals(12000, marked.MarkTime.getTime() - marked.ArmTime.getTime(), 1000);
        assertEquals(152.5, marked.Depth, 0);
        assertEquals("Pit 3", marked.Location);
        assertEquals("Ann", marked.Operator);
        assertTrue(second.isArmed());

        click(R.id.mark_button);
        waitFor(MarkPage.class, 2000);
        assertEquals("Tool 2", text(R.id.title_text));
        // Location and operator carry over from the last mark.
        assertEquals("Pit 3", text(R.id.location_input));
        assertEquals("Ann", text(R.id.operator_input));
        click(R.id.cancel_button);
        waitFor(RunPage.class, 2000);
    }

    @Test
    public void depthThatIsNoNumberMarksAndLeavingStopsTheCountdown() throws Exception {
        start();
        openRunPage();
        armTool();
        // Countdown threads already running are noted first, so only one started by this test must
        // end.
        Set<Thread> before = threads("MarkTimer");
        click(R.id.mark_button);
        waitFor(MarkPage.class, 2000);
        ((EditText) main.findViewById(R.id.depth_input)).setText(".");
        click(R.id.pumps_off_button);
        assertEquals(View.GONE, main.findViewById(R.id.confirmation_panel).getVisibility());
        leave();
        // Leaving the page must end the new countdown thread within 2 s.
        assertTrue(phone.runUntil(() -> before.containsAll(threads("MarkTimer")), 2000));
    }

    @Test
    public void appBackInFrontWhileConnectingKeepsItsConnection() throws Exception {
        start();
        openRunPage();
        openArmDiscovery();
        chooseListedTool(tool.name);
        waitFor(CommunicatePage.class, 2000);
        phone.app.pause().resume();
        waitFor(RunPage.class, 15000);
        assertTrue(tool.isArmed());
        assertEquals(1, tool.connections);
    }

    @Test
    public void discoveryLeavesTheMainThreadFreeAndStopsScanningWhenLeftByBack() throws Exception {
        phone.tools.clear();
        start();
        openRunPage();
        openArmDiscovery();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // A registered scan callback shows that a scan is running.
        assertTrue(phone.runUntil(() -> !shadowOf(scanner).getScanCallbacks().isEmpty(), 2000));
        // Over a whole scan cycle, its end and the pause before the next, the main thread is
        // never held up.
        long longest = 0;
        // Six seconds of wall time, stepped in 10 ms slices, each slice timed on its own.
        for (long end = System.nanoTime() + 6_000_000_000L; System.nanoTime() < end; ) {
            long step = System.nanoTime();
            phone.run(10);
            longest = Math.max(longest, (System.nanoTime() - step) / 1_000_000);
        }
        assertTrue("main thread held up " + longest + " ms", longest < 900);
        leave();
        // After leaving, the scan must stop within 5 s and no new scan may start in the next 6 s.
        assertTrue(phone.runUntil(() -> shadowOf(scanner).getScanCallbacks().isEmpty(), 5000));
        assertFalse(phone.runUntil(() -> !shadowOf(scanner).getScanCallbacks().isEmpty(), 6000));
    }

    @Test
    public void deleteAsksAndClearsOnlyOnYes() throws Exception {
        start();
        openRunPage();
        armTool();
        click(R.id.arm_delete_button);
        waitFor(DialogPage.class, 2000);
        // Delete asks first; cancel keeps the tool, confirm brings the arm panel back.
        assertEquals(main.getString(R.string.project_delete_armed), text(R.id.content_text));
        click(R.id.cancel_button);
        waitFor(RunPage.class, 2000);
        assertEquals("DVC1234", text(R.id.armed_tool_text));
        click(R.id.arm_delete_button);
        waitFor(DialogPage.class, 2000);
        click(R.id.confirm_button);
        waitFor(RunPage.class, 2000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.arm_panel).getVisibility());
    }

    @Test
    public void lowAndEmptyBatteriesWarn() throws Exception {
        // 3520 mV should give the low-battery warning and, later, 3400 mV the empty one.
        tool.batteryMillivolts = 3520;
        start();
        openRunPage();
        armTool();
        assertEquals(main.getString(R.string.battery_low_warning), shadowOf(dialog()).getMessage().toString());
        // The first tool is deleted so the same tool can be armed again with the lower battery.
        click(R.id.arm_delete_button);
        waitFor(DialogPage.class, 2000);
        click(R.id.confirm_button);
        waitFor(RunPage.class, 2000);
        tool.batteryMillivolts = 3400;
        armTool();
        assertEquals(main.getString(R.string.battery_empty_warning), shadowOf(dialog()).getMessage().toString());
        assertEquals(R.drawable.battery_empty, image(R.id.arm_battery_image));
    }

    @Test
    public void locationServicesOffKeepsHomeAndLeadsToTheirSettings() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, start stays on the home page and shows a
        // dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        click(R.id.start_button);
        phone.run(200);
        assertTrue(page() instanceof HomePage);
        assertEquals(main.getString(R.string.gps_network_not_enabled), shadowOf(dialog()).getMessage().toString());
        // The positive button opens the system location settings; any other started activities are
        // skipped while looking for that intent.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.run(50);
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction()));
    }

    @Test
    public void exitGoesHome() throws Exception {
        start();
        openRunPage();
        click(R.id.exit_button);
        waitFor(HomePage.class, 2000);
    }

    @Test
    public void bluetoothThatStaysOffFailsDiscovery() throws Exception {
        // phone.launch alone grants no permissions, so Bluetooth stays off and discovery fails
        // within 8 s.
        main = (Main) phone.launch();
        openRunPage();
        openArmDiscovery();
        waitFor(RunPage.class, 8000);
        assertEquals(main.getString(R.string.failed_to_discover), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void unansweredCommandFailsAndResumeReturnsToDiscovery() throws Exception {
        tool.answering = false;
        start();
        openRunPage();
        openArmDiscovery();
        chooseListedTool(tool.name);
        waitFor(CommunicatePage.class, 2000);
        assertTrue(phone.runUntil(() -> dialog() != null && dialog().isShowing(), 15000));
        assertEquals(main.getString(R.string.command_failed), shadowOf(dialog()).getMessage().toString());
        assertFalse(tool.isArmed());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the failure returns to discovery, whose cancel leads back to the run page.
        waitFor(DiscoveryPage.class, 2000);
        click(R.id.cancel_button);
        waitFor(RunPage.class, 2000);
    }

    @Test
    public void toolWithoutCompatibleServiceFails() throws Exception {
        phone.tools.clear();
        // Layout NONE offers a single service with neither Rx nor Tx, so service discovery must
        // fail.
        phone.tools.add(new OrientationTool("DVC4321", OrientationTool.Layout.NONE, "00:11:22:33:44:77"));
        start();
        openRunPage();
        openArmDiscovery();
        chooseListedTool("DVC4321");
        assertTrue(phone.runUntil(() -> dialog() != null && dialog().isShowing(), 10000));
        assertEquals(main.getString(R.string.service_discovery_failure), shadowOf(dialog()).getMessage().toString());
        // The page's wait for the tool ends later, and shows no second dialog.
        AlertDialog failure = dialog();
        // 21 s lets that wait run out.
        phone.run(21000);
        assertSame(failure, dialog());
        // Cancel here goes home, not back to the run page.
        click(R.id.cancel_button);
        waitFor(HomePage.class, 2000);
    }
}
