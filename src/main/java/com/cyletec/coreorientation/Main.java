/*
 * Runs a single-screen page flow for marking, arming and aligning tools over Bluetooth, plus
 * testing tools and uploading audit records. Each page fragment reports back through
 * OnFragmentComplete with its own id, a result id and an optional object. The matching Process
 * method then picks the next page, using _workflow to tell the Test, Arm and Align paths apart
 * where they share the discovery and communicate pages. Two pieces of shared state are kept in the
 * activity's preferences. _project holds the armed tool, the marked tool and the tool number,
 * stored as JSON. _auditSummary is the set of audit record strings, which SendSurveyTask uploads
 * and, on success, prunes. A crash handler installed on resume writes uncaught exceptions to a
 * private file before handing them on to the handler it replaced.
 */
package com.cyletec.coreorientation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Main extends AppCompatActivity implements OnFragmentCompleteListener
{
    /**
     * Milliseconds between hiding the action bar and controls and switching the window to
     * immersive mode.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    private static final String AUDIT_SUMMARY_TAG = "Audit Summary";
    private static final String LOCATION_TAG = "Coordinates";

    /**
     * Loaded in onCreate and saved when the setup, mark or audit pages complete; it also supplies
     * the language and the upload token.
     */
    private AppSettings _settings;
    /**
     * Created for each device picked in ProcessDiscoveryPage and shared by the communicate, test
     * and align pages, each of which becomes its ToolUpdatedListener in turn.
     */
    private Connection _connection;
    private BluetoothAdapter _bluetoothAdapter;
    /**
     * Null until an upload succeeds; SaveSyncTime is only called right after this is set.
     */
    private Calendar _lastSyncTime;
    /**
     * Replaced in onCreate by the stored JSON when there is any, so this empty project is used
     * only on a first run.
     */
    private Project _project = new Project();
    /**
     * Chooses what the shared discovery and communicate pages lead to; it is None outside the
     * Test, Arm and Align paths.
     */
    private WorkflowState _workflow = WorkflowState.None;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The most recent fix from GetLocationCoordinates, copied into whichever tools the project
     * holds.
     */
    private double latitude;
    private double longitude;
    /**
     * As a set, two identical record strings are kept only once.
     */
    private Set<String> _auditSummary = new HashSet<>();
    /**
     * The handler that was in place before this activity's own, to which every uncaught exception
     * is forwarded after logging.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * Read only in onCreate to swap the brand icon, so a change after creation does not alter the
     * screen.
     */
    public boolean Wellforce = false;

    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run
     * there and may touch views.
     */
    private final Handler mHideHandler = new Handler();
    
    /**
     * The second stage of hide(), posted UI_ANIMATION_DELAY ms after the action bar and controls
     * are hidden.
     */
    @SuppressLint("InlinedApi")
    private final Runnable mHidePart2Runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Hide the status and navigation bars in sticky immersive mode.
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            mContentView.setSystemUiVisibility(uiOptions);
        }
    };
    private View mContentView;
    /**
     * The show counterpart of the hide stage; hide() cancels it so that a pending show cannot undo
     * a hide.
     */
    private final Runnable mShowPart2Runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.show();
            }
            mControlsView.setVisibility(View.VISIBLE);
        }
    };

    private View mControlsView;
    private View mLayout;

    /**
     * Hides in two stages: the action bar and controls go at once, and the system bars go after
     * the delay.
     */
    private void hide()
    {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }
        mControlsView.setVisibility(View.GONE);

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Kept as one instance so that delayedHide can cancel an earlier posting of the same runnable.
     */
    private final Runnable mHideRunnable = this::hide;

    /**
     * Schedules a call to hide().
     */
    private void delayedHide()
    {
        // Cancelling first collapses calls made within 100 ms, such as UpdateScreen followed by
        // onPostResume, into a single hide.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The pages hold the project, the settings and the tool's connection, which no saved state
        // carries, so they are not re-created from it: onPostCreate shows the home page anew.
        super.onCreate(null);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Settings are loaded and the locale applied before setContentView, so the layout is
        // inflated after the language change.
        _settings = AppSettings.loadSettings(this);
        LocaleManager.setNewLocale(this, _settings.Language);

        setContentView(R.layout.activity_main);

        mControlsView = findViewById(R.id.fullscreen_content_controls);
        mContentView = findViewById(R.id.fullscreen_content);
        mLayout = findViewById(R.id.main_content);

        if (this.Wellforce)
        {
            findViewById(R.id.lower_ribbon_icon).setVisibility(View.INVISIBLE);
            ((ImageView) findViewById(R.id.main_icon)).setImageResource(R.drawable.wellforce);
        }

        // These preferences are private to this activity and hold the project, the audit summary
        // and the last sync time.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        // An empty default means nothing was saved yet, and the new Project from the field
        // initializer stays.
        String projectJson = preferences.getString("Project", "");
        if (!projectJson.isEmpty())
        {
            // The TypeToken gives Gson the target type for rebuilding the stored project.
            _project = new Gson().fromJson(projectJson, new TypeToken<Project>() {}.getType());
        }

        // This uses the same key as SaveToolSummary, so the audit records survive restarts.
        // A copy, since the set that the preferences return must not be changed.
        _auditSummary = new HashSet<>(preferences.getStringSet("AuditSummary", new HashSet<>()));

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter may be null on a device without Bluetooth; EnableBluetooth, DisableBluetooth
        // and CheckBluetooth all test for that.
        _bluetoothAdapter = bluetoothManager.getAdapter();

        Log.i("Permissions", "Requesting Bluetooth permissions as a matter of course");

        // Asked on every creation; the answer arrives in onRequestPermissionsResult under request
        // code 1234.
        requestBluetoothPermissions();
    }

    /**
     * Asks for fine location, Bluetooth connect and Bluetooth scan together. If the system reports
     * that a rationale should be shown for any one of them, a dialog that cannot be dismissed
     * explains the need first, and its OK button makes the same request. Otherwise the request is
     * made directly. The order of the array fixes the order of the results checked later.
     */
    private void requestBluetoothPermissions()
    {
        String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN };

        boolean shouldExplain =
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN);

        if (!shouldExplain)
        {
            ActivityCompat.requestPermissions(Main.this, permissions, PERMISSION_RESPONSE_BLUETOOTH_CONNECT);
        }
        else
        {
            Log.i("Permissions", "Displaying permission rationale to provide additional context.");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Without accepting the permissions it will not be possible to discover devices");
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.ok, (dialog, id) ->
            {
                ActivityCompat.requestPermissions(Main.this, permissions, PERMISSION_RESPONSE_BLUETOOTH_CONNECT);
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Ties the result callback to the request made in requestBluetoothPermissions.
     */
    private static final int PERMISSION_RESPONSE_BLUETOOTH_CONNECT = 1234;

    /**
     * Grant check: the results follow the request order of location, connect, scan. Up to SDK 30
     * (R) only the location result counts. Above that, all three must be present and not denied.
     * For example, on SDK 33 results [0, 0, -1] pass the first two checks but fail on the third,
     * so Bluetooth is not enabled. An empty results array, as when the request is cancelled,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results)
    {
        super.onRequestPermissionsResult(requestCode, permissions, results);

        if (requestCode == PERMISSION_RESPONSE_BLUETOOTH_CONNECT)
        {
            for (int i = 0; i < results.length; ++i)
            {
                Log.i("Permissions", "Permission: " + permissions[i] + " result = " + results[i]);
            }

            boolean permissionsGranted = results.length >= 1 && results[0] != PackageManager.PERMISSION_DENIED;

            int sdkVersion = Build.VERSION.SDK_INT;
            Log.i("Permissions", "SDK Version: " + sdkVersion);

            if (sdkVersion > Build.VERSION_CODES.R)
            {
                permissionsGranted = permissionsGranted && results.length >= 2 && results[1] != PackageManager.PERMISSION_DENIED;
                permissionsGranted = permissionsGranted && results.length >= 3 && results[2] != PackageManager.PERMISSION_DENIED;
            }

            if (permissionsGranted)
            {
                EnableBluetooth();
            }
            else
            {
                Log.i("Permissions", "User denied permissions");
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The home page is shown on each creation, after any saved fragments would have been restored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        delayedHide();
        Home();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        delayedHide();

        // Keep the original handler so it is not replaced by this one on later resumes
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second resume would store this handler as the previous one, and
        // forwarding would then call itself without end.
        if (currentHandler != _logBeforeCrashExceptionHandler)
        {
            defaultUEH = currentHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(_logBeforeCrashExceptionHandler);
    }

    /**
     * Builds one text block: time, thread name, message, each stack frame, the direct cause's
     * message and frames, then a separator. It writes the block to logcat and to the exceptions
     * file, then passes the exception to the previous handler, so that handler's behaviour still
     * follows.
     */
    private final Thread.UncaughtExceptionHandler _logBeforeCrashExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                    StringBuilder exceptionMessage = new StringBuilder("Uncaught Exception: "
                            + Calendar.getInstance().getTime() + "\n");
                    exceptionMessage.append("Thread:  ").append(t.getName())
                            .append("\nMessage: ");
                    exceptionMessage.append(e.getMessage()).append("\n");

                    for (StackTraceElement element : e.getStackTrace())
                    {
                        exceptionMessage.append("at ").append(element).append("\n");
                    }
                    // Only the first level of cause is written; causes nested deeper are not
                    // included.
                    Throwable cause = e.getCause();
                    if (cause != null)
                    {
                        String causeMsg = cause.getMessage();

                        StackTraceElement[] causeStackTrace = cause.getStackTrace();
                        exceptionMessage.append("\nCause: ").append(causeMsg).append("\n");
                        for (StackTraceElement traceElement : causeStackTrace)
                        {
                            exceptionMessage.append("at " + traceElement + "\n");
                        }
                    }

                    exceptionMessage.append("------------------------------\n\n");

                    Log.d("Exception", exceptionMessage.toString());
                    AppendErrorLog(exceptionMessage.toString());

                    defaultUEH.uncaughtException(t, e);
                }
            };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Hands the crash handling back, so that a destroyed activity is not kept by it.
        if (Thread.getDefaultUncaughtExceptionHandler() == _logBeforeCrashExceptionHandler)
        {
            Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Both the project and the audit records are persisted here, since the process may be ended at
     * any time after pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        SaveProject();
        SaveToolSummary();
    }

    /**
     * Requires _lastSyncTime to be set; it stores the time as epoch milliseconds under "LastSync".
     */
    private void SaveSyncTime()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("LastSync", _lastSyncTime.getTimeInMillis());
        editor.apply();
    }

    /**
     * Writes the whole current set, replacing the stored one; apply commits in the background.
     */
    private void SaveToolSummary()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("AuditSummary", _auditSummary);
        editor.apply();
    }

    /**
     * Stores the whole project as one JSON string under the key that onCreate reads back.
     */
    private void SaveProject()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Project", new Gson().toJson(_project));
        editor.apply();
    }

    /**
     * The home page's flag is true only when the project holds neither an armed nor a marked tool.
     */
    public void Home()
    {
        UpdateScreen(HomePage.newInstance(_project.ArmedTool == null && _project.MarkedTool == null));
    }

    /**
     * The dispatch key is the completing fragment's layout id or, for dialog pages, the string id
     * the DialogPage was built with. The project is saved before the handler runs. Changes made by
     * a handler that does not save them itself are stored by the next callback or by onPause. Ids
     * with no case are ignored.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void OnFragmentComplete(int id, int result, Object obj)
    {
        // Both id and result must be resource ids, since getResourceName throws for any other
        // value.
        Log.i("Callback", getResources().getResourceName(id) + " , " + getResources().getResourceName(result));

        SaveProject();

        switch (id)
        {
            case R.layout.fragment_home_page:
                ProcessHomePage(result, obj);
                break;

            case R.layout.fragment_discovery_page:
                ProcessDiscoveryPage(result, obj);
                break;

            case R.layout.fragment_setup_page:
                ProcessSetupPage(result, obj);
                break;

            case R.layout.fragment_mark_page:
                ProcessMarkPage(result, obj);
                break;

            case R.layout.fragment_communicate_page:
                ProcessCommunicatePage(result, obj);
                break;

            case R.layout.fragment_align_page:
                ProcessAlignPage(result, obj);
                break;

            case R.string.project_delete_armed:
                ProcessDeleteArmed(result, obj);
                break;

            case R.string.project_delete_marked:
                ProcessDeleteMarked(result, obj);
                break;

            case R.string.project_arm_another:
                ProcessArmAnother(result, obj);
                break;

            case R.layout.fragment_do_break_page:
                ProcessBreakPage(result, obj);
                break;

            case R.layout.fragment_audit_page:
                ProcessAuditPage(result, obj);
                break;

            case R.layout.fragment_test_page:
                ProcessTestPage(result, obj);
                break;

            case R.layout.fragment_run_page:
                ProcessRunPage(result, obj);
                break;
        }
    }

    /**
     * Start and Test go ahead only when CheckLocationServices finds a provider on; otherwise its
     * dialog is shown and the home page stays.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessHomePage(int result, Object obj)
    {
        switch (result)
        {
            case R.integer.app_exit:
                finish();
                break;
            case R.integer.home_setup:
                _workflow = WorkflowState.None;
                UpdateScreen(new SetupPage(_settings));
                break;
            case R.integer.home_start:
                if (CheckLocationServices())
                {
                    _workflow = WorkflowState.None;
                    UpdateScreen(new RunPage(_project));
                }
                break;
            case R.integer.home_test:
                if (CheckLocationServices())
                {
                    // Turning the adapter on is a no-op when it is already on, when there is none,
                    // or when the connect permission is missing.
                    EnableBluetooth();
                    _workflow = WorkflowState.Test;
                    // An empty name list here, while a failed Arm attempt passes the names of the
                    // project's tools.
                    UpdateScreen(new DiscoveryPage(_bluetoothAdapter, new ArrayList<>()));
                }
                break;
            case R.integer.home_audit:
                UpdateScreen(new AuditPage(_auditSummary, _settings));
                break;
        }
    }

    /**
     * Positive saves the settings and re-applies the locale before going home. Negative goes home
     * without saving, and app_hide only re-hides the system bars.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessSetupPage(int result, Object obj)
    {
        switch (result)
        {
            case R.integer.app_hide:
                hide();
                break;

            case R.integer.app_negative:
                Home();
                break;

            case R.integer.app_positive:
                _settings.Save(this);
                LocaleManager.setNewLocale(this, _settings.Language);
                Home();
                break;
        }
    }

    /**
     * Marking needs no device and opens the mark page. Aligning and arming first search for a
     * device, with _workflow set so the discovery result is routed correctly.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessRunPage(int result, Object obj)
    {
        switch (result)
        {
            case R.integer.run_mark:
                _workflow = WorkflowState.None;
                UpdateScreen(new MarkPage(_project.ArmedTool, _settings));
                break;

            case R.integer.run_align:
                EnableBluetooth();
                _workflow = WorkflowState.Align;
                // Requires a marked tool, since its device name is read here; the discovery page
                // gets that one name.
                UpdateScreen(new DiscoveryPage(_bluetoothAdapter, _project.MarkedTool.DeviceName));
                break;

            case R.integer.run_arm:
                EnableBluetooth();
                _workflow = WorkflowState.Arm;
                List<String> devices = new ArrayList<>();
                UpdateScreen(new DiscoveryPage(_bluetoothAdapter, devices));
                break;

            case R.integer.app_refresh:
                UpdateScreen(new RunPage(_project));
                break;

            // The dialog's string id doubles as its callback id, which OnFragmentComplete routes
            // to ProcessDeleteMarked or ProcessDeleteArmed.
            case R.string.project_delete_marked:
                UpdateScreen(new DialogPage(R.string.project_delete_marked));
                break;

            case R.string.project_delete_armed:
                UpdateScreen(new DialogPage(R.string.project_delete_armed));
                break;

            case R.integer.app_negative:
                Home();
                break;
        }
    }

    /**
     * On a positive result obj must be the chosen BluetoothDevice. On SDK 31+ without the connect
     * permission the method returns and the discovery page stays. Otherwise a new connection and
     * communicate page are created, and the page is registered for tool updates before it is
     * shown.
     */
    @SuppressLint({"MissingPermission", "NonConstantResourceId"})
    private void ProcessDiscoveryPage(int result, Object obj)
    {
        switch (result)
        {
            case R.integer.app_positive:
                BluetoothDevice device = (BluetoothDevice)obj;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }

                Log.i("Device", device.getName() + " - " + device.getAddress());

                _connection = new Connection(device);

                // Only the Align path hands the communicate page the marked tool; Test and Arm
                // pass null.
                CommunicatePage page = _workflow == WorkflowState.Align ?
                        new CommunicatePage(_connection, _workflow, _project.MarkedTool) :
                        new CommunicatePage(_connection, _workflow, null);

                _connection.ToolUpdatedListener = page;
                UpdateScreen(page);
                break;

            case R.integer.app_negative:
                // Cancel leads home for Test and to the run page for Arm and Align; with workflow
                // None the page does not change.
                switch (_workflow)
                {
                    case Test:
                        Home();
                        break;

                    case Arm:
                    case Align:
                        UpdateScreen(new RunPage(_project));
                        break;
                }

                // A non-null obj is a string resource id giving the failure reason, shown in a
                // dialog after the page has changed.
                if (obj != null)
                {
                    runOnUiThread(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme));
                        builder.setMessage((int) obj).setTitle(R.string.discovery_failed);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    });
                }
                break;
        }
    }

    /**
     * Positive leads to the test page, stores the armed tool, or starts alignment, depending on
     * the workflow. Negative goes home. Failure returns to a discovery page suited to the
     * workflow.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessCommunicatePage(int result, Object obj)
    {
        switch (result)
        {
            case R.integer.app_positive:
                switch (_workflow)
                {
                    case Test:
                        TestPage page = new TestPage(_connection);
                        _connection.ToolUpdatedListener = page;
                        UpdateScreen(page);
                        break;

                    case Arm:
                        _project.ArmedTool = (Tool) obj;
                        // The armed tool takes the current number, and the next one alternates
                        // between values summing to 3. For example 1 is given and becomes 2, then
                        // 2 is given and becomes 1.
                        _project.ArmedTool.ToolNumber = _project.CurrentToolNumber;
                        _project.CurrentToolNumber = 3 - _project.CurrentToolNumber;
                        SaveProject();
                        UpdateScreen(new RunPage(_project));
                        break;

                    case Align:
                        // GetLocationCoordinates only starts an asynchronous lookup. The record is
                        // stored at once with whatever values MarkedTool holds, and stored again
                        // when the coordinates arrive.
                        AuditRecord record = new AuditRecord(_project.MarkedTool);
                        GetLocationCoordinates(record);
                        AppendAuditRecord(record.GenerateSavableRecord());

                        AlignPage alignPage = new AlignPage(_connection, _settings, _project.MarkedTool, record);
                        _connection.ToolUpdatedListener = alignPage;
                        UpdateScreen(alignPage);
                        break;
                }
                break;

            case R.integer.app_negative:
                Home();
                break;

            // Test and Arm turn Bluetooth on again before searching, while Align reuses the marked
            // tool's name and needs that tool to still be set.
            case R.integer.app_failure:
                Log.d("ProcessCommunicatePage", "Failed in communication, going back to discoveryPage, Workflow: " + _workflow.toString());

                switch (_workflow)
                {
                    case Test:
                        EnableBluetooth();
                        UpdateScreen(new DiscoveryPage(_bluetoothAdapter, new ArrayList<>()));
                        break;
                    case Arm:
                        EnableBluetooth();

                        // The retry gets the names of whichever of the two tools the project
                        // already holds, from zero up to two names.
                        List<String> devices = new ArrayList<>();
                        if (_project.ArmedTool != null)
                        {
                            devices.add(_project.ArmedTool.DeviceName);
                        }

                        if (_project.MarkedTool != null)
                        {
                            devices.add(_project.MarkedTool.DeviceName);
                        }
                        UpdateScreen(new DiscoveryPage(_bluetoothAdapter, devices));
                        break;
                    case Align:
                        UpdateScreen(new DiscoveryPage(_bluetoothAdapter, _project.MarkedTool.DeviceName));
                        break;
                }
            break;
        }
    }

    /**
     * Positive turns the armed tool into the marked one, leaves no armed tool, saves both settings
     * and project, and moves on to the break page. Any other result returns to the run page with
     * nothing changed.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessMarkPage(int result, Object obj)
    {
        if (result == R.integer.app_positive)
        {
            _project.MarkedTool = _project.ArmedTool;
            _project.ArmedTool = null;
            _settings.Save(this);
            SaveProject();
            UpdateScreen(new DoBreakPage());
        }
        else
        {
            UpdateScreen(new RunPage(_project));
        }
    }

    /**
     * Every result, whatever its value, leads to the arm-another dialog.
     */
    private void ProcessBreakPage(int result, Object obj)
    {
        UpdateScreen(new DialogPage(R.string.project_arm_another));
    }

    /**
     * Positive clears the marked tool. Any other result keeps it, so it can be aligned again from
     * the run page.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessAlignPage(int result, Object obj)
    {
        if (result == R.integer.app_positive)
        {
            _project.MarkedTool = null;
        }

        SaveProject();
        UpdateScreen(new RunPage(_project));
    }

    @SuppressLint("NonConstantResourceId")
    private void ProcessTestPage(int result, Object obj)
    {
        Home();
    }

    /**
     * The settings are saved and the home page is shown before the upload starts. The upload's
     * message arrives later as a snackbar over whatever page is then on screen.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessAuditPage(int result, Object obj)
    {
        _settings.Save(this);
        Home();
        if (result == R.integer.app_positive)
        {
            new SendSurveyTask().execute();
        }
    }

    /**
     * Only the dialog's positive button deletes the tool; both buttons return to the run page.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessDeleteArmed(int result, Object obj)
    {
        if (result == R.integer.dialog_positive)
        {
            _project.ArmedTool = null;
        }

        UpdateScreen(new RunPage(_project));
    }

    @SuppressLint("NonConstantResourceId")
    private void ProcessDeleteMarked(int result, Object obj)
    {
        if (result == R.integer.dialog_positive)
        {
            _project.MarkedTool = null;
        }

        UpdateScreen(new RunPage(_project));
    }

    /**
     * Yes goes straight to discovery in the Arm workflow, listing the names of the tools the
     * project holds. No returns to the run page.
     */
    @SuppressLint("NonConstantResourceId")
    private void ProcessArmAnother(int result, Object obj)
    {
        switch (result)
        {
            case R.integer.dialog_positive:
                _workflow = WorkflowState.Arm;
                List<String> devices = new ArrayList<>();
                if (_project.ArmedTool != null)
                {
                    devices.add(_project.ArmedTool.DeviceName);
                }

                if (_project.MarkedTool != null)
                {
                    devices.add(_project.MarkedTool.DeviceName);
                }

                UpdateScreen(new DiscoveryPage(_bluetoothAdapter, devices));
                break;

            case R.integer.dialog_negative:
                UpdateScreen(new RunPage(_project));
                break;
        }
    }

    /**
     * Does nothing when there is no adapter, when it is already on, or, on SDK 31+, when the
     * connect permission is missing.
     */
    @SuppressLint("MissingPermission")
    private void EnableBluetooth()
    {
        if (_bluetoothAdapter != null && !_bluetoothAdapter.isEnabled())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            _bluetoothAdapter.enable();
        }
    }

    /**
     * Mirrors EnableBluetooth: no adapter, an adapter already off, or a missing connect permission
     * on SDK 31+ each leave it unchanged.
     */
    @SuppressLint("MissingPermission")
    public void DisableBluetooth()
    {
        Log.d("Bt", "disabling");

        if (_bluetoothAdapter != null && _bluetoothAdapter.isEnabled())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            _bluetoothAdapter.disable();
            Log.d("Bt", "disabled");
        }
    }

    /**
     * Reports false when the device has no Bluetooth adapter, otherwise whether the adapter is on.
     */
    @SuppressLint("MissingPermission")
    public boolean CheckBluetooth()
    {
        if (_bluetoothAdapter == null)
        {
            return false;
        }

        return _bluetoothAdapter.isEnabled();
    }

    /**
     * Default upload address, used unless the coreorientation.audit_url system property is set.
     */
    private static final String SURVEY_ENDPOINT = "https://audit-api.example/audit";

    /**
     * Uploads the audit records as a background POST and returns a string resource id for
     * onPostExecute to show, or null for no message.
     */
    private class SendSurveyTask extends AsyncTask<Void, Void, Integer>
    {
        // Taken on the UI thread, so records appended while this runs are neither sent nor cleared.
        private final Set<String> _sentSummary = new HashSet<>(_auditSummary);

        @Override
        protected Integer doInBackground(Void... voids)
        {
            String response = "";
            // The message is shown on the UI thread, in onPostExecute; null shows none.
            Integer message = null;
            try
            {
                URL surveyServerAddress = new URL(System.getProperty("coreorientation.audit_url", SURVEY_ENDPOINT));
                HttpURLConnection c = (HttpURLConnection) surveyServerAddress.openConnection();
                c.setReadTimeout(30000);
                c.setConnectTimeout(30000);
                c.setRequestMethod("POST");
                // The token from the settings authorizes the upload; an unauthorized reply, 401,
                // shows the no_auth message.
                c.setRequestProperty("token", _settings.Token);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setDoInput(true);
                c.setDoOutput(true);

                OutputStreamWriter osw = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);

                // The records are placed as they are between brackets, separated by commas, in the
                // set's unspecified order. For example, two records A and B give [A,B], and an
                // empty set gives [].
                osw.write("[" + String.join(",", _sentSummary) + "]");

                osw.flush();
                osw.close();

                int respCode = c.getResponseCode();

                // Only HTTP 201 counts as success. Then the sync time is stored and the records
                // sent are taken out of the audit summary, which is saved. Any other code, or any
                // exception, leaves the summary in place for a later upload.
                if (respCode == HttpURLConnection.HTTP_CREATED)
                {
                    // The body is read only for the debug log; the outcome rests on the status
                    // code alone.
                    BufferedReader responseReader = new BufferedReader(
                            new InputStreamReader(c.getInputStream()));

                    String line;
                    while ((line = responseReader.readLine()) != null)
                    {
                        response += line;
                    }
                    responseReader.close();

                    message = R.string.report_uploaded;

                    _lastSyncTime = Calendar.getInstance();

                    SaveSyncTime();

                    // The summary is changed and saved on the UI thread, where every other use of
                    // the set happens.
                    runOnUiThread(() -> {
                        _auditSummary.removeAll(_sentSummary);
                        Log.d(AUDIT_SUMMARY_TAG, "Uploaded Audit Summary Report: " + _auditSummary);
                        SaveToolSummary();
                    });
                }
                else
                {
                    //Failure
                    response = "Fail: " + respCode;
                    // Only 401 and 500 have messages. Other codes, such as 403, leave message
                    // null, so no snackbar appears.
                    switch (respCode)
                    {
                        case 401:
                            message = R.string.no_auth;
                            break;

                        case 500:
                            message = R.string.server_error;
                            break;

                    }
                }
                c.disconnect();
            }
            catch (Exception ex)
            {
                // Any exception, including a 30 second connect or read timeout, is reported as no
                // connection, and the summary is kept.
                ex.printStackTrace();
                message = R.string.no_connection;
            }

            Log.d("Resp", response);

            return message;
        }

        @Override
        protected void onPostExecute(Integer message)
        {
            // Runs on the UI thread; with a null message the user sees nothing.
            if (message != null)
            {
                Snackbar.make(mLayout, message, BaseTransientBottomBar.LENGTH_SHORT)
                        .setTextColor(getResources().getColor(R.color.colorPrimary, null))
                        .show();
            }
        }
    }

    /**
     * Returns true when the GPS or network provider is on. A provider check that throws counts as
     * off. When both are off, a dialog whose OK opens the system location settings is shown, and
     * false stops the caller.
     */
    private boolean CheckLocationServices()
    {
        // Check whether any location provider is enabled
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        try
        {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ex) {}

        try
        {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch(Exception ex) {}

        if(!gps_enabled && !network_enabled)
        {
            // notify user
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme))
                    .setMessage(R.string.gps_network_not_enabled)
                    .setPositiveButton(R.string.ok, (dialog, id) -> this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .show();

            return false;
        }

        return true;
    }

    /**
     * Needs the fine location permission and asks only for the last known fix, which may be null.
     * The success listener is tied to this activity, so it is dropped if the activity stops first.
     * When a fix arrives, both project tools get its coordinates, and the audit record stored
     * earlier is swapped for one generated again.
     */
    private void GetLocationCoordinates(AuditRecord record)
    {
        if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            fusedLocationClient.getLastLocation()

                    .addOnSuccessListener(Main.this,

                            location -> {

                                if (location != null) {

                                    // Taken before the tools' coordinates change, so it matches
                                    // the string added to the summary by ProcessCommunicatePage.
                                    String storedRecord = record.GenerateSavableRecord();

                                    // Get the location coordinates

                                    latitude = location.getLatitude();

                                    longitude = location.getLongitude();

                                    if (_project.MarkedTool != null)
                                    {
                                        _project.MarkedTool.Latitude = latitude;
                                        _project.MarkedTool.Longitude = longitude;

                                        Log.d(LOCATION_TAG, "Project Marked Tool Latitude: " + _project.MarkedTool.Latitude + " Longitude:" + _project.MarkedTool.Longitude);
                                    }

                                    if (_project.ArmedTool != null)
                                    {
                                        _project.ArmedTool.Latitude = latitude;
                                        _project.ArmedTool.Longitude = longitude;

                                        Log.d(LOCATION_TAG, "Project Armed Tool Latitude: " + _project.ArmedTool.Latitude + " Longitude:" + _project.ArmedTool.Longitude);
                                    }

                                    // The record stored before the coordinates is replaced, unless
                                    // it has been synced since.
                                    if (_auditSummary.remove(storedRecord))
                                    {
                                        AppendAuditRecord(record.GenerateSavableRecord());
                                    }
                                } else {

                                    Log.w(LOCATION_TAG, "Location coordinates is empty");

                                }

                            })

                    .addOnFailureListener(e -> Log.e(LOCATION_TAG, "Failed to get location coordinates " + e));

        } else {

            Log.e(LOCATION_TAG, "Location permission is not granted");

        }
    }

    /**
     * Replaces whatever page is in the content area and adds nothing to the back stack, so Back is
     * not taken by the fragment manager. commit throws IllegalStateException if called after the
     * activity's state has been saved.
     */
    private void UpdateScreen(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.replace(R.id.main_content, fragment);
        transaction.commit();
        delayedHide();
    }

    /**
     * An empty record is skipped, and a duplicate string adds nothing. The summary is saved right
     * after each addition.
     */
    private void AppendAuditRecord(String record)
    {
        if (!record.isEmpty())
        {
            _auditSummary.add(record);
            SaveToolSummary();
        }
    }

    /**
     * Appends to a file in the app's private storage, encoding the text in the platform's default
     * charset. A write failure is printed and otherwise ignored, so the crash handler still goes
     * on to forward the exception.
     */
    private void AppendErrorLog(String text) {
        String filename = "exceptions.txt";

        try (FileOutputStream fos = getBaseContext().openFileOutput(filename, Context.MODE_PRIVATE | Context.MODE_APPEND)) {
            fos.write(text.getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
