/*
 * Feeds ASCII notification values straight into Connection's GattCallback, with no Bluetooth
 * stack, and collects the ToolData it reports through ToolUpdatedListener. Separately, it has
 * Comms write commands to a Robolectric shadow gatt and compares the last bytes written with the
 * expected frame. The characteristic UUID picks the framing, bare for the MICROCHIP_RX side and
 * prefixed for the PROTEUS_RX side.
 */
package com.cyletec.coreorientation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The tool's line protocol as Connection parses it, and the command frames Comms writes. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final UUID MICROCHIP_RX = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID PROTEUS_RX = UUID.fromString("6e400003-c352-11e5-953d-0002a5d5c51b");

    private final List<ToolData> received = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so received and the connection's DataBuffer start
     * empty in each one.
     */
    private final Connection connection = new Connection(null);

    {
        connection.ToolUpdatedListener = received::add;
    }

    private void notify(UUID rx, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(rx,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value.getBytes(StandardCharsets.US_ASCII));
        // The gatt argument is null; only the characteristic's UUID and value are supplied.
        connection.GattCallback.onCharacteristicChanged(null, characteristic);
    }

    /**
     * Requires exactly one parsed item and removes it, so the next check starts from an empty
     * list.
     */
    private ToolData only(ToolData.Type type) {
        assertEquals(1, received.size());
        assertEquals(type, received.get(0).DataType);
        ToolData data = received.remove(0);
        return data;
    }

    @Test
    public void eachLineTypeIsParsed() {
        // A line that begins with the tool's name is expected to report a connection.
        notify(MICROCHIP_RX, "DVC1234 no command\n");
        only(ToolData.Type.Connected);
        notify(MICROCHIP_RX, "no\n");
        only(ToolData.Type.CommandInvalid);
        notify(MICROCHIP_RX, "ok\n");
        only(ToolData.Type.CommandConfirmation);
        // Values after ";" and after ":09" are read as hexadecimal: 1b is 27 and 1a is 26.
        notify(MICROCHIP_RX, ";1b\n");
        assertEquals(27, only(ToolData.Type.CommandEcho).Value);

        // The test expects 15708 and -10472 to read as roll 90.0 and dip -60.0, the components
        // 500, 500 and 707 as GTotal 999, and the last field as the temperature.
        notify(MICROCHIP_RX, ":01 5 15708 -10472 500 500 707 25\n");
        Orientation survey = (Orientation) only(ToolData.Type.MarkOrientation).Value;
        assertEquals(5, survey.Index);
        assertEquals(90.0, survey.Roll, 0.01);
        assertEquals(-60.0, survey.Dip, 0.01);
        assertEquals(999, survey.GTotal);
        assertEquals(25, survey.Temperature);

        notify(MICROCHIP_RX, ":02 -15708 10472\n");
        Orientation current = (Orientation) only(ToolData.Type.CurrentOrientation).Value;
        assertEquals(-90.0, current.Roll, 0.01);
        assertEquals(60.0, current.Dip, 0.01);
        notify(MICROCHIP_RX, ":03 600\n");
        assertEquals(600, only(ToolData.Type.SurveyQuantity).Value);
        notify(MICROCHIP_RX, ":04 3700\n");
        // 3700 is expected as half charge and 4300 as full charge.
        assertEquals(0.5, (double) only(ToolData.Type.Battery).Value, 1e-9);
        notify(MICROCHIP_RX, ":04 4300\n");
        assertEquals(1.0, (double) only(ToolData.Type.Battery).Value, 0);
        notify(MICROCHIP_RX, ":08 3 86\n");
        assertEquals(3, only(ToolData.Type.Version).Value);
        notify(MICROCHIP_RX, ":09 1a\n");
        assertEquals(26, only(ToolData.Type.AccelStatus).Value);
    }

    @Test
    public void lineSplitOverNotificationsIsParsedWhenComplete() {
        // Without a newline nothing is reported yet, and the text waits in DataBuffer.
        notify(MICROCHIP_RX, ":03 6");
        assertTrue(received.isEmpty());
        // Completing the line releases it, the next full line parses as well, and the trailing
        // ":0" stays buffered.
        notify(MICROCHIP_RX, "00\nok\n:0");
        assertEquals(600, received.get(0).Value);
        assertEquals(ToolData.Type.CommandConfirmation, received.get(1).DataType);
        assertEquals(":0", connection.DataBuffer);
    }

    @Test
    public void proteusNotificationsDropTheirFirstCharacter() {
        // The leading "1" is dropped before parsing, leaving ":04 3700".
        notify(PROTEUS_RX, "1:04 3700\n");
        assertEquals(0.5, (double) only(ToolData.Type.Battery).Value, 1e-9);
    }

    private static BluetoothGattCharacteristic tx(String uuid) {
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(tx);
        return tx;
    }

    private static BluetoothGatt gatt() {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        return gatt;
    }

    @Test
    public void microchipFramesAreTheBareCommands() {
        BluetoothGatt gatt = gatt();
        // Frames written through this TX characteristic carry no prefix and no padding.
        Comms comms = new Comms(gatt, tx("49535343-8841-43f4-a8d4-ecbe34729bb3"));
        comms.Arm();
        assertArrayEquals(new byte[] { 16 }, shadowOf(gatt).getLatestWrittenBytes());
        comms.GetSpecific(300);
        // 300 is expected as high byte 1 and low byte 43, i.e. 299, while GetSingle(300) sends 1,
        // 44, i.e. 300; GetSpecific(0) sends 0, 0.
        assertArrayEquals(new byte[] { 20, 1, 43, 3 }, shadowOf(gatt).getLatestWrittenBytes());
        comms.GetSpecific(0);
        assertArrayEquals(new byte[] { 20, 0, 0, 3 }, shadowOf(gatt).getLatestWrittenBytes());
        comms.GetSingle(300);
        assertArrayEquals(new byte[] { 20, 1, 44, 1 }, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void proteusFramesArePrefixedAndPaddedInTurn() {
        BluetoothGatt gatt = gatt();
        Comms comms = new Comms(gatt, tx("6e400002-c352-11e5-953d-0002a5d5c51b"));
        comms.Disarm();
        // Each frame starts with the ASCII '1'; across these five successive writes, the expected
        // trailing zeros run 0, 1, 2, 3 and then 0.
        assertArrayEquals(new byte[] { '1', 17 }, shadowOf(gatt).getLatestWrittenBytes());
        comms.GetCurrent();
        assertArrayEquals(new byte[] { '1', 19, 0 }, shadowOf(gatt).getLatestWrittenBytes());
        comms.GetCount();
        assertArrayEquals(new byte[] { '1', 21, 0, 0 }, shadowOf(gatt).getLatestWrittenBytes());
        comms.GetBattery();
        assertArrayEquals(new byte[] { '1', 22, 0, 0, 0 }, shadowOf(gatt).getLatestWrittenBytes());
        comms.GetVersion();
        assertArrayEquals(new byte[] { '1', 27 }, shadowOf(gatt).getLatestWrittenBytes());
    }
}
