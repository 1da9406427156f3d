/*
 * Lists saved audit records and lets the user edit the token before leaving. The constructor turns
 * each stored JSON string back into an AuditRecord. onCreateView finds the views and shows either
 * the list or the no-reports text. onViewCreated then attaches an adapter, which needs the list
 * view found earlier. Both buttons copy the token field into the shared settings object before
 * reporting, sync with a positive result and finish with a negative one.
 */
package com.cyletec.coreorientation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AuditPage extends Fragment {
    OnFragmentCompleteListener listener;
    private Context _mainContext;
    private EditText _tokenInput;
    private ListView _recordList;
    private List<AuditRecord> _records = new ArrayList<>();
    private AppSettings _settings;

    /**
     * Set order is not defined, but the adapter sorts the records by arm time later. Malformed
     * JSON makes Gson throw here, during construction.
     */
    public AuditPage(Set<String> stringRecords, AppSettings settings) {
        _settings = settings;
        // Back to objects
        for(String savedRecord: stringRecords) {
            Gson gson = new Gson();
            // AuditRecord is not generic, so this type is the same as AuditRecord.class. A new
            // Gson and type are made for each string.
            Type storageType = new TypeToken<AuditRecord>() {}.getType();
            AuditRecord record = gson.fromJson(savedRecord, storageType);
            _records.add(record);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (OnFragmentCompleteListener) context;
        _mainContext = context;
    }

    View.OnClickListener finish_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The token is kept even when leaving without sync, so an edit reaches the settings
            // object on either button.
            _settings.Token = String.valueOf(_tokenInput.getText());
            listener.OnFragmentComplete(R.layout.fragment_audit_page, R.integer.app_negative, null);
        }
    };

    View.OnClickListener sync_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Return preparation
            _settings.Token = String.valueOf(_tokenInput.getText());

            listener.OnFragmentComplete(R.layout.fragment_audit_page, R.integer.app_positive, null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_audit_page, container, false);
        Button finish_button = view.findViewById(R.id.finish_button);
        Button sync_button = view.findViewById(R.id.sync_button);
        TextView noReportsText = view.findViewById(R.id.no_reports_textView);
        _tokenInput = view.findViewById(R.id.token_input);
        _recordList = view.findViewById(R.id.record_listView);

        finish_button.setOnClickListener(finish_buttonClick);
        sync_button.setOnClickListener(sync_buttonClick);

        // Pickup last saved settings
        _tokenInput.setText(_settings.Token);

        // Manage no record text
        if (!_records.isEmpty()) {
            _recordList.setVisibility(View.VISIBLE);
            noReportsText.setVisibility(View.GONE);
        } else {
            _recordList.setVisibility(View.GONE);
            noReportsText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter sorts _records in place, so this page's list is reordered by arm time too.
        AuditAdapter adapter = new AuditAdapter(_mainContext, _records);
        _recordList.setAdapter(adapter);
    }
}
