/*
 * Settings page where the user picks tolerance and language, adjusts three trigger values in a
 * dialog, and uploads the stored exception log. Spinner choices are copied into the shared
 * AppSettings only on Save, while the trigger dialog writes QuietTime, QuietThreshold and
 * PullbackThreshold into it as soon as its OK is pressed, so Cancel does not undo them. Each
 * action ends by calling the host's OnFragmentComplete with this layout's id and an app_hide,
 * app_positive or app_negative code. The upload runs in UploadLogsTask off the UI thread: it reads
 * exceptions.txt with ReadErrorLog, posts it, and empties the file with EraseErrorLog only after a
 * 200 or 201 reply.
 */
package com.cyletec.coreorientation;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

public class SetupPage extends Fragment implements AdapterView.OnItemSelectedListener {
    OnFragmentCompleteListener listener;
    private AppSettings _settings;
    private Spinner _spinnerTolerance;
    private Spinner _spinnerLanguage;
    private Button _uploadButton;
    private Context _mainContext;

    public SetupPage(AppSettings settings){

        this._settings = settings;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentCompleteListener, otherwise this cast throws
        // ClassCastException on attach.
        this.listener = (OnFragmentCompleteListener) context;
        // Kept for the dialog builder, the background task and file access, which all run outside
        // onCreateView.
        _mainContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_page, container, false);
        v.findViewById(R.id.triggers_button).setOnClickListener(triggers_buttonClick);
        v.findViewById(R.id.save_button).setOnClickListener(save_buttonClick);
        v.findViewById(R.id.cancel_button).setOnClickListener(cancel_buttonClick);

        ArrayAdapter<CharSequence> tolerances = ArrayAdapter.createFromResource(getContext(), R.array.tolerances, R.layout.spinner_item);
        tolerances.setDropDownViewResource(R.layout.spinner_dropdown);
        _spinnerTolerance = v.findViewById(R.id.tolerance_spinner);
        _spinnerTolerance.setAdapter(tolerances);

        ArrayAdapter<CharSequence> languages = ArrayAdapter.createFromResource(getContext(), R.array.languages, R.layout.spinner_item);
        languages.setDropDownViewResource(R.layout.spinner_dropdown);
        _spinnerLanguage =  v.findViewById(R.id.language_spinner);
        _spinnerLanguage.setAdapter(languages);

        _spinnerTolerance.setOnItemSelectedListener(this);
        _spinnerLanguage.setOnItemSelectedListener(this);

        _uploadButton = v.findViewById(R.id.upload_button);
        _uploadButton.setOnClickListener(upload_buttonClick);

        String[] languageArray = getResources().getStringArray(R.array.languages);
        String[] toleranceArray = getResources().getStringArray(R.array.tolerances);
        // Stored values are found by text in the same string arrays that feed the adapters, so the
        // stored text must match an array entry exactly to be preselected.
        int lanPos = Arrays.asList(languageArray).indexOf(_settings.Language);
        int tolPos = Arrays.asList(toleranceArray).indexOf(_settings.Tolerance);
        _spinnerLanguage.setSelection(lanPos);
        _spinnerTolerance.setSelection(tolPos);

        return v;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // Any spinner change only reports app_hide to the host; the choice itself is stored when
        // Save is pressed.
        this.listener.OnFragmentComplete(R.layout.fragment_setup_page,R.integer.app_hide, null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private View.OnClickListener triggers_buttonClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Both thresholds are edited on a 1 to 10 scale in the dialog, while QuietTime is
            // shown in seconds as stored.
            final AlertDialog.Builder builder = new AlertDialog.Builder(_mainContext, R.style.AlertDialogTheme);
            View customLayout = getLayoutInflater().inflate(R.layout.dialog_triggers, null);

            final Slider sliderQuietTime = customLayout.findViewById(R.id.slider_quiet_time);
            final TextView textQuietTime = customLayout.findViewById(R.id.text_quiet_time);
            final Slider sliderQuietThreshold = customLayout.findViewById(R.id.slider_quiet_threshold);
            final TextView textQuietThreshold = customLayout.findViewById(R.id.text_quiet_threshold);
            final Slider sliderPullback = customLayout.findViewById(R.id.slider_pullback_threshold);
            final TextView textPullback = customLayout.findViewById(R.id.text_pullback_threshold);

            sliderQuietTime.setValue(_settings.QuietTime);
            // Stored thresholds become slider steps, for example QuietThreshold 1000 gives 1 +
            // round(9 / 1900 * 900) = 1 + 4 = 5.
            sliderQuietThreshold.setValue(Map(_settings.QuietThreshold, 100, 2000, 1, 10));
            sliderPullback.setValue(Map(_settings.PullbackThreshold, 1000, 60000, 1, 10));
            textQuietTime.setText(String.format("%ds", (int)sliderQuietTime.getValue()));
            textQuietThreshold.setText(String.format("%d", (int)sliderQuietThreshold.getValue()));
            textPullback.setText(String.format("%d", (int)sliderPullback.getValue()));

            // The labels follow the sliders live, with the same formats used for their starting
            // text.
            sliderQuietTime.addOnChangeListener((slider, progress, fromUser) -> textQuietTime.setText(String.format("%ds", (int)progress)));
            sliderQuietThreshold.addOnChangeListener((slider, progress, fromUser) -> textQuietThreshold.setText(String.format("%d", (int)progress)));
            sliderPullback.addOnChangeListener((slider, progress, fromUser) -> textPullback.setText(String.format("%d", (int)progress)));
            builder.setView(customLayout);
            // Converting back works only to step positions, so values do not round-trip: step 5
            // becomes 100 + round(1900 / 9 * 4) = 944, not the 1000 read in.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                _settings.QuietTime = (int)sliderQuietTime.getValue();
                _settings.QuietThreshold = Map((int)sliderQuietThreshold.getValue(), 1, 10, 100, 2000);
                _settings.PullbackThreshold = Map((int)sliderPullback.getValue(), 1, 10, 1000, 60000);
                SetupPage.this.listener.OnFragmentComplete(R.layout.fragment_setup_page,R.integer.app_hide, null);
            });

            // Leaves _settings as it was but still tells the host, as OK does.
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                SetupPage.this.listener.OnFragmentComplete(R.layout.fragment_setup_page,R.integer.app_hide, null);
            });

            builder.create().show();

        }

    };

    private View.OnClickListener upload_buttonClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The button stays disabled until onPostExecute re-enables it, so a second upload
            // cannot start while one is running.
            _uploadButton.setEnabled(false);
            _uploadButton.setText("...");
            new UploadLogsTask().execute();
        }
    };

    private View.OnClickListener save_buttonClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            _settings.Tolerance = (String)_spinnerTolerance.getSelectedItem();
            _settings.Language = (String)_spinnerLanguage.getSelectedItem();
            // MarkStyle is set to Low on every save, whatever was stored before.
            _settings.MarkStyle = "Low";

            SetupPage.this.listener.OnFragmentComplete(R.layout.fragment_setup_page,R.integer.app_positive, null);
        }

    };

    private View.OnClickListener cancel_buttonClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Spinner choices are dropped, but trigger values already accepted in the dialog stay
            // in _settings.
            SetupPage.this.listener.OnFragmentComplete(R.layout.fragment_setup_page,R.integer.app_negative, null);

        }
    };

    // Linearly rescales val from [inFloor, inCeiling] to [outFloor, outCeiling].
    private int Map(int val, int inFloor, int inCeiling, int outFloor, int outCeiling){

        // The scaled offset is rounded before outFloor is added; PullbackThreshold 30000 into 1 to
        // 10 gives 1 + round(9 / 59000 * 29000) = 1 + round(4.42) = 5. Inputs outside the input
        // range land outside the output range.
        return outFloor + (int)Math.round((outCeiling - (double)outFloor) / (inCeiling - (double)inFloor) * (val - (double)inFloor));

    }

    private class UploadLogsTask extends AsyncTask<Void, Void, Integer>{

        @Override
        protected Integer doInBackground(Void... voids) {

            String result = "";
            // The message is shown on the UI thread, in onPostExecute.
            int message;
            // The device's ANDROID_ID names the sender in the Authorization header; when it is
            // null the literal unknown is sent.
            String id = Settings.Secure.getString(_mainContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(id == null) id = "unknown";

            try{
                // The upload address comes from a system property, with a fixed default when the
                // property is unset.
                URL url = new URL(System.getProperty("coreorientation.log_url", "https://logs.example/default/log_upload"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Reads time out after 10 s and connecting after 15 s; either timeout throws and
                // ends in the catch as no_connection.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                urlConnection.setRequestProperty("Authorization", "Token ori-" + id);
                // LogId carries the current time as Date.toString text.
                urlConnection.setRequestProperty("LogId", Calendar.getInstance().getTime() + "");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
                // The whole log goes as one UTF-8 text body; with no log file ReadErrorLog returns
                // an empty string and an empty body is posted.
                wr.write(ReadErrorLog());
                wr.flush();
                wr.close();

                int responseCode = urlConnection.getResponseCode();

                // Only 200 and 201 count as delivered.
                if(responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK){
                    // The log is emptied before the response body is read, so a failure while
                    // reading leaves it erased yet reports no_connection.
                    EraseErrorLog();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                    message = R.string.report_uploaded;
                } else{
                    message = R.string.no_connection;
                }
                urlConnection.disconnect();

            }
            catch(Exception e){
                // Every exception, from a malformed address to a network failure, yields the same
                // message.
                message = R.string.no_connection;
            }

            // result is empty unless a success reply carried a body.
            Log.d("Resp", result);

            return message;
        }

        @Override
        protected void onPostExecute(Integer message) {

            // The button is restored whatever the outcome.
            _uploadButton.setText(R.string.send_report);
            _uploadButton.setEnabled(true);
            // Once the page is left, there is nowhere to show the message.
            if (isAdded()) {
                Snackbar.make(_uploadButton, message, Snackbar.LENGTH_SHORT)
                        .setTextColor(getResources().getColor(R.color.colorPrimary, null)).show();
            }
        }

    }

    private String ReadErrorLog(){

        StringBuilder stringBuilder = new StringBuilder();
        String line;

        try {

            // The file is read from app-private storage; if it is missing the exception is caught
            // and an empty string is returned.
            FileInputStream fis = _mainContext.openFileInput("exceptions.txt");
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(isr);

            while ((line = reader.readLine()) != null) {
                // Each line is ended with a newline, so CRLF endings become LF and a last line
                // without one gains one.
                stringBuilder.append(line).append('\n');
            }
            reader.close();

        } catch (IOException e){
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    private void EraseErrorLog(){

        // Opening with MODE_PRIVATE truncates exceptions.txt, so writing no bytes leaves it empty;
        // try-with-resources closes the stream.
        try (FileOutputStream fos = _mainContext.openFileOutput("exceptions.txt", Context.MODE_PRIVATE)) {
            fos.write("".getBytes());
            fos.flush();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

}
