/*
 * Turns one Bluetooth LE device's GATT events into ToolData updates for a single listener. After
 * the link comes up, service discovery starts one second later. Discovery then looks for one of
 * two supported UART-style services, takes its receive and transmit characteristics, and
 * subscribes to notifications on the receive one. Each notification is added to a text buffer and
 * split into newline-terminated lines. Each line is checked for status words and ":0n" record
 * markers and turned into typed updates. Dispose tears the link down once and clears the handles.
 */
package com.cyletec.coreorientation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Connection {

    public BluetoothDevice Device;
    public BluetoothGatt Gatt;
    /**
     * Characteristic whose notifications carry the device's text lines; null until discovery finds
     * a supported service, and cleared by Dispose.
     */
    public BluetoothGattCharacteristic Rx;
    /**
     * Taken from the same service as Rx; in this class it is only checked for presence and logged.
     */
    public BluetoothGattCharacteristic Tx;
    /**
     * Stamped with the current time on every notification, before any parsing, so it changes even
     * when a chunk holds no complete line.
     */
    public Instant LastDataReceived;
    /**
     * Set true by the first received line containing "no"; later "no" lines are reported as
     * invalid commands instead.
     */
    public boolean Connected = false;
    /**
     * Must be assigned before discovery or data arrive, because the callbacks call it without a
     * null check.
     */
    public OnToolDataUpdatedListener ToolUpdatedListener;
    public Connection(BluetoothDevice device) {
        Device = device;
    }

    /**
     * Holds the incomplete tail after the last newline until more data arrives; for example, after
     * "ab\ncd" it keeps "cd".
     */
    public String DataBuffer = "";
    //This is where data arrives from the device
    public BluetoothGattCallback GattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected state starts work; every other state change is just logged with
            // its status.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Log.d("GATT", "Connected to GATT server.");
                // Attempts to discover services after successful connection.

                Timer timer = new Timer("Discovering Services");

                TimerTask startServiceDiscovery = new TimerTask() {


                    @Override
                    public void run() {
                        Log.i("GATT", "Attempting to start service discovery:" +
                                gatt.discoverServices());
                        // One run only, so the timer's thread ends here.
                        timer.cancel();
                    }
                };
                // Runs discovery once, 1000 ms after the connected callback, on the timer's own
                // thread rather than inside the callback.
                timer.schedule(startServiceDiscovery, 1000);
            } else {
                Log.d("GATT", "Disconnected from GATT server, status = " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("GATT", "onServicesDiscovered successful");

                List<BluetoothGattService> foundServices = gatt.getServices();
                for (BluetoothGattService service : foundServices)
                {
                    UUID serviceUUID = service.getUuid();
                    // Services are checked in the order the stack lists them, and the first one
                    // matching either known layout supplies both characteristics, ending the loop.
                    if (serviceUUID.equals(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455")))
                    {
                        Rx = service.getCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"));

                        Tx = service.getCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"));
                        break;
                    }
                    else if (serviceUUID.equals(UUID.fromString("6e400001-c352-11e5-953d-0002a5d5c51b")))
                    {
                        Rx = service.getCharacteristic(UUID.fromString("6e400003-c352-11e5-953d-0002a5d5c51b"));

                        Tx = service.getCharacteristic(UUID.fromString("6e400002-c352-11e5-953d-0002a5d5c51b"));
                        break;
                    }
                }
                // This covers no matching service and also a matching service that lacks either
                // characteristic, since getCharacteristic then gives null.
                if (Rx == null || Tx == null) {
                    Log.d("GATT", "Compatible Gatt service not found");
                    ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.Failure, R.string.service_discovery_failure,null));
                    return;
                }
                Log.d("GATT", "setRxNotify 1");
                // These property checks only log what Rx and Tx support; setup below goes ahead
                // whichever properties are set.
                if ((Rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    Log.d("GATT", "Rx supports PROPERTY_INDICATE");
                } else if ((Rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    Log.d("GATT", "Rx supports PROPERTY_NOTIFY");
                } else {
                    Log.d("GATT", "Rx does NOT support PROPERTY_INDICATE or PROPERTY_NOTIFY");
                }
                if ((Tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    Log.d("GATT", "Tx supports PROPERTY_INDICATE");
                } else if ((Tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    Log.d("GATT", "Tx supports PROPERTY_NOTIFY");
                } else {
                    Log.d("GATT", "Tx does NOT support PROPERTY_INDICATE or PROPERTY_NOTIFY");
                }
                // Enabling notifications takes two steps: the local flag lets the stack deliver
                // them, and writing ENABLE_NOTIFICATION_VALUE to the standard client
                // characteristic configuration descriptor (0x2902) asks the peripheral to send
                // them.
                gatt.setCharacteristicNotification(Rx, true);
                BluetoothGattDescriptor descriptor = Rx.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                Log.d("GATT", "setRxNotify 2");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Log.d("GATT", "setRxNotify 3");
                gatt.writeDescriptor(descriptor);
                Log.d("GATT", "setPHY");
                // Asks for the LE Coded PHY in both directions with S=8 coding; the outcome only
                // reaches the logging onPhyUpdate override.
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_LE_CODED_MASK, BluetoothDevice.PHY_OPTION_S8);
                Log.d("GATT", "setupComplete");
            } else {
                Log.d("GATT", "onServicesDiscovered failed with status: " + status);

                ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.Failure, R.string.service_discovery_failure,null));
            }
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            // This override and the others down to onPhyUpdate only log and hand the event on to
            // the base class.
            Log.d("GATT", "onPhyRead");
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("GATT", "onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("GATT", "onDescriptorWrite");
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.d("GATT", "onReliableWriteCompleted");
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d("GATT", "onMtuChanged");
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            Log.d("GATT", "onServiceChanged");
            super.onServiceChanged(gatt);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d("GATT", "RSSI = " + rssi);
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d("Connection", "onCharacteristicRead");
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("GATT", "Characteristic written: " + status);
        }
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            Log.d("GATT", "PHY Updated");
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // The whole value is read as a string from offset 0, so each notification adds text,
            // not bytes, to the buffer.
            String strValue = characteristic.getStringValue(0);
            if (characteristic.getUuid().equals(UUID.fromString("6e400003-c352-11e5-953d-0002a5d5c51b")))
            {
                // For this receive characteristic the first character of every notification is
                // dropped before buffering.
                strValue = strValue.substring(1);
            }
            LastDataReceived = Instant.now();
            DataBuffer += strValue;
            List<String> lineList = new ArrayList<String>();
            // Every complete line is cut off here without its newline; a chunk like "x\n\ny"
            // yields "x" and "", leaving "y" buffered.
            while (DataBuffer.contains("\n")) {
                int index = DataBuffer.indexOf('\n');
                lineList.add(DataBuffer.substring(0, index));
                DataBuffer = DataBuffer.substring(index + 1);
            }
            for (String line : lineList) {
                Log.d("Data", line);
                // The checks below are separate ifs, so one line can raise several updates. Some
                // branches reassign line, and later checks then test the shortened text.
                if (line.contains("no")) {
                    if (!Connected)
                    {
                        Connected = true;
                        Log.i("BT", "Connected");
                        ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.Connected, null, line));
                    }
                    else {
                        ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.CommandInvalid, null, line));
                    }
                }
                if (line.contains("ok")) {
                    ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.CommandConfirmation, null, line));
                }

                // Whatever follows the first ';' is trimmed and parsed as hex, so "; 1F" gives 31.
                // Non-hex text throws out of the callback, and line keeps only that tail for the
                // remaining checks.
                if (line.contains(";")) {
                    line = line.substring(line.indexOf(";") + 1).trim();
                    int result = Integer.parseInt(line, 16);
                    ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.CommandEcho, result, line));
                }

                // Marker records are split on single spaces after trimming: field 1 is an index,
                // fields 2 and 3 are roll and dip, and fields 4 to 7 are optional.
                if (line.contains(":01")) {
                    line = line.trim();
                    String[] split = line.split(" ");
                    if (split.length >= 4)
                    {
                        int index = Integer.parseInt(split[1]);
                        // Raw angles are divided by 10000 and multiplied by 57.296 (about 180/π),
                        // turning ten-thousandths of a radian into degrees; 15708 gives about
                        // 90.0.
                        double roll = Double.parseDouble(split[2]) / 10000 * 57.296;
                        double dip = Double.parseDouble(split[3]) / 10000 * 57.296;
                        Orientation orientation = new Orientation();
                        orientation.Index = index;
                        orientation.Roll = roll;
                        orientation.Dip = dip;

                        // Only this optional block catches parse errors, so a bad extra field
                        // still sends the mark with roll and dip alone.
                        if (split.length >= 8) {
                            try {
                                int Gx = Integer.parseInt(split[4]);
                                int Gy = Integer.parseInt(split[5]);
                                int Gz = Integer.parseInt(split[6]);
                                int temperature = Integer.parseInt(split[7]);
                                // GTotal is the vector length truncated to an int; for example
                                // Gx=300, Gy=400, Gz=0 gives 500.
                                int GTotal = (int) Math.sqrt(Gx * Gx + Gy * Gy + Gz * Gz);
                                orientation.Gx = Gx;
                                orientation.Gy = Gy;
                                orientation.Gz = Gz;
                                orientation.Temperature = temperature;
                                orientation.GTotal = GTotal;

                                Log.d("Survey", String.format("Roll: %.1f, Dip: %.1f, GTotal: %d, Temperature %d", roll, dip, GTotal, temperature));
                            }
                            catch (Exception e){
                                Log.d("Survey", String.format("Roll: %.1f, Dip: %.1f", roll, dip));
                            }
                        } else {
                            Log.d("Survey", String.format("Roll: %.1f, Dip: %.1f", roll, dip));
                        }
                        ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.MarkOrientation, orientation, line));
                    }
                }
                if (line.contains(":02")) {
                    // The line is cut to start at ":02", so any prefix is ignored and split[1] and
                    // split[2] are roll and dip, scaled like the marker record.
                    line = line.substring(line.indexOf(":02"));
                    String[] split = line.split(" ");
                    if (split.length >= 3)
                    {
                        double roll = Double.parseDouble(split[1]) / 10000 * 57.296;
                        double dip = Double.parseDouble(split[2]) / 10000 * 57.296;
                        Orientation orientation = new Orientation();
                        orientation.Roll = roll;
                        orientation.Dip = dip;
                            ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.CurrentOrientation, orientation, line));
                    }
                }
                if (line.contains(":03")) {
                    line = line.substring(line.indexOf(":03")).trim();
                    String[] split = line.split(" ");
                    if (split.length >= 2) {
                        // The count field is parsed as decimal, unlike the ';' and ":09" values.
                        int quantity = Integer.parseInt(split[1]);

                        ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.SurveyQuantity, quantity, line));
                    }
                }
                if (line.contains(":04")) {
                    line = line.substring(line.indexOf(":04")).trim();
                    String[] split = line.split(" ");
                    if (split.length >= 2) {
                        int value = Integer.parseInt(split[1]);
                        //Millivolts to charge: 100% at 4.0v, 0% at 3.4v
                        double charge = (value/1000.0 - 3.4)/.6;
                        if (charge > 1) charge = 1;
                        if (charge < 0) charge = 0;

                        ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.Battery, charge, line));
                    }
                }
                if (line.contains(":08")) {
                    line = line.substring(line.indexOf(":08")).trim();
                    String[] split = line.split(" ");
                    if (split.length >= 3) {
                        int Index = Integer.parseInt(split[1]);
                        int C = Integer.parseInt(split[2]);
                        // Codes 33 to 126 are the printable ASCII characters apart from space;
                        // anything else becomes '?'.
                        if (C < 33 || C > 126)
                            C = '?'; //Not a displayable character
                        String MemoryStatus = String.format(Locale.UK, "%c - %d", C, Index);
                        // Only the numeric index goes into the Version update; the formatted
                        // character text is not passed on.
                        ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.Version, Index, line));
                    }
                }
                if (line.contains(":09")) {
                    line = line.substring(line.indexOf(":09")).trim();
                    String[] split = line.split(" ");
                    if (split.length >= 2) {
                        // The status field is hex, so ":09 1A" gives 26.
                        int status = Integer.parseInt(split[1], 16);
                        ToolUpdatedListener.OnDataUpdate(new ToolData(ToolData.Type.AccelStatus, status, line));
                    }
                }
            }
        }
    };
    
    private boolean _disposed = false;
    public void Dispose(){
        // The flag makes repeat calls do nothing, so disconnect and close run at most once per
        // instance.
        if (_disposed) return;
        _disposed = true;
        if(Gatt != null) {
            Gatt.disconnect();
            if(Gatt != null) Gatt.close();
            // With the handles cleared, this object cannot be used again; a new connection needs a
            // new Connection.
            Gatt = null;
            Tx = null;
            Rx = null;
        }
    }
}
