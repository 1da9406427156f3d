package com.cyletec.coreorientation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

/**
 * Covers launching the app: the home page, the permission request, Bluetooth switched on after
 * grant, resuming a saved project, starting on boot, exit, and an armed tool surviving a restart.
 */
public class StartTest extends AppTest {
    @Test
    public void startShowsHomeAndSwitchesBluetoothOnOnceAllowed() throws Exception {
        main = (Main) phone.launch();
        assertTrue(page() instanceof HomePage);
        assertEquals("Start", text(R.id.start_button));
        // Fine location, Bluetooth connect and scan are requested together, in that order.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN }, request.requestedPermissions);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Bluetooth turns on only once permissions are granted.
        phone.grantPermissions();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void savedProjectWithAToolResumes() throws Exception {
        Project project = new Project();
        project.ArmedTool = new Tool("DVC1234");
        project.ArmedTool.ArmTime = new Date();
        // Written to the same "Main" file that Main's getPreferences uses; commit finishes before
        // start() reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Main", Context.MODE_PRIVATE).edit()
                .putString("Project", new Gson().toJson(project)).commit();
        start();
        // A saved project with an armed tool changes Start to Resume.
        assertEquals("Resume", text(R.id.start_button));
    }

    @Test
    public void bootStartsMainAsANewTask() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.run(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        // Starting from a broadcast, outside any activity, needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void exitFinishesMain() throws Exception {
        start();
        click(R.id.exit_button);
        assertTrue(main.isFinishing());
    }

    @Test
    public void armedToolComesBackAfterARestart() throws Exception {
        start();
        openRunPage();
        armTool();
        // The armed tool comes back from the saved project as Tool 1.
        main = (Main) phone.restart();
        assertEquals("Resume", text(R.id.start_button));
        openRunPage();
        assertEquals("Tool 1", text(R.id.armed_title_text));
        assertEquals("DVC1234", text(R.id.armed_tool_text));
    }
}
