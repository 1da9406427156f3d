/*
 * Sends command codes to the tool over one GATT characteristic. Each command builds a small
 * payload, passes it through ProteusFormat, sets it as the characteristic's value and calls
 * writeCharacteristic. For one specific characteristic UUID, the payload gains a leading '1' and
 * trailing zero bytes. The number of those bytes is held in _padding and advances with every write
 * made by the same instance.
 */
package com.cyletec.coreorientation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

public class Comms {
    private BluetoothGatt _gatt;

    BluetoothGattCharacteristic _tx;
    private int _padding = 0;

    public Comms(BluetoothGatt gatt, BluetoothGattCharacteristic tx) {
        _gatt = gatt;
        _tx = tx;
    }

    // Cycles the number of extra trailing bytes through 0..3
    public void AddPadding() {
        _padding++;
        if (_padding > 3) _padding = 0;

    }
    // Format for Proteus radios
    private byte[] ProteusFormat(byte[] payload) {
        byte[] paddedPayload;
        if (_tx.getUuid().equals(UUID.fromString("6e400002-c352-11e5-953d-0002a5d5c51b"))) {
            // The array is zero-filled. With a one-byte payload and _padding at 2, the array is
            // '1', the payload and two zeros, and the next write uses 3, then 0.
            paddedPayload = new byte[payload.length + 1 + _padding];
            paddedPayload[0] = '1';
            for (int i = 0; i < payload.length; i++) paddedPayload[i + 1] = payload[i];
            AddPadding();
        } else
            paddedPayload = payload;
        return paddedPayload;
    }

    public void Arm() {
        Log.d("Writing", "Arm");
        byte[] value = new byte[] { 16 };
        byte[] toSend = ProteusFormat(value);
        _tx.setValue(toSend);
        _gatt.writeCharacteristic(_tx);
    }

    public void Disarm() {
        Log.d("Writing", "Disarm");
        byte[] value = new byte[] { 17 };
        value = ProteusFormat(value);
        _tx.setValue(value);
        _gatt.writeCharacteristic(_tx);
    }

    public void GetCurrent() {
        Log.d("Writing", "GetCurrent");
        byte[] value = new byte[] { 19 };
        value = ProteusFormat(value);
        _tx.setValue(value);
        _gatt.writeCharacteristic(_tx);
    }

    public void GetSpecific(int index) {
        Log.d("Writing", "GetSpecific");
        // Indexes 0 and 1 both become 0 here. The result is split big-endian into two bytes, so
        // 300 becomes 299 and is sent as 1 and 43; bits above 16 are dropped.
        if (index > 0) index -= 1;
        byte[] value = new byte[] { 20, (byte)(index >> 8), (byte)index, 3 };
        value = ProteusFormat(value);
        _tx.setValue(value);
        _gatt.writeCharacteristic(_tx);
    }

    public void GetSingle(int index) {
        Log.d("Writing", "GetSpecific");
        // Unlike GetSpecific, the index is sent without decrement and the last byte is 1 instead
        // of 3.
        byte[] value = new byte[] { 20, (byte)(index >> 8), (byte)index, 1 };
        value = ProteusFormat(value);
        _tx.setValue(value);
        _gatt.writeCharacteristic(_tx);
    }

    public void GetCount() {
        Log.d("Writing", "GetCount");
        byte[] value = new byte[] { 21 };
        value = ProteusFormat(value);
        _tx.setValue(value);
        _gatt.writeCharacteristic(_tx);
    }

    public void GetBattery() {
        Log.d("Writing", "GetBattery");
        byte[] value = new byte[] { 22 };
        value = ProteusFormat(value);
        _tx.setValue(value);
        _gatt.writeCharacteristic(_tx);
    }

    public void GetVersion() {
        Log.d("Writing", "GetVersion");
        byte[] value = new byte[] { 27 };
        value = ProteusFormat(value);
        _tx.setValue(value);
        _gatt.writeCharacteristic(_tx);
    }
}
