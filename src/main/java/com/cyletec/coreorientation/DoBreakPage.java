/*
 * Shows one confirmation screen. Pressing confirm_break_button reports a positive result with no
 * data to the hosting activity, which must implement OnFragmentCompleteListener because onAttach
 * casts the context to it. The page holds no other state and starts nothing of its own.
 */
package com.cyletec.coreorientation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class DoBreakPage extends Fragment {
    OnFragmentCompleteListener listener;

    View.OnClickListener confirm_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            listener.OnFragmentComplete(R.layout.fragment_do_break_page, R.integer.app_positive, null);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement the listener.
        listener = (OnFragmentCompleteListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_do_break_page, container, false);

        Button confirm_button = v.findViewById(R.id.confirm_break_button);
        confirm_button.setOnClickListener(confirm_buttonClick);

        return v;
    }
}
