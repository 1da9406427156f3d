package com.cyletec.coreorientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import org.junit.After;
import org.junit.Test;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.LogServer;

public class SetupPageTest extends AppTest {
    /**
     * Null when a test starts no server; otherwise stopped after the test so its port is freed.
     */
    private LogServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private SharedPreferences preferences() {
        // getPreferences keys the file by the activity class, so this is Main's own store.
        return main.getPreferences(Context.MODE_PRIVATE);
    }

    private void openSetup() {
        click(R.id.setup_button);
        waitFor(SetupPage.class, 2000);
    }

    @Test
    public void settingsShowStoredValuesAndSaveStoresTheChosenOnes() throws Exception {
        start();
        openSetup();
        Spinner tolerance = main.findViewById(R.id.tolerance_spinner);
        Spinner language = main.findViewById(R.id.language_spinner);
        // Defaults before anything is saved are tolerance 5 and English.
        assertEquals("5", tolerance.getSelectedItem());
        assertEquals("English", language.getSelectedItem());
        // Index 2 of tolerance is "10" and index 1 of language is "Español", as the asserts below
        // show.
        tolerance.setSelection(2);
        language.setSelection(1);
        click(R.id.save_button);
        waitFor(HomePage.class, 2000);
        assertEquals("10", preferences().getString("Tolerance", null));
        assertEquals("Español", preferences().getString("Language", null));
        // Saving a language also switches the app's locale, here to "es".
        assertEquals("es", main.getResources().getConfiguration().locale.getLanguage());

        openSetup();
        assertEquals("10", ((Spinner) main.findViewById(R.id.tolerance_spinner)).getSelectedItem());
        ((Spinner) main.findViewById(R.id.tolerance_spinner)).setSelection(0);
        click(R.id.cancel_button);
        waitFor(HomePage.class, 2000);
        assertEquals("10", preferences().getString("Tolerance", null));
    }

    private AlertDialog openTriggers() {
        openSetup();
        click(R.id.triggers_button);
        return dialog();
    }

    private Slider slider(AlertDialog triggers, int id) {
        return triggers.findViewById(id);
    }

    @Test
    public void triggersShowTheSettingsAndOkMapsTheSlidersBack() throws Exception {
        start();
        AlertDialog triggers = openTriggers();
        // Defaults show as slider positions: quiet time 10, quiet threshold 2, pullback 5.
        assertEquals(10, slider(triggers, R.id.slider_quiet_time).getValue(), 0);
        assertEquals(2, slider(triggers, R.id.slider_quiet_threshold).getValue(), 0);
        assertEquals(5, slider(triggers, R.id.slider_pullback_threshold).getValue(), 0);
        assertEquals("10s", ((TextView) triggers.findViewById(R.id.text_quiet_time)).getText().toString());
        slider(triggers, R.id.slider_quiet_time).setValue(4);
        slider(triggers, R.id.slider_quiet_threshold).setValue(7);
        slider(triggers, R.id.slider_pullback_threshold).setValue(9);
        // Value labels follow a slider as soon as it moves.
        assertEquals("7", ((TextView) triggers.findViewById(R.id.text_quiet_threshold)).getText().toString());
        triggers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK only fills the page; nothing is stored until save.
        phone.run(50);
        click(R.id.save_button);
        assertEquals(4, preferences().getInt("QuietTime", 0));
        // Quiet time is stored as the slider value, while the thresholds are mapped: quiet
        // threshold slider 7 gives 1367 (2 gives the default 400), pullback slider 9 gives 53444.
        assertEquals(1367, preferences().getInt("QuietThreshold", 0));
        assertEquals(53444, preferences().getInt("PullbackThreshold", 0));
    }

    @Test
    public void cancelledTriggersLeaveTheSettings() throws Exception {
        start();
        AlertDialog triggers = openTriggers();
        slider(triggers, R.id.slider_quiet_time).setValue(3);
        // Negative drops slider changes, so save keeps 10 and 400.
        triggers.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.run(50);
        click(R.id.save_button);
        assertEquals(10, preferences().getInt("QuietTime", 0));
        assertEquals(400, preferences().getInt("QuietThreshold", 0));
    }

    private void writeErrorLog(String text) throws Exception {
        // MODE_PRIVATE overwrites any earlier log.
        try (FileOutputStream out = main.openFileOutput("exceptions.txt", Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String errorLog() throws Exception {
        return new String(Files.readAllBytes(main.getFileStreamPath("exceptions.txt").toPath()), StandardCharsets.UTF_8);
    }

    private void upload() {
        openSetup();
        Button upload = main.findViewById(R.id.upload_button);
        upload.performClick();
        // While a report is in flight the button is disabled and reads "...".
        assertFalse(upload.isEnabled());
        assertEquals("...", upload.getText().toString());
        // Success or failure both re-enable it within 10 s.
        assertTrue(phone.runUntil(upload::isEnabled, 10000));
        assertEquals(main.getString(R.string.send_report), upload.getText().toString());
    }

    @Test
    public void errorReportIsPostedAndEmptied() throws Exception {
        // LogServer keeps a body only when it has the Token Authorization and LogId headers, so
        // the stored text shows the app sent both.
        server = new LogServer(201);
        System.setProperty("coreorientation.log_url", server.url());
        start();
        writeErrorLog("Uncaught Exception: one\n");
        upload();
        assertEquals("Uncaught Exception: one\n", server.reports.get(0));
        assertEquals("", errorLog());
        // After a 201 the log is emptied and report_uploaded shown.
        assertTrue(phone.runUntil(() -> shows(main.getString(R.string.report_uploaded)), 2000));
    }

    @Test
    public void errorReportNotTakenIsKept() throws Exception {
        // A 503 is not 2xx, so the server keeps nothing and the app must keep the log.
        server = new LogServer(503);
        System.setProperty("coreorientation.log_url", server.url());
        start();
        writeErrorLog("kept\n");
        upload();
        assertEquals("kept\n", errorLog());
        assertTrue(phone.runUntil(() -> shows(main.getString(R.string.no_connection)), 2000));

        // With the server gone, the next upload cannot connect at all, and the log must still be
        // kept.
        server.stop();
        server = null;
        // The earlier message must clear before cancel and the second upload.
        assertTrue(phone.runUntil(() -> !shows(main.getString(R.string.no_connection)), 5000));
        click(R.id.cancel_button);
        upload();
        assertEquals("kept\n", errorLog());
        assertTrue(phone.runUntil(() -> shows(main.getString(R.string.no_connection)), 2000));
    }

    @Test
    public void reportAnsweredAfterTheSetupPageIsLeftEndsQuietly() throws Exception {
        server = new LogServer(201);
        // The server waits 1 s before answering, so the answer comes after the page has been left.
        server.answerDelayMillis = 1000;
        System.setProperty("coreorientation.log_url", server.url());
        start();
        writeErrorLog("left\n");
        openSetup();
        main.findViewById(R.id.upload_button).performClick();
        click(R.id.cancel_button);
        waitFor(HomePage.class, 2000);
        assertTrue(phone.runUntil(() -> !server.reports.isEmpty(), 5000));
        // Two more seconds let the late answer be handled; the log is still emptied.
        phone.run(2000);
        assertEquals("", errorLog());
    }

    @Test
    public void recreatedOnTheSetupPageShowsHomeAndLogsACrashOnce() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Every uncaught exception is swallowed here, restored in finally, so the crash thread
        // cannot fail the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            start();
            openSetup();
            // Recreating while setup is open returns to the home page.
            main = (Main) phone.app.recreate().get();
            phone.run(200);
            assertTrue(page() instanceof HomePage);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
            // Split with limit -1 gives one more piece than there are markers, e.g. "a M b" gives
            // two pieces, one marker; a crash after recreation must be logged once.
            assertEquals(1, errorLog().split("Uncaught Exception: ", -1).length - 1);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void uncaughtExceptionIsAppendedThenHandedOn() throws Exception {
        // A one-slot array lets the lambda record the exception.
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Set before start(), this handler is the one the app's handler hands the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            start();
            writeErrorLog("earlier\n");
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            crashing.start();
            crashing.join();
            assertEquals("boom", handedOn[0].getMessage());
            String log = errorLog();
            // The entry is appended after the earlier text, not written over it.
            assertTrue(log.startsWith("earlier\nUncaught Exception: "));
            // Entries name the thread and message, with two spaces after "Thread:".
            assertTrue(log.contains("Thread:  worker\nMessage: boom\n"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
