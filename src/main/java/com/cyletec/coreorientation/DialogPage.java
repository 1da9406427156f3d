/*
 * Shows a yes/no prompt whose text is the string resource passed to the constructor. The host
 * context must implement OnFragmentCompleteListener, because onAttach casts it. Either button
 * reports that same resource ID together with R.integer.dialog_positive or
 * R.integer.dialog_negative.
 */
package com.cyletec.coreorientation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DialogPage extends Fragment {

    /**
     * Used both as the prompt's string resource and as the ID sent back to the listener, so
     * callers can tell which dialog answered.
     */
    private int _dialogReference;
    OnFragmentCompleteListener listener;

    public DialogPage(int dialog)
 {
        super();
        _dialogReference = dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting context does not implement
        // OnFragmentCompleteListener.
        this.listener = (OnFragmentCompleteListener)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_dialog_page, container, false);
        ((Button)result.findViewById(R.id.confirm_button)).setText(R.string.yes);
        result.findViewById(R.id.confirm_button).setOnClickListener(confirm_buttonClick);
        ((Button)result.findViewById(R.id.cancel_button)).setText(R.string.no);
        result.findViewById(R.id.cancel_button).setOnClickListener(cancel_buttonClick);
        ((TextView)result.findViewById(R.id.content_text)).setText(_dialogReference);
        return result;
    }

    View.OnClickListener confirm_buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the resource ID R.integer.dialog_positive, not the integer value stored under
            // it, so the listener must compare against that ID.
            listener.OnFragmentComplete(
                    _dialogReference,
                    R.integer.dialog_positive,
                    null
            );
        }
    };

    View.OnClickListener cancel_buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.OnFragmentComplete(
                    _dialogReference,
                    R.integer.dialog_negative,
                    null
            );
        }
    };

}
