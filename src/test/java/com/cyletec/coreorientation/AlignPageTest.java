package com.cyletec.coreorientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.OrientationTool;

public class AlignPageTest extends AppTest {
    /** A tool armed ten minutes ago and marked five minutes ago, as an earlier session left it. */
    private void markedTenMinutesAgo(OrientationTool marked, double roll) {
        // The align page compares against the live roll given here; dip -60 is what the page is
        // expected to show as "-60.0".
        marked.orient(roll, -60);
        marked.armedSince(600);
        Tool saved = new Tool(marked.name);
        saved.ToolNumber = 1;
        saved.BatteryLevel = 0.8;
        saved.ArmTime = new Date(System.currentTimeMillis() - 600_000);
        // A mark 300 000 ms after arming matches the MarkedShot of 300, within one, that is
        // checked after alignment.
        saved.MarkTime = new Date(saved.ArmTime.getTime() + 300_000);
        Project project = new Project();
        project.MarkedTool = saved;
        project.CurrentToolNumber = 2;
        // commit writes synchronously, so the project is stored before start() reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Main", Context.MODE_PRIVATE).edit()
                .putString("Project", new Gson().toJson(project)).commit();
    }

    private void align() {
        openRunPage();
        click(R.id.align_button);
        waitFor(AlignPage.class, 20000);
    }

    /** How many audit records the preferences file on disk holds, as a new process reads them. */
    private int recordsOnDisk() {
        // Reads the file rather than the in-memory preferences. Splitting the set's body on
        // "<string>" with limit -1 gives one more part than there are records: two records give
        // three parts, and so 2. A missing set gives 0 and an unreadable file gives -1, so
        // runUntil keeps waiting in both cases.
        try {
            String xml = new String(Files.readAllBytes(new File(main.getDataDir(), "shared_prefs/Main.xml").toPath()),
                    StandardCharsets.UTF_8);
            Matcher set = Pattern.compile("<set name=\"AuditSummary\">(.*?)</set>", Pattern.DOTALL).matcher(xml);
            return set.find() ? set.group(1).split("<string>", -1).length - 1 : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    public void alignsTheMarkedCoreByLiveRoll() throws Exception {
        markedTenMinutesAgo(tool, 178);
        // One earlier record is seeded, so alignment must add exactly one to reach two.
        RuntimeEnvironment.getApplication().getSharedPreferences("Main", Context.MODE_PRIVATE).edit()
                .putStringSet("AuditSummary", Set.of("{\"Tool\":{\"DeviceName\":\"10001\"}}")).commit();
        start();
        align();
        assertTrue(phone.runUntil(() -> recordsOnDisk() == 2, 2000));
        assertFalse(tool.isArmed());
        // "Tool 1" matches the saved ToolNumber 1.
        assertEquals("Tool 1", text(R.id.device_textview));
        assertEquals("DVC1234", text(R.id.serial_textview));
        assertEquals("-60.0", text(R.id.dip_textview));
        assertEquals("Pass", text(R.id.qapass_textview));
        assertEquals(R.drawable.rect_pass, shadowOf(main.findViewById(R.id.qa_layout).getBackground()).getCreatedFromResId());
        assertEquals(300, savedProject().MarkedTool.MarkedShot, 1);
        Set<String> records = main.getPreferences(Context.MODE_PRIVATE).getStringSet("AuditSummary", null);
        assertEquals(2, records.size());

        // Roll -179 lies 3 degrees from the marked 178 across the ±180 wrap and is expected to
        // count as good, with the core turned to 177 degrees; 150 is 28 degrees off and is
        // expected to count as bad.
        tool.orient(-179, -60);
        assertTrue(phone.runUntil(() -> image(R.id.image_core) == R.drawable.core_good, 3000));
        assertEquals(R.drawable.pointer_good, image(R.id.pointer_image));
        assertEquals(177, main.findViewById(R.id.image_core).getRotation(), 0.5);
        tool.orient(150, -60);
        assertTrue(phone.runUntil(() -> image(R.id.image_core) == R.drawable.core_bad, 3000));
        assertEquals(R.drawable.pointer_bad, image(R.id.pointer_image));
        assertEquals(R.drawable.battery_full, image(R.id.battery_image));
        assertEquals(View.GONE, main.findViewById(R.id.accel_status).getVisibility());

        click(R.id.finish_button);
        waitFor(RunPage.class, 2000);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.align_panel).getVisibility());
    }

    @Test
    public void olderToolAlignsAndLocationEndsInTheFailureListener() throws Exception {
        // Only the older tool is left for discovery to hear.
        phone.tools.clear();
        OrientationTool older = new OrientationTool("54321", OrientationTool.Layout.PROTEUS, "00:11:22:33:44:88");
        older.version = 2;
        older.accelStatus = 5;
        phone.tools.add(older);
        markedTenMinutesAgo(older, 30);
        start();
        align();
        assertEquals("Pass", text(R.id.qapass_textview));
        assertTrue(phone.runUntil(() -> main.findViewById(R.id.accel_status).getVisibility() == View.VISIBLE, 3000));
        // ShadowLog captures Log calls, so the location failure is seen by its tag and message
        // prefix.
        assertTrue(phone.runUntil(() -> ShadowLog.getLogsForTag("Coordinates").stream()
                .anyMatch(log -> log.msg.startsWith("Failed to get location coordinates")), 5000));
    }

    @Test
    public void toolFailureDuringAlignKeepsTheMarkedTool() throws Exception {
        markedTenMinutesAgo(tool, 0);
        // The tool stops answering, so align ends in an error dialog. Confirming it opens
        // discovery, and cancelling there must return to the run page with the tool still marked
        // and armed.
        tool.answering = false;
        start();
        openRunPage();
        click(R.id.align_button);
        assertTrue(phone.runUntil(() -> dialog() != null && dialog().isShowing(), 20000));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(DiscoveryPage.class, 2000);
        click(R.id.cancel_button);
        waitFor(RunPage.class, 2000);
        assertEquals("DVC1234", text(R.id.marked_tool_text));
        assertTrue(tool.isArmed());
    }

    @Test
    public void alignAndTestPagesLeftByBackStopPolling() throws Exception {
        markedTenMinutesAgo(tool, 0);
        // Poll threads alive before start, e.g. from earlier tests, are excluded; each check
        // passes once no newer one remains.
        Set<Thread> before = threads("Poll");
        start();
        align();
        leave();
        assertTrue(phone.runUntil(() -> before.containsAll(threads("Poll")), 2000));

        start();
        click(R.id.test_button);
        waitFor(DiscoveryPage.class, 2000);
        chooseListedTool(tool.name);
        waitFor(TestPage.class, 10000);
        leave();
        assertTrue(phone.runUntil(() -> before.containsAll(threads("Poll")), 2000));
    }

    @Test
    public void testPageShowsLiveOrientationBatteryAndAccelerometer() throws Exception {
        tool.orient(40, -60);
        start();
        click(R.id.test_button);
        waitFor(DiscoveryPage.class, 2000);
        chooseListedTool(tool.name);
        waitFor(TestPage.class, 10000);
        assertEquals("DVC1234", text(R.id.device_textview));
        // Polled because the live reading arrives after the page shows; the roll is expected to
        // two decimals.
        assertTrue(phone.runUntil(() -> text(R.id.roll_textview).equals("Roll 40.00"), 3000));
        assertEquals("Dip -60.00", text(R.id.dip_textview));
        assertEquals("250 days remaining", text(R.id.battery_textview));
        assertEquals(R.drawable.battery_full, image(R.id.battery_image));
        assertEquals("OK", text(R.id.accel_status));
        assertEquals(40, main.findViewById(R.id.image_core).getRotation(), 0.01);
        click(R.id.finish_button);
        waitFor(HomePage.class, 2000);
    }
}
