/*
 * Live check screen for a connected tool that shows dip, roll, battery life and accelerometer
 * status. A Timer started in onAttach asks Comms for the current orientation every 400 ms, and for
 * the battery on every tenth tick instead. Answers arrive through OnDataUpdate, which updates the
 * views according to the ToolData type. Comms is built from the Connection's Gatt and Tx, so the
 * connection has to be open before the page is attached. Polling stops on Finish, which also
 * disposes the connection, or on onDestroy.
 */
package com.cyletec.coreorientation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class TestPage extends Fragment implements OnToolDataUpdatedListener {
    private double _batteryLevel;
    private Activity _activity;
    OnFragmentCompleteListener listener;
    private Comms _comms;
    private int _batteryInterval;
    private Timer _poll = new Timer("Poll");
    Connection _connection;
    private ImageView _core;
    private TextView _rollText;
    private TextView _dipText;
    private ImageView _batteryIcon;
    private TextView _batteryText;
    private TextView _accelStatus;

    public TestPage(Connection connection) {

        _connection = connection;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnFragmentCompleteListener) context;
        _activity = (Activity) context;
        // The Connection handed to the constructor supplies the Gatt and Tx used for every
        // request.
        _comms = new Comms(_connection.Gatt, _connection.Tx);
        // Polling uses _comms, so it starts here, first run after 400 ms.
        _poll.scheduleAtFixedRate(PollTool, 400, 400);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Left without the finish button, the page stops polling too.
        _poll.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_test_page, container, false);
        v.findViewById(R.id.finish_button).setOnClickListener(finish_buttonClick);

        ((TextView)v.findViewById(R.id.device_textview)).setText(_connection.Device.getName());

        _core = v.findViewById(R.id.image_core);
        _rollText = v.findViewById(R.id.roll_textview);
        _dipText = v.findViewById(R.id.dip_textview);
        _batteryIcon = v.findViewById(R.id.battery_image);
        _batteryText = v.findViewById(R.id.battery_textview);
        _accelStatus = v.findViewById(R.id.accel_status);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Asks for the battery once as the view appears, so the level shows before the tenth poll
        // about 4 s later.
        _comms.GetBattery();
    }

    @Override
    public void OnDataUpdate(ToolData data) {

        switch(data.DataType){
            case CurrentOrientation:

                Orientation orientation = (Orientation)data.Value;
                double dip = orientation.Dip;
                double roll = orientation.Roll;

                _dipText.setText(String.format("Dip %.2f", dip));
                // The core image turns by the roll value; dip is only shown as text.
                _core.setRotation((float)roll);
                _rollText.setText(String.format("Roll %.2f", roll));

                break;

            case Battery:

                _batteryLevel = (double)data.Value;
                // The level is read as a fraction: 0.42 gives 126 days and the mid icon, since
                // 0.42 is above .25 but not above .5.
                int daysRemaining = (int)(_batteryLevel * 300);
                _batteryText.setText(String.format("%d %s", daysRemaining, getString(R.string.days_remaining)));

                _activity.runOnUiThread(() -> {

                    int imageId;
                    // The bounds are strict, so exactly 0.5 shows mid and exactly 0.1 shows empty.
                    if(_batteryLevel > .5){
                        imageId = R.drawable.battery_full;
                    } else if(_batteryLevel > .25){
                        imageId = R.drawable.battery_mid;
                    } else if(_batteryLevel > .1){
                        imageId = R.drawable.battery_low;
                    } else{
                        imageId = R.drawable.battery_empty;
                    }
                    _batteryIcon.setImageResource(imageId);

                });
                Log.i("Battery", String.format("%.2f - %d days", _batteryLevel, daysRemaining));

                break;

            case AccelStatus:

                int accelStatus = (int)data.Value;
                // Status 2 shows the OK string; any other code is shown as Acc followed by the
                // number.
                if(accelStatus == 2){
                    _accelStatus.setText(R.string.ok);
                } else{
                    _accelStatus.setText("Acc: " + accelStatus);
                }
                break;

        }
    }

    View.OnClickListener finish_buttonClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // cancel stops further ticks, and purge clears cancelled tasks from the timer's queue
            // before the connection is disposed.
            _poll.cancel();
            _poll.purge();
            _connection.Dispose();

            TestPage.this.listener.OnFragmentComplete(R.layout.fragment_test_page, R.string.cancel, R.string.no);

        }
    };


    // Requests the battery level every tenth poll and the current orientation otherwise.
    private TimerTask PollTool = new TimerTask() {
        @Override
        public void run() {

            // The counter starts at 0, so ticks 1 to 9 fetch orientation and tick 10, at 4 s,
            // fetches the battery.
            _batteryInterval++;
            if(_batteryInterval % 10 == 0){
                _comms.GetBattery();
                Log.d("Get", "Battery");
            } else{
                _comms.GetCurrent();
                Log.d("Get", "Current");
            }

        }
    };
}
