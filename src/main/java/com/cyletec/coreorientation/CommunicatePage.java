/*
 * Runs one Bluetooth LE exchange with a tool for the current workflow step and reports the result
 * to the hosting activity. onCreateView queues ConnectionProcess on a single background thread,
 * and onResume opens the GATT connection. OnDataUpdate receives parsed tool data and sets the
 * shared flags and values that the background loops poll. Once connected, the workflow state picks
 * arming, aligning (disarm, survey count, version, orientation download) or finishing a test, and
 * every command goes through SendWithRetries. A success or cancel calls OnFragmentComplete
 * directly, while a failure first shows a dialog whose button then reports a failure result.
 */
package com.cyletec.coreorientation;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnToolDataUpdatedListener so that tool replies can drive the state shared with the
 * background command sequence.
 */
public class CommunicatePage extends Fragment implements OnToolDataUpdatedListener {
    private static final String TAG = "Communication";
    private final Connection _connection;
    private final Tool _tool;
    private WorkflowState _workflowState;
    private Context _mainContext;
    private Activity _activity;
    private Comms _comms;
    private double _batteryLevel;
    /**
     * These flags are written by OnDataUpdate and polled by loops on the executor thread, and
     * volatile makes each write visible to the polling thread.
     */
    private volatile boolean _commandConfirmed = false;
    private volatile boolean _connected = false;
    private Instant _disarmTime;
    /**
     * Stays 0 until a Version reply arrives, so the pre-3 orientation handling applies until then.
     */
    private int _version;
    private final boolean shouldTestFailure;

    private static final double CHANCE_OF_FAILURE = 0.5;
    private final boolean _willFailThisTime;
    private TextView deviceTextView;
    OnFragmentCompleteListener Listener;

    /**
     * With a single thread, queued tasks run one after another, so only one command sequence runs
     * at a time. It is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The main-looper handler posts text updates from the background thread and is also the
     * callback handler passed to connectGatt.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Keeps track of whether this fragment is currently being viewed by the user
     */
    private boolean _fragmentInView = false;
    /**
     * True while the pending command answers with a payload (battery, count, version or
     * orientations), so a bare CommandConfirmation does not end that command's wait.
     */
    private boolean _awaitingPayload = false;
    /**
     * Counts MarkOrientation replies for version 3 and later: the first is PreShot, the second
     * MarkOrientation and the third PostShot.
     */
    private int _orientationsReceived = 0;

    public CommunicatePage(Connection connection, WorkflowState state, Tool tool) {
        _connection = connection;
        _workflowState = state;
        _tool = tool;
        shouldTestFailure = false;
        _willFailThisTime = Math.random() < CHANCE_OF_FAILURE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mainContext = context;
        // Both casts require the host to be an Activity that implements
        // OnFragmentCompleteListener, or a ClassCastException is thrown here.
        Listener = (OnFragmentCompleteListener) context;
        _activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_communicate_page, container, false);
        deviceTextView = rootView.findViewById(R.id.device_textview);
        deviceTextView.setText(String.format("Connecting to %s", _connection.Device.getName()));
        rootView.findViewById(R.id.cancel_button).setOnClickListener(button_cancelClick);
        // Set before the executor starts, because PostMessageAndCancel only acts while this flag
        // is true.
        _fragmentInView = true;
        // go to background thread for connecting, otherwise block UI updates
        executor.execute(ConnectionProcess);
        return rootView;
    }

    private void establishConnection() {
        // set up handler to time out the connection if not established in time
        handler.postDelayed(() -> {
            if (_connection.Gatt != null) {
                PostMessageAndCancel(R.string.failure, R.string.failed_to_connect);
            }
        }, 10000);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Started State");
    }

    public void onResume() {
        super.onResume();
        if (shouldTestFailure){
            executor.execute(SimulatedFailureProcess);
        } else if (_connection.Gatt == null) {
            // A resume after the app was in the background keeps the connection it has.
            connectToDevice();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * The GATT connection starts from onResume, after ConnectionProcess is already polling
     * _connected.
     */
    private void connectToDevice() {
        Context applicationContext = _mainContext.getApplicationContext();
        // autoConnect is true, so the stack connects when the device becomes available. Callbacks
        // go to _connection.GattCallback on the main-thread handler. A null result is only logged,
        // and ConnectionProcess then times out.
        _connection.Gatt = _connection.Device.connectGatt(applicationContext, true,
                _connection.GattCallback, BluetoothDevice.TRANSPORT_LE,
                BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK, handler);
        if (_connection.Gatt == null) {
            Log.e(TAG, "Failed to initiate GATT connection");
        } else {
            Log.i(TAG, "GATT connection initiated successfully");
        }
    }

    /**
     * Each payload case stores its value and clears _awaitingPayload, so a CommandConfirmation
     * arriving afterwards can confirm the pending command.
     */
    @Override
    public void OnDataUpdate(ToolData data) {
        Log.d("ToolData", data.DataType.toString() + ": " + data.RawData);
        switch (data.DataType) {
            case Connected:
                _connected = true;
                break;
            case Battery:
                _batteryLevel = (Double)data.Value;
                _awaitingPayload = false;
                break;
            case SurveyQuantity:
                int surveyQuantity = (int)data.Value;
                // The offset depends on _disarmTime, which AlignTool records before it requests
                // the count.
                _tool.MarkedShot = CalculateOffset(surveyQuantity);
                _awaitingPayload = false;
                break;
            case MarkOrientation:
                // Before version 3, one orientation reply fills all three fields and confirms the
                // command at once.
                if (_version < 3) {
                    _tool.PreShot = (Orientation)data.Value;
                    _tool.MarkOrientation = (Orientation)data.Value;
                    _tool.PostShot = (Orientation)data.Value;
                    _commandConfirmed = true;
                    _awaitingPayload = false;
                } else {
                    // A reply after the third still increments the counter but matches no case.
                    switch (_orientationsReceived) {
                        case 0:
                            _tool.PreShot = (Orientation) data.Value;
                            break;
                        case 1:
                            _tool.MarkOrientation = (Orientation) data.Value;
                            break;
                        case 2:
                            _tool.PostShot = (Orientation) data.Value;
                            _commandConfirmed = true;
                            _awaitingPayload = false;
                            break;
                    }
                    _orientationsReceived++;
                }
                break;
            case CommandConfirmation:
                // While a payload is outstanding, a bare confirmation does not end the
                // SendWithRetries wait.
                if(!_awaitingPayload) {
                    _commandConfirmed = true;
                }
                break;
            case Version:
                _version = (int)data.Value;
                _tool.Version = _version;
                _awaitingPayload = false;
                break;
            case Warning:
                // The reply's value is used as the string resource id for the dialog message.
                PostMessageAndCancel(R.string.warning, (int)data.Value);
                break;
            case Failure:
                PostMessageAndCancel(R.string.failure, (int)data.Value);
                break;
        }
    }

    /**
     * Polls _connected every 100 ms for up to 200 checks, about 20 seconds. Dividing i by 10 gives
     * whole seconds, so i = 50 logs 5 seconds.
     */
    private final Runnable ConnectionProcess = () -> {
        final int timeOut = 20 * 10;
        for (int i = 0; i < timeOut; i++) {
            if (_connected) {
                switch (_workflowState) {
                    case Arm:
                        ArmTool();
                        break;
                    case Align:
                        AlignTool();
                        break;
                    case Test:
                        FinishTest();
                        break;
                    default:
                        // TODO error state
                        break;
                }
                return;
            }
            if(i % 10 == 0) {
                Log.i("Connection", "Waiting..." + (i / 10) + " seconds so far.");
            }
            // An interrupt only cuts that sleep short, and the loop keeps counting.
            try { Thread.sleep(100); } catch (InterruptedException e) { Log.e(TAG, e.getMessage()); }
        }
        // This is reached only when no connection was seen in any of the 200 checks.
        PostMessageAndCancel(R.string.failure, R.string.command_failed);
    };

    private final Runnable SimulatedFailureProcess = () -> {
        try { Thread.sleep(500); } catch (InterruptedException e) { Log.e(TAG, e.getMessage()); }
        PostMessageAndCancel(R.string.failure, R.string.command_failed);
    };

    /**
     * Requests the battery level and then arms the tool. A true result from SendWithRetries means
     * the command was not confirmed, so the sequence stops with the failure dialog.
     * _awaitingPayload is set only for the battery request, because the Battery reply clears it
     * before Arm is sent.
     */
    private void ArmTool() {
        _comms = new Comms(_connection.Gatt, _connection.Tx);
        handler.post(() -> deviceTextView.setText(R.string.getting_battery));
        _awaitingPayload = true;
        if (SendWithRetries(() -> { _comms.GetBattery(); })) {
            PostMessageAndCancel(R.string.failure, R.string.command_failed);
            return;
        }
        handler.post(() -> deviceTextView.setText(R.string.arming_tool));
        if (SendWithRetries(() -> { _comms.Arm(); })) {
            PostMessageAndCancel(R.string.failure, R.string.command_failed);
            return;
        }
        FinishArm();
    }

    /**
     * A MarkedShot of 0 means no survey count has been read yet, so the tool is disarmed and the
     * count requested. Otherwise the version check and download proceed with the existing
     * MarkedShot.
     */
    private void AlignTool() {
        _comms = new Comms(_connection.Gatt, _connection.Tx);
        if (_tool.MarkedShot == 0) {
            handler.post(() -> deviceTextView.setText(R.string.disarming_tool));
            if (SendWithRetries(() -> { _comms.Disarm(); })) {
                PostMessageAndCancel(R.string.failure, R.string.command_failed);
                return;
            }
            // Taken right after the disarm is confirmed, this is the end of the armed span that
            // CalculateOffset uses.
            _disarmTime = Instant.now();
            handler.post(() -> deviceTextView.setText(R.string.reading_config));
            // Request the number of surveys, the count follows as a payload
            _awaitingPayload = true;
            if (SendWithRetries(() -> { _comms.GetCount(); })) {
                PostMessageAndCancel(R.string.failure, R.string.command_failed);
                return;
            }
        } else {
            // shot already calculated
            Log.d("Downloading", String.format("Already disarmed, marked shot: %d", _tool.MarkedShot));
        }
        // get version information
        handler.post(() -> deviceTextView.setText(R.string.checking_version));
        _awaitingPayload = true;
        if (SendWithRetries(() -> { _comms.GetVersion(); })) {
            PostMessageAndCancel(R.string.failure, R.string.command_failed);
            return;
        }
        // download measurement(s) to session record
        handler.post(() -> deviceTextView.setText(R.string.downloading_survey));
        _awaitingPayload = true;
        // Below version 3, GetSingle is answered by one MarkOrientation reply. From version 3,
        // GetSpecific is answered by three replies.
        if (_version < 3) {
            if (SendWithRetries(() -> { _comms.GetSingle(_tool.MarkedShot); })) {
                PostMessageAndCancel(R.string.failure, R.string.command_failed);
                return;
            }
        } else {
            if (SendWithRetries(() -> { _comms.GetSpecific(_tool.MarkedShot); })) {
                PostMessageAndCancel(R.string.failure, R.string.command_failed);
                return;
            }
        }
        FinishDownload();
    }

    /**
     * Disposes the connection and clears the in-view flag, so a background failure after the
     * cancel shows no dialog. It then reports app_negative.
     */
    private final View.OnClickListener button_cancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _connection.Dispose();
            _fragmentInView = false;
            Listener.OnFragmentComplete(R.layout.fragment_communicate_page, R.integer.app_negative, null);
        }
    };

    /**
     * Does nothing once the fragment has already completed, been cancelled or shown its message.
     * It is called from the executor thread, so the dialog is built on the UI thread.
     */
    private void PostMessageAndCancel(int title, int message) {
        // Clearing the flag here makes later calls skip the dialog once one has been requested.
        if(_fragmentInView) {
            _fragmentInView = false;
            _connection.Dispose();
            _activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(_mainContext, R.style.AlertDialogTheme));
                builder.setMessage(message).setTitle(title);
                // The only button reports app_failure through button_retryClick.
                builder.setPositiveButton(R.string.resume, button_retryClick);
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        }
    }

    /**
     * Reports app_positive as soon as the connection is up, without sending any command.
     */
    private void FinishTest() {
        Listener.OnFragmentComplete(R.layout.fragment_communicate_page, R.integer.app_positive, null);
    }

    /**
     * Returns true when the command was not confirmed and false when it was. It makes up to 3
     * attempts, and each attempt runs the action and checks every 100 ms, 20 times, about 2 s, so
     * an unanswered command takes about 6 s. A missing Gatt or Tx fails at once.
     */
    private boolean SendWithRetries(Runnable action) {
        final int retries = 3;
        for (int i = 0; i < retries; i++) {
            if(_connection.Gatt == null || _connection.Tx == null) {
                return true;
            }
            // Cleared before sending, so a confirmation left over from an earlier command cannot
            // end this wait.
            _commandConfirmed = false;
            action.run();
            for (int s = 0; s < 2000; s += 100) {
                if (_commandConfirmed) {
                    return false;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("Retry", "Attempt " + i);
        }
        return true;
    }


    private void FinishArm() {
        // A new Tool carries the device name, battery reading and arm time back to the listener.
        // The connection is disposed before the report.
        Tool tool = new Tool(_connection.Device.getName());
        tool.BatteryLevel = _batteryLevel;
        tool.ArmTime = new Date();
        _connection.Dispose();
        _fragmentInView = false;
        Listener.OnFragmentComplete(R.layout.fragment_communicate_page, R.integer.app_positive, tool);
    }

    private final DialogInterface.OnClickListener button_retryClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            _fragmentInView = false;
            Listener.OnFragmentComplete(R.layout.fragment_communicate_page, R.integer.app_failure, null);
        }
    };

    /**
     * Download results are already written into the shared _tool, so null is passed.
     */
    private void FinishDownload() {
        _fragmentInView = false;
        Listener.OnFragmentComplete(R.layout.fragment_communicate_page, R.integer.app_positive, null);
    }

    /**
     * Scales the survey count by the fraction of the armed period that had passed at the mark:
     * seconds from ArmTime to MarkTime over seconds from ArmTime to disarm. For example, with the
     * mark at 300 s, the disarm at 1200 s and 480 surveys, the ratio is 0.25 and the result is
     * 120. The int cast truncates toward zero.
     */
    private int CalculateOffset(int surveyQuantity) {
        int markTime = (int) _tool.MarkTime.toInstant().minusSeconds(_tool.ArmTime.toInstant().getEpochSecond()).getEpochSecond();
        int disarmTime = (int) _disarmTime.minusSeconds(_tool.ArmTime.toInstant().getEpochSecond()).getEpochSecond();
        Log.d("Surveys", String.format("Survey quantity: %d, Disarm time: %d, Mark time: %d", surveyQuantity, disarmTime, markTime));
        double ratio = (double) markTime / disarmTime;
        int marked = (int) (surveyQuantity * ratio);
        Log.d("Surveys", String.format("Mark ratio: %d / %d = %.2f, Survey required: %d x %.2f = %d", markTime, disarmTime, ratio, surveyQuantity, ratio, marked));
        return marked;
    }
}
