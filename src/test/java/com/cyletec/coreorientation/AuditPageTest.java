package com.cyletec.coreorientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import standin.AuditServer;

public class AuditPageTest extends AppTest {
    private AuditServer server;
    /**
     * A fixed instant keeps record contents independent of the clock.
     */
    private final Date firstArmed = new Date(1_700_000_000_000L);

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static Orientation orientation(double roll, int gTotal) {
        Orientation orientation = new Orientation();
        orientation.Roll = roll;
        orientation.Dip = -60.5;
        orientation.GTotal = gTotal;
        return orientation;
    }

    /**
     * The mark is one minute after arming; only the mark survey's gravity varies, and 1000 gives a
     * pass while 1500 gives "Movement detected".
     */
    private static String record(String name, Date armed, double depth, int gTotal) {
        Tool tool = new Tool(name);
        tool.ArmTime = armed;
        tool.MarkTime = new Date(armed.getTime() + 60_000);
        tool.Depth = depth;
        tool.PreShot = orientation(10, 1000);
        tool.MarkOrientation = orientation(10, gTotal);
        tool.PostShot = orientation(10, 1000);
        return new AuditRecord(tool).GenerateSavableRecord();
    }

    /** Two records from earlier alignments, the later-armed one first, and a stored token. */
    private void twoRecords(String token) {
        // A HashSet keeps no order, so the page itself must sort; the record armed an hour later
        // must come second.
        Set<String> records = new HashSet<>();
        records.add(record("10001", new Date(firstArmed.getTime() + 3_600_000), 80, 1500));
        records.add(record("DVC1234", firstArmed, 152.5, 1000));
        preferences().edit().putStringSet("AuditSummary", records).putString("Token", token).commit();
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Main", Context.MODE_PRIVATE);
    }

    private View item(int position) {
        ListView list = main.findViewById(R.id.record_listView);
        // A null convertView makes the adapter build a fresh row, so rows are read without the
        // list being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsShowSortedByArmTimeOnColouredCards() throws Exception {
        twoRecords("abc");
        start();
        click(R.id.audit_button);
        waitFor(AuditPage.class, 2000);
        assertEquals(View.GONE, main.findViewById(R.id.no_reports_textView).getVisibility());
        View first = item(0);
        assertEquals("152.50m DVC1234 Dip -60.50", text(first, R.id.list_serial));
        // The date shown is the mark time, one minute after arming. Here it is formatted with the
        // JVM's default locale and time zone, so the expectation follows the machine's zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(firstArmed.getTime() + 60_000)),
                text(first, R.id.list_date));
        assertEquals("Pass", text(first, R.id.list_passfail));
        assertEquals(R.drawable.rect_pass, shadowOf(first.findViewById(R.id.list_card).getBackground()).getCreatedFromResId());
        View second = item(1);
        assertEquals("80.00m 10001 Dip -60.50", text(second, R.id.list_serial));
        assertEquals("Movement detected", text(second, R.id.list_passfail));
        assertEquals(R.drawable.rect_error, shadowOf(second.findViewById(R.id.list_card).getBackground()).getCreatedFromResId());

        assertEquals("abc", text(R.id.token_input));
        ((EditText) main.findViewById(R.id.token_input)).setText("xyz");
        click(R.id.finish_button);
        waitFor(HomePage.class, 2000);
        assertEquals("xyz", preferences().getString("Token", null));
    }

    @Test
    public void noRecordsSaysSo() throws Exception {
        start();
        click(R.id.audit_button);
        waitFor(AuditPage.class, 2000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_reports_textView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.record_listView).getVisibility());
        assertEquals(main.getString(R.string.no_reports_found), text(R.id.no_reports_textView));
    }

    private void sync() {
        click(R.id.audit_button);
        waitFor(AuditPage.class, 2000);
        click(R.id.sync_button);
        // Sync returns to the home page and the outcome is announced afterwards, hence the waits
        // on shows() in the callers.
        waitFor(HomePage.class, 2000);
    }

    @Test
    public void syncPostsAllRecordsAndEmptiesThem() throws Exception {
        // The server accepts token "secret". Built with true as its second argument, it is
        // expected to produce the server error message instead.
        server = new AuditServer("secret", false);
        System.setProperty("coreorientation.audit_url", server.url());
        twoRecords("secret");
        start();
        sync();
        assertTrue(phone.runUntil(() -> shows(main.getString(R.string.report_uploaded)), 10000));
        assertEquals(2, server.records.size());
        assertEquals(Set.of("DVC1234", "10001"), server.records.stream()
                .map(r -> r.getAsJsonObject().getAsJsonObject("Tool").get("DeviceName").getAsString())
                .collect(Collectors.toSet()));
        // Both records were posted, so the stored set must now be empty and LastSync stamped.
        assertTrue(preferences().getStringSet("AuditSummary", null).isEmpty());
        assertTrue(preferences().getLong("LastSync", 0) > 0);
    }

    @Test
    public void syncFailuresKeepTheRecords() throws Exception {
        server = new AuditServer("secret", false);
        System.setProperty("coreorientation.audit_url", server.url());
        // The stored token does not match the server's, so the upload is expected to be refused as
        // unauthorised.
        twoRecords("wrong");
        start();
        sync();
        assertTrue(phone.runUntil(() -> shows(main.getString(R.string.no_auth)), 10000));

        server.stop();
        server = new AuditServer("wrong", true);
        System.setProperty("coreorientation.audit_url", server.url());
        sync();
        assertTrue(phone.runUntil(() -> shows(main.getString(R.string.server_error)), 10000));

        // The URL still points at the stopped server, so a connection failure is expected; after
        // all three failures both records remain and the server holds none.
        server.stop();
        sync();
        assertTrue(phone.runUntil(() -> shows(main.getString(R.string.no_connection)), 10000));
        assertEquals(0, server.records.size());
        assertEquals(2, preferences().getStringSet("AuditSummary", null).size());
    }
}
