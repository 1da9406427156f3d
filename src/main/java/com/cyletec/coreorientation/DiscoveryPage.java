/*
 * Finds nearby Bluetooth LE devices by name and hands the chosen one to the hosting activity
 * through OnFragmentComplete. Opening the view starts a background task that waits for Bluetooth
 * and then begins scan cycles on the main-thread handler. Each cycle scans for SCAN_PERIOD and,
 * while the page is in view, restarts 1 s later. Every result is matched against _deviceRegex. In
 * search mode the first match ends the page at once; in discovery mode matches become buttons the
 * user taps. _fragmentInView and SearchComplete are the shared flags that stop the loop and drop
 * late results.
 */
package com.cyletec.coreorientation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class DiscoveryPage extends Fragment {
    public static final String TAG="Discovery - Scanner";
    /**
     * Caps how many distinct names are offered as buttons; a third new name is dropped.
     */
    private static final int MAX_DEVICES = 2;

    /**
     * Set when the view is created and cleared on each exit path. The scan loop only restarts
     * while it is true, and exitWithMessage only reports while it is true, so a second
     * exitWithMessage call does nothing.
     */
    private boolean _fragmentInView = false;

    final BluetoothAdapter mBluetoothAdapter;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True from the start of a cycle until its end handler runs; Search uses it to refuse a
     * second, overlapping cycle.
     */
    private boolean scanning;
    /**
     * Once a choice sets this, nothing here clears it, and handleScanResult then rejects every
     * further result.
     */
    private boolean SearchComplete = false;
    /**
     * Chooses what onScanResult does with a match: true ends the page on the first match, false
     * lists matches as buttons.
     */
    private boolean _searchSpecific;
    private BluetoothLeScanner bluetoothLeScanner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback mLeScanCallback;

    private LinearLayout _deviceList;
    // 4 sec.
    private static final long SCAN_PERIOD = 4000;
    // Connection behavior
    private String _deviceRegex = "";
    /**
     * Names already shown as buttons, used for the duplicate check and the MAX_DEVICES cap.
     */
    private final ArrayList<String> _devices = new ArrayList<>();

    /**
     * Low-power mode is used with no scan filters, so every advertisement arrives and filtering is
     * done by name in handleScanResult.
     */
    private final ScanSettings _scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .build();

    Context _mainContext;
    OnFragmentCompleteListener listener;

    /**
     * Discovery mode accepts names of DVC plus four digits, or exactly five digits, and excludes
     * any name that starts with a registered name through the negative lookahead. With registered
     * devices [DVC0001] the pattern is ^(?!DVC0001)(DVC\d{4}$|^\d{5})$, so DVC0002 and 12345 match
     * but DVC0001 does not. The names are joined unescaped with |, so each one is read as a regex
     * alternative.
     */
    public DiscoveryPage(BluetoothAdapter bluetoothAdapter, List<String> registeredDevices) {
        mBluetoothAdapter = bluetoothAdapter;
        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        Log.d(TAG, "Initialising discovery mode");
        _searchSpecific = false;
        if(!registeredDevices.isEmpty())
        {
            _deviceRegex = "^(?!" + String.join("|", registeredDevices) +
                    ")(DVC\\d{4}$|^\\d{5})$";
        }
        else
            _deviceRegex = "^(DVC\\d{4}$|^\\d{5})$";
    }

    /**
     * Search mode uses the given id itself as the pattern, and Pattern.matches needs the whole
     * advertised name to match it.
     */
    public DiscoveryPage(BluetoothAdapter bluetoothAdapter, String deviceId){
        mBluetoothAdapter = bluetoothAdapter;
        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        Log.d(TAG, "Initialising search mode");
        _searchSpecific = true;
        _deviceRegex = deviceId;
    }

    /**
     * Runs on the single-thread executor so the wait does not block the main thread. It polls
     * CheckBluetooth up to 50 times, 100 ms apart (about 5 s), and starts the first scan cycle on
     * the first success. If every poll fails, it leaves the page with failed_to_discover.
     */
    private final Runnable ConnectionProcess = () ->
    {
        // The host activity must be a Main, or this cast throws ClassCastException.
        Main main = (Main) _mainContext;

        for (int i = 0; i < 50; i++) {
            if(main.CheckBluetooth()) {
                Log.d(TAG, "Search Regex: " + _deviceRegex);
                Search();
                return;
            }
            try {
                // An interrupt is only logged; polling goes on with the next attempt.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        exitWithMessage(R.string.failed_to_discover);
    };

    /**
     * Starts one scan cycle and posts its end SCAN_PERIOD later on the main thread. While the page
     * is in view, the end handler starts the next cycle 1 s later, so discovery runs as repeated
     * 4 s scans.
     */
    private void Search() {
        // The flag is checked first so that a restart posted while a cycle is still running only
        // logs, instead of stacking a second end handler.
        if (!scanning) {
            // Executed with a delay for check
            // between started and stopped scan.
            handler.postDelayed(() -> {
                // This end-of-cycle handler runs on the main looper SCAN_PERIOD after the cycle
                // began.
                Log.d(TAG, "Scan mode: " + mBluetoothAdapter.getScanMode()
                    + " State: " + mBluetoothAdapter.getState()
                    + " IsDiscovering: " + mBluetoothAdapter.isDiscovering()
                    + " Is Enabled: " + mBluetoothAdapter.isEnabled());

                Main main = (Main) _mainContext;

                if(!main.CheckBluetooth())
                    Log.d(TAG, "Bluetooth has been disabled, no need to stop scan");
                else if (mLeScanCallback == null) {
                    Log.d(TAG, "mLeScanCallback is null so cannot stopScan");
                    // A missing callback or scanner is only rebuilt here, not used. stopScan is
                    // skipped for this cycle, and the next cycle uses the rebuilt object.
                    initialiseScanCallback();
                } else if (bluetoothLeScanner == null) {
                    Log.d(TAG, "bluetoothLeScanner is null so cannot stopScan");
                    bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                } else {
                    Log.d(TAG, "Stopping scanner");
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }


                // Cleared in every branch, so the next Search call can start a cycle even when
                // stopping was skipped.
                scanning = false;
                // The gap makes each cycle 4 s of scanning and then 1 s idle. The check is
                // repeated inside because the page can be left during that second.
                if(_fragmentInView) {
                    // Posted, so the main thread is not held up in between.
                    handler.postDelayed(() -> {
                        if (_fragmentInView) Search();
                    }, 1000);
                }

            }, SCAN_PERIOD);
            scanning = true;
            // When the callback or scanner has to be rebuilt, this cycle runs without scanning.
            // Its end handler still fires, and the next cycle starts the scan.
            if (mLeScanCallback == null) {
                Log.d(TAG, "mLeScanCallback is null so cannot startScan");
                initialiseScanCallback();
            } else if (bluetoothLeScanner == null) {
                Log.d(TAG, "bluetoothLeScanner is null so cannot startScan");
                bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            } else {
                Log.d(TAG, "Starting scanner");

                // Bluetooth can be switched off between the background check and now, so it is
                // checked again before startScan.
                Main main = (Main) _mainContext;
                if(!main.CheckBluetooth())
                    Log.d(TAG, "Bluetooth has been disabled, can not start scan");
                else
                    bluetoothLeScanner.startScan(null, _scanSettings, mLeScanCallback);
            }
        }
        else {
            Log.d(TAG, "Already scanning");
        }
    }

    /**
     * Stops the current scan on the cancel path. The pending end handler still runs afterwards,
     * but it finds _fragmentInView cleared by the caller and so schedules no further cycle.
     */
    private void CancelSearch(){
        scanning = false;
        Main main = (Main) _mainContext;
        if(!main.CheckBluetooth())
            Log.d(TAG, "Bluetooth has been disabled, no need to stop scan");
        else if(bluetoothLeScanner != null && mLeScanCallback != null)
            bluetoothLeScanner.stopScan(mLeScanCallback);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnFragmentCompleteListener and also be a Main; both the positive
        // and the negative results go through this listener.
        listener = (OnFragmentCompleteListener) context;
        _mainContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Left other than by cancel or a choice, as by back, the scan loop ends too.
        _fragmentInView = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new tasks; a ConnectionProcess that is still polling runs
        // on until it ends.
        executor.shutdown();
    }

    View.OnClickListener cancel_buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            CancelSearch();
            _fragmentInView = false;
            // Reports a negative result with no data.
            listener.OnFragmentComplete(R.layout.fragment_discovery_page, R.integer.app_negative, null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_discovery_page, container, false);

        View cancel_button = v.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(cancel_buttonClick);

        // Get the layout
        _deviceList = v.findViewById(R.id.list_visible_tools);

        // Set before the background task starts, because a failed Bluetooth wait only reports
        // while this is true.
        _fragmentInView = true;
        // Discovery is done over repeated 4 second scans
        initialiseScanCallback();
        // The callback is created just before this, so Search has one on its first cycle.
        executor.execute(ConnectionProcess);

        return v;
    }

    /**
     * Clears the flag before notifying. That ends the page once and also stops the scan loop from
     * restarting. The message resource id is passed as the data.
     */
    public void exitWithMessage(int message){
        if(_fragmentInView)
        {
            _fragmentInView = false;
            listener.OnFragmentComplete(R.layout.fragment_discovery_page, R.integer.app_negative, message);
        }
    }

    /**
     * Returns true only for a result with a non-blank name that matches _deviceRegex in full,
     * while no choice has been made yet; sb is used only in the log line.
     */
    private boolean handleScanResult(ScanResult result, StringBuilder sb) {
        BluetoothDevice bluetoothDevice = result.getDevice();
        String deviceName = bluetoothDevice.getName();
        Log.d(TAG, "Name: " + deviceName + " Address: " + bluetoothDevice.getAddress() + " RSSI: " + result.getRssi() + "dBm Bytes: " +sb);

        // Ignore devices with no Bluetooth connection
        if(bluetoothDevice == null){
            Log.d(TAG, "No Bluetooth device found in scan result");
            return false;
        }
        // Ignore nameless devices
        else if(SearchComplete || deviceName == null || deviceName.isEmpty() || deviceName.trim().isEmpty()){
            Log.d(TAG, "Device with no name, discarding");
            return false;
        }
        else {
            boolean match = Pattern.matches(_deviceRegex, deviceName);

            if(match)
                Log.d(TAG, "Device found with matching serial number" + deviceName);
            else
                Log.d(TAG, "Device serial number does not match" + deviceName);

            return match;
        }
    }

    /**
     * Builds a log string of the raw scan record, with each byte written as a signed decimal
     * padded to two places: byte 5 gives 05 and -3 gives -3. A result with no record gives an
     * empty builder.
     */
    private StringBuilder scanRecordToString(ScanResult result) {
        StringBuilder stringBuilder = new StringBuilder();
        // Scan results may carry no scan record
        if(result.getScanRecord() == null)
            return stringBuilder;
        byte[] bytes = result.getScanRecord().getBytes();
        for(byte b: bytes)
            stringBuilder.append(String.format(" %02d", b));
        return stringBuilder;
    }

    private void initialiseScanCallback(){
        // Each call replaces the callback object, and stopScan only stops a scan when it is given
        // the same object that startScan used.
        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                Log.d(TAG, "Scan failed, error code: " + errorCode);
                super.onScanFailed(errorCode);
                // On failure the scanner is told to stop this callback; the end-of-cycle handler
                // still runs, and the next cycle tries again.
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch deliveries are only passed to the base class; matching is done in
                // onScanResult.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                StringBuilder sb = scanRecordToString(result);
                boolean match = handleScanResult(result, sb);

                BluetoothDevice bluetoothDevice = result.getDevice();
                String deviceName = bluetoothDevice.getName();

                if(match){
                    Log.d(TAG, String.format("Device (%s) matches regex (%s)", deviceName, _deviceRegex));

                    // If searching for a specific device
                    if(_searchSpecific){
                        // SearchComplete makes handleScanResult reject results that are still
                        // delivered, and clearing _fragmentInView stops further cycles.
                        SearchComplete = true;
                        _fragmentInView = false;
                        Log.d(TAG, String.format("Specific device (%s) found, proceeding to connection", deviceName));
                        listener.OnFragmentComplete(R.layout.fragment_discovery_page, R.integer.app_positive, bluetoothDevice);
                    }
                    else {
                        addToDeviceList(deviceName, bluetoothDevice);
                    }
                    // Any match stops scanning for the rest of this cycle. In discovery mode the
                    // next cycle starts after the end handler and its 1 s delay, so more devices
                    // can still be listed.
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
                else {
                    Log.d(TAG, String.format("Device (%s) does not match regex (%s), discarding", deviceName, _deviceRegex));
                }
            }
        };
    }

    /**
     * Adds a button only for a name not yet listed, and only while fewer than MAX_DEVICES are
     * listed. The check is by name, so the same name seen from another address is not added.
     */
    private void addToDeviceList(String deviceName, BluetoothDevice bluetoothDevice) {
        if(_devices.size() >= MAX_DEVICES) {
            Log.d(TAG, "Max number of match devices have discovered and reached.");
            return;
        }
        else if(!_devices.contains(deviceName)) {
            _devices.add(deviceName);
            Button newButton = createButtonForMatchDevice(deviceName);
            LinearLayout.LayoutParams params = createLayoutParamsForButton();
            // Tapping the button ends the page with the BluetoothDevice taken from the result that
            // first showed that name.
            newButton.setOnClickListener(v -> {
                SearchComplete = true;
                _fragmentInView = false;
                Log.d(TAG, String.format("Device (%s) chosen, proceeding to connection", deviceName));
                listener.OnFragmentComplete(R.layout.fragment_discovery_page, R.integer.app_positive, bluetoothDevice);
            });
            // Inserted at index 0, so the newest match appears at the top of the list.
            _deviceList.addView(newButton, 0, params);
        }
    }

    private Button createButtonForMatchDevice(String deviceName){
        Button newButton = new Button(_mainContext);
        newButton.setText(deviceName);
        newButton.setTextSize(TypedValue.COMPLEX_UNIT_PT, 14);
        newButton.setTextColor(_mainContext.getResources().getColor(R.color.colorWhite, _mainContext.getTheme()));
        newButton.setBackground(_mainContext.getResources().getDrawable(R.drawable.rect_button, _mainContext.getTheme()));
        return newButton;
    }

    private LinearLayout.LayoutParams createLayoutParamsForButton(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels: 30 left and right, 20 at the top and none below.
        params.setMargins(30, 20, 30, 0);
        return params;
    }


}
