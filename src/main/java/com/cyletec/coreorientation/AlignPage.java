/*
 * Drives the live alignment screen for one tool. onAttach builds a Comms from the connection's
 * Gatt and Tx and starts a timer whose task calls GetCurrent on each tick, and onViewCreated asks
 * once for the battery level. The tool's replies come back through OnDataUpdate, which posts every
 * view change through runOnUiThread. The roll in each current-orientation reply is compared with
 * the mark orientation captured in the constructor. The finish button and a Failure reply both
 * stop the timer, dispose the connection and report completion to the listener, positive and
 * negative respectively.
 */
package com.cyletec.coreorientation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows live roll alignment between the tool's marked orientation and its current one. It polls
 * the tool every 400 ms until the page finishes or is left, or the tool reports a failure.
 */
public class AlignPage extends Fragment implements OnToolDataUpdatedListener {

    /**
     * Set in onAttach by casting the context, so the hosting activity must implement
     * OnFragmentCompleteListener or attaching throws ClassCastException.
     */
    OnFragmentCompleteListener listener;

    private ImageView _batteryIcon;
    private ImageView _accelStatus;
    private ImageView _core;
    private ImageView _pointer;
    /**
     * Captured once from the tool at construction. When it is null, onCreateView skips the tool
     * and QA texts and OnDataUpdate ignores orientation replies.
     */
    private Orientation _markOrientation;

    private double _batteryLevel;
    private TextView _dipText;

    private AppSettings _settings;
    private Tool _tool;
    private AuditRecord _auditRecord;
    private Comms _comms;
    /**
     * Written on the reply path before the runnable is posted, and read inside that runnable to
     * choose the good or bad core and pointer images.
     */
    private boolean _aligned;

    private Connection _connection;
    private Activity _activity;

    public AlignPage(Connection connection, AppSettings settings, Tool tool, AuditRecord auditRecord) {
        _connection = connection;
        _settings = settings;
        _tool = tool;
        _markOrientation = tool.MarkOrientation;
        _auditRecord = auditRecord;
    }

    /**
     * There is one timer and one task per page instance. A java.util.Timer accepts no new tasks
     * after cancel, and a TimerTask can be scheduled only once, so polling runs for a single
     * attach.
     */
    private Timer _poll = new Timer("Poll");
    private TimerTask PollTool = new TimerTask() {
        public void run() {
            _comms.GetCurrent();
        }
    };

    /**
     * The timer is cancelled before the connection is disposed so no new poll is started on it.
     * The listener then receives the layout id, which identifies this page, and a positive result.
     */
    View.OnClickListener finish_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            _poll.cancel();
            _poll.purge();
            _connection.Dispose();
            listener.OnFragmentComplete(R.layout.fragment_align_page, R.integer.app_positive, null);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (OnFragmentCompleteListener) context;
        _activity = (Activity)context;
        _comms = new Comms(_connection.Gatt, _connection.Tx);
        // Polling needs _comms, so it starts here, first after 400 ms and then every 400 ms.
        _poll.scheduleAtFixedRate(PollTool, 400,400);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Left without finish or a failure, the page stops polling too.
        _poll.cancel();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _comms.GetBattery();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_align_page, container, false);
        TextView device_textview = view.findViewById(R.id.device_textview);
        TextView serial_textview = view.findViewById(R.id.serial_textview);
        RelativeLayout qa_layout = view.findViewById(R.id.qa_layout);
        TextView qapass_textview = view.findViewById(R.id.qapass_textview);
        TextView qasummary_textview = view.findViewById(R.id.qasummary_textview);

        View finish_button = view.findViewById(R.id.finish_button);
        finish_button.setOnClickListener(finish_buttonClick);

        _core = view.findViewById(R.id.image_core);
        _pointer = view.findViewById(R.id.pointer_image);
        _batteryIcon = view.findViewById(R.id.battery_image);
        _dipText = view.findViewById(R.id.dip_textview);
        _accelStatus = view.findViewById(R.id.accel_status);

        // Without a mark orientation only the finish button, core, pointer, battery, dip and
        // accelerometer views are wired. The tool, dip and QA texts are left unset.
        if (_markOrientation == null) return view;

        device_textview.setText(String.format("%s %d", getString(R.string.tool), _tool.ToolNumber));
        serial_textview.setText(_tool.DeviceName);

        _dipText.setText(String.format("%.1f", _markOrientation.Dip));
        // The pointer sits at 0° for the "High" mark style and 180° for any other. loadSettings
        // always sets "Low", so settings from it start with the pointer turned over.
        _pointer.setRotation(_settings.MarkStyle.equals("High") ? 0 : 180);

        // Manage QA result
        switch(_auditRecord.QAPass) {
            case 0:
                qapass_textview.setText("Pass");
                qasummary_textview.setText("");
                qa_layout.setBackgroundResource(R.drawable.rect_pass);
                break;

            case 1:
                qapass_textview.setText("Warning");
                qasummary_textview.setText(_auditRecord.QASummary);
                qa_layout.setBackgroundResource(R.drawable.rect_caution);
                break;

            case -1:
                qapass_textview.setText("Fail");
                qasummary_textview.setText(_auditRecord.QASummary);
                qa_layout.setBackgroundResource(R.drawable.rect_error);
                break;
        }
        return view;
    }

    @Override
    public void OnDataUpdate(ToolData toolData) {
        // Data types not listed here are ignored. Value is cast to the type each case expects, so
        // a mismatched value throws ClassCastException.
        switch(toolData.DataType) {
            case CurrentOrientation:
                if (_markOrientation == null) return;
                Orientation current = (Orientation)toolData.Value;
                // The difference is wrapped into -180..180 so the shorter turn is shown. Mark 350°
                // and current 10° give 340, wrapped to -20, and with the "Low" style the core then
                // rotates to 160°.
                double difference = _markOrientation.Roll - current.Roll;
                if (difference > 180.0) difference -= 360.0;
                if (difference < -180.0) difference += 360.0;
                float rotation = (float)difference + (_settings.MarkStyle.equals("High") ?  0: 180);
                // The comparison is strictly less than the tolerance: with a tolerance of 2, a
                // difference of exactly 2 or -2 counts as not aligned.
                _aligned = Math.abs(difference) < _settings.GetTolerance();
                _activity.runOnUiThread(() -> {
                    _core.setRotation(rotation);
                    _core.setImageResource(_aligned ? R.drawable.core_good : R.drawable.core_bad);
                    _pointer.setImageResource(_aligned ? R.drawable.pointer_good : R.drawable.pointer_bad);
                });
                break;

            case Battery:
                // The level is a fraction: above 0.5 shows full, above 0.25 mid, above 0.1 low,
                // otherwise empty. So exactly 0.25 shows low and exactly 0.1 shows empty.
                _batteryLevel = (double)toolData.Value;
                _activity.runOnUiThread(() -> {
                    int image = _batteryLevel > 0.5 ? R.drawable.battery_full
                            : _batteryLevel > 0.25 ? R.drawable.battery_mid
                            : _batteryLevel > 0.1 ? R.drawable.battery_low : R.drawable.battery_empty;
                    _batteryIcon.setImageResource(image);
                });
                break;

            case AccelStatus:
                // A status of 2 hides the accelerometer warning icon; every other value shows it.
                int accel = (int)toolData.Value;
                _activity.runOnUiThread(() -> {
                    if (accel == 2) _accelStatus.setVisibility(View.GONE); else _accelStatus.setVisibility(View.VISIBLE);
                });
                break;

            // A reported failure ends the page the same way as finish, but with a negative result.
            case Failure:
                _poll.cancel();
                _poll.purge();
                _connection.Dispose();
                listener.OnFragmentComplete(R.layout.fragment_align_page, R.integer.app_negative, null);
                break;
        }
    }
}
