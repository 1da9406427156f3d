/*
 * Records the moment the pumps are switched off for a tool, then runs a countdown before handing
 * the result to the host. Pressing pumps off stamps _markTime, moves it to at least 12 s after the
 * tool's ArmTime, copies location, operator and depth into the tool and the settings, and starts a
 * 100 ms timer. Each tick shrinks the progress bar. When the ticks run out, the tool's MarkTime is
 * set and a positive result is posted on the UI thread. Cancel, or leaving the page, stops the
 * timer without setting MarkTime.
 */
package com.cyletec.coreorientation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MarkPage extends Fragment {
    OnFragmentCompleteListener listener;
    private final Tool _tool;
    private final AppSettings _settings;
    private View _progressView;
    private Timer _markTimer;
    /**
     * Timer ticks per second; 10 gives a 100 ms period.
     */
    private int _timeoutFrequency = 10;
    private int _timeoutCycles;
    private int _timeoutSeconds;
    /**
     * Ticks counted by the running task since pumps off.
     */
    private int _timeoutCycle = 0;

    private int _progressWidth;

    private Button _cancelButton, _pumpsOffButton;

    private RelativeLayout _confirmationPanel;

    private EditText _locationInput, _operatorInput, _depthInput;

    private Date _markTime;
    private TimerTask MarkTimeout;
    /**
     * Full width of the progress bar, read after layout; it stays 0 until that posted read runs.
     */
    private int _progressMaxWidth;
    private Activity _activity;

    /**
     * The default countdown is 24 s, which is 240 ticks at 10 per second.
     */
    public MarkPage(Tool tool, AppSettings settings) {
        _tool =  tool;
        _settings = settings;
        _timeoutSeconds = 24;
        _timeoutCycles = _timeoutSeconds * _timeoutFrequency;
        // A Timer cannot be restarted once it is cancelled, so cancel, onDestroy and the final
        // tick each end its use for this page.
        _markTimer = new Timer("MarkTimer");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        listener = (OnFragmentCompleteListener) context;
        _activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    View.OnClickListener cancel_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Cancelling first means no further ticks are scheduled before the negative result is
            // reported.
            _markTimer.cancel();
            _markTimer.purge();
            listener.OnFragmentComplete(R.layout.fragment_mark_page, R.integer.app_negative, null);
        }
    };

    // Mark
    View.OnClickListener pumps_off_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            _markTime = new Date();

            // Marks less than 12 seconds after arming are pushed to the 12 second point
            int seconds = (int) _markTime.toInstant().minusSeconds(_tool.ArmTime.toInstant().getEpochSecond()).getEpochSecond();
            if(seconds < 12) {
                int adjustment = 12 - seconds;
                _markTime.setTime(_markTime.getTime() + (adjustment * 1000));
                _timeoutSeconds = 48 - 12 - seconds;
                _timeoutCycles = _timeoutSeconds * _timeoutFrequency;
                Log.d("Mark", "Time adjustment + " + adjustment);
            }
            String location = String.valueOf(_locationInput.getText());
            String operator = String.valueOf(_operatorInput.getText());
            String depth = String.valueOf(_depthInput.getText());
            _tool.Location = location;
            _tool.Operator = operator;
            // Location and operator are also kept in the settings, which fill in the fields the
            // next time this page is shown.
            _settings.Location = location;
            _settings.Operator = operator;
            // An empty depth, or one that is no number such as a lone ".", is stored as 0.
            if(depth.isEmpty())
                _tool.Depth = 0;
            else
                try {
                    _tool.Depth = Double.parseDouble(depth);
                } catch (NumberFormatException e) {
                    _tool.Depth = 0;
                }

            MarkTimeout = CreateTimerTask();
            // The first tick comes after 100 ms and then every 100 ms, on the timer's own thread.
            _markTimer.schedule(MarkTimeout, 1000/ _timeoutFrequency, 1000/ _timeoutFrequency);

            _confirmationPanel.setVisibility(View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mark_page, container, false);

        TextView title_text = v.findViewById(R.id.title_text);
        title_text.setText(String.format("%s %d", getString(R.string.tool),  _tool.ToolNumber));

        _cancelButton = v.findViewById(R.id.cancel_button);
        _cancelButton.setOnClickListener(cancel_buttonClick);

        _pumpsOffButton = v.findViewById(R.id.pumps_off_button);
        _pumpsOffButton.setOnClickListener(pumps_off_buttonClick);

        _confirmationPanel = v.findViewById(R.id.confirmation_panel);

        _progressView = v.findViewById(R.id.progress_view);
        // getWidth is 0 before layout, so the full width is read in a post that runs after the
        // view has been laid out.
        _progressView.post(new Runnable() {
            @Override
            public void run() {
                _progressMaxWidth = _progressView.getWidth();
            }
        });

        _depthInput = v.findViewById(R.id.depth_input);
        _locationInput = v.findViewById(R.id.location_input);
        _operatorInput = v.findViewById(R.id.operator_input);

        // Fills in the values saved by the last mark.
        _locationInput.setText(_settings.Location);
        _operatorInput.setText(_settings.Operator);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Left without cancel, as by back, the countdown stops too.
        _markTimer.cancel();
    }

    private TimerTask CreateTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so the view work below is sent to the UI thread.
                _timeoutCycle++;

                // With 240 ticks, the 241st tick, about 24.1 s after pumps off, ends the
                // countdown.
                if(_timeoutCycle > _timeoutCycles){
                    _markTimer.cancel();
                    _markTimer.purge();
                    // MarkTime is only set here, so a cancelled countdown leaves the tool's
                    // MarkTime unchanged.
                    _tool.MarkTime = _markTime;
                    _activity.runOnUiThread(() -> listener.OnFragmentComplete(R.layout.fragment_mark_page, R.integer.app_positive, null));
                }
                else {
                    // The fraction of time left: at tick 60 of 240 progress is 0.75, so the bar is
                    // three quarters of its full width.
                    double progress = 1 - ((double)_timeoutCycle / _timeoutCycles);
                    _progressWidth = (int) (_progressMaxWidth * progress);
                    _activity.runOnUiThread(() -> {
                        ViewGroup.LayoutParams layoutParams = _progressView.getLayoutParams();
                        layoutParams.width = _progressWidth;
                        _progressView.setLayoutParams(layoutParams);
                    });
                }
            }
        };
    }
}
