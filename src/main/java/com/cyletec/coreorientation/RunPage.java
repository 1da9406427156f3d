/*
 * Shows the run screen for a Project. The arm panel and the mark and align panels are filled from
 * ArmedTool and MarkedTool when the view is built. Each control only reports an action code to the
 * host through OnFragmentComplete, with the run page layout id as the source. The fragment never
 * changes the project itself. onAttach must run before any click, because it sets the listener.
 */
package com.cyletec.coreorientation;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.LocalDateTime;
import java.time.ZoneId;

public class RunPage extends Fragment {
    /**
     * Null until onAttach assigns it, so every click handler depends on the fragment being
     * attached.
     */
    OnFragmentCompleteListener listener;
    /**
     * Read only in onCreateView, so project changes show up only when the view is rebuilt.
     */
    private Project _project;

    /**
     * The project must be non-null, because onCreateView reads its fields without a check.
     */
    public RunPage(Project project) {
        _project = project;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement
        // OnFragmentCompleteListener.
        listener = (OnFragmentCompleteListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_run_page, container, false);

        v.findViewById(R.id.exit_button).setOnClickListener(exit_buttonClick);
        // The arm action is bound to the whole arm panel, not to a single button.
        v.findViewById(R.id.arm_panel).setOnClickListener(arm_buttonClick);
        v.findViewById(R.id.arm_delete_button).setOnClickListener(delete_armedClick);
        v.findViewById(R.id.mark_delete_button).setOnClickListener(delete_markedClick);

        Button markButton = v.findViewById(R.id.mark_button);
        markButton.setOnClickListener(mark_buttonClick);

        // Only the no-armed-tool case forces the arm panel visible; otherwise its layout
        // visibility is left as is, and the armed tool's details are filled in.
        if (_project.ArmedTool == null) {
            v.findViewById(R.id.arm_panel).setVisibility(View.VISIBLE);
        } else {
            TextView armed_description = v.findViewById(R.id.armed_description);
            armed_description.setText(getString(R.string.ready_to_mark));

            TextView armed_title = v.findViewById(R.id.armed_title_text);
            armed_title.setText(getString(R.string.tool) + " " + _project.ArmedTool.ToolNumber);

            TextView armed_tool = v.findViewById(R.id.armed_tool_text);
            armed_tool.setText(_project.ArmedTool.DeviceName);

            // ArmTime must be non-null; it is shifted into the device's default time zone before
            // display.
            LocalDateTime armedTime = LocalDateTime.ofInstant(_project.ArmedTool.ArmTime.toInstant(), ZoneId.systemDefault());
            TextView armed_time = v.findViewById(R.id.arm_time_text);
            // Hours are unpadded and minutes are zero-padded, so a tool armed at 9:05 local time
            // shows the armed label, a newline, then 9:05.
            armed_time.setText(String.format("%s\n%d:%02d", getString(R.string.armed), armedTime.getHour(), armedTime.getMinute()));

            // The comparisons are strict: above 0.5 stays full, above 0.25 gives mid, and above
            // 0.1 gives low. A level of exactly 0.5 therefore shows mid, and 0.1 shows empty.
            int drawable = R.drawable.battery_full;
            if (_project.ArmedTool.BatteryLevel > 0.5) {
            } else if (_project.ArmedTool.BatteryLevel > 0.25) {
                drawable = R.drawable.battery_mid;
            } else if (_project.ArmedTool.BatteryLevel > 0.1) {
                drawable = R.drawable.battery_low;
                // The low and empty levels also raise a warning dialog each time the view is
                // created.
                new AlertDialog.Builder(getContext()).setMessage(R.string.battery_low_warning).create().show();
            } else {
                drawable = R.drawable.battery_empty;
                new AlertDialog.Builder(getContext()).setMessage(R.string.battery_empty_warning).create().show();
            }

            ImageView armed_battery_level = v.findViewById(R.id.arm_battery_image);
            armed_battery_level.setImageResource(drawable);
        }

        // INVISIBLE hides the align panel but keeps its space, and align_button gets no listener
        // in this case.
        if (_project.MarkedTool == null) {
            v.findViewById(R.id.align_panel).setVisibility(View.INVISIBLE);
        } else {
            TextView mark_description = v.findViewById(R.id.marked_description);
            mark_description.setText(getString(R.string.core_marked));

            TextView mark_title = v.findViewById(R.id.marked_title_text);
            mark_title.setText(getString(R.string.tool) + " " + _project.MarkedTool.ToolNumber);

            TextView mark_tool = v.findViewById(R.id.marked_tool_text);
            mark_tool.setText(_project.MarkedTool.DeviceName);

            LocalDateTime markTime = LocalDateTime.ofInstant(_project.MarkedTool.MarkTime.toInstant(), ZoneId.systemDefault());
            TextView mark_time = v.findViewById(R.id.mark_time_text);
            mark_time.setText(String.format("%s\n%d:%02d", getString(R.string.marked), markTime.getHour(), markTime.getMinute()));

            // Once a core is marked, marking again is blocked, and aligning becomes available.
            markButton.setEnabled(false);
            v.findViewById(R.id.align_button).setOnClickListener(align_buttonClick);

            // Uses the same thresholds as the armed tool, but shows no warning dialogs.
            int drawable = R.drawable.battery_full;
            if (_project.MarkedTool.BatteryLevel > 0.5) {
            } else if (_project.MarkedTool.BatteryLevel > 0.25) {
                drawable = R.drawable.battery_mid;
            } else if (_project.MarkedTool.BatteryLevel > 0.1) {
                drawable = R.drawable.battery_low;
            } else {
                drawable = R.drawable.battery_empty;
            }

            ImageView mark_battery_level = v.findViewById(R.id.mark_battery_image);
            mark_battery_level.setImageResource(drawable);
        }

        return v;
    }

    /**
     * The delete actions pass string resource ids as action codes, while the other buttons pass
     * integer ids, so the host must tell them apart by value.
     */
    View.OnClickListener delete_armedClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.OnFragmentComplete(R.layout.fragment_run_page, R.string.project_delete_armed, null);
        }
    };

    View.OnClickListener delete_markedClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.OnFragmentComplete(R.layout.fragment_run_page, R.string.project_delete_marked, null);
        }
    };
    View.OnClickListener exit_buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Exit is reported as the generic negative action, not as a run-specific code.
            listener.OnFragmentComplete(R.layout.fragment_run_page, R.integer.app_negative, null);
        }
    };
    View.OnClickListener arm_buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.OnFragmentComplete(R.layout.fragment_run_page, R.integer.run_arm, null);
        }
    };
    View.OnClickListener mark_buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.OnFragmentComplete(R.layout.fragment_run_page, R.integer.run_mark, null);
        }
    };
    View.OnClickListener align_buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This is reachable only when a marked tool exists, because only that branch attaches
            // this listener.
            listener.OnFragmentComplete(R.layout.fragment_run_page, R.integer.run_align, null);
        }
    };
}
