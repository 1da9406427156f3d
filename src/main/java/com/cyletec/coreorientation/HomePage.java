/*
 * A main menu whose buttons each report their own R.integer action code to the host through
 * OnFragmentComplete, with no data; the host decides where to go next. newInstance stores in the
 * arguments bundle whether a new session starts. onCreate reads it back, and onCreateView uses it
 * to label the start button as start or resume. The host must implement
 * OnFragmentCompleteListener.
 */
package com.cyletec.coreorientation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class HomePage extends Fragment {
    OnFragmentCompleteListener listener;

    // false = resume session; default = true
    private boolean _newSession;

    // Pass in whether there's an existing session to continue (false) or a new one (true)
    private static final String NEW_SESSION = "newSession";

    /**
     * The empty public constructor lets the framework recreate the page; the session flag then
     * comes back from the arguments bundle.
     */
    public HomePage() {
    }

    /**
     * Storing the flag in the arguments Bundle lets it survive the framework recreating the page.
     */
    public static HomePage newInstance(boolean newSession) {
        HomePage fragment = new HomePage();
        Bundle args = new Bundle();
        args.putBoolean(NEW_SESSION, newSession);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        listener = (OnFragmentCompleteListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the page is built with the plain constructor, _newSession
        // keeps its default of false and the button reads resume. With arguments that lack the
        // key, getBoolean returns true.
        if (getArguments() != null)
            _newSession = getArguments().getBoolean(NEW_SESSION, true);
    }

    private View.OnClickListener start_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            listener.OnFragmentComplete(R.layout.fragment_home_page, R.integer.home_start, null);
        }
    };

    private View.OnClickListener test_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            listener.OnFragmentComplete(R.layout.fragment_home_page, R.integer.home_test, null);
        }
    };

    private View.OnClickListener setup_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            listener.OnFragmentComplete(R.layout.fragment_home_page, R.integer.home_setup, null);
        }
    };

    private View.OnClickListener exit_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            listener.OnFragmentComplete(R.layout.fragment_home_page, R.integer.app_exit, null);
        }
    };

    private View.OnClickListener sync_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            listener.OnFragmentComplete(R.layout.fragment_home_page, R.integer.home_sync, null);
        }
    };

    private View.OnClickListener audit_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            listener.OnFragmentComplete(R.layout.fragment_home_page, R.integer.home_audit, null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home_page, container, false);

        // start_button is looked up as a Button because its text is set; the other buttons only
        // need View for their click listeners.
        Button start_button = v.findViewById(R.id.start_button);
        start_button.setText(_newSession ? R.string.start : R.string.resume);
        start_button.setOnClickListener(start_buttonClick);

        View test_button = v.findViewById(R.id.test_button);
        test_button.setOnClickListener(test_buttonClick);

        View setup_button = v.findViewById(R.id.setup_button);
        setup_button.setOnClickListener(setup_buttonClick);

        View exit_button = v.findViewById(R.id.exit_button);
        exit_button.setOnClickListener(exit_buttonClick);

        View audit_button = v.findViewById(R.id.audit_button);
        audit_button.setOnClickListener(audit_buttonClick);

        return v;
    }
}
