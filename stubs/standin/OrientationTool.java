package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the downhole orientation tool, a Bluetooth LE device, played on Robolectric's
 * Bluetooth shadows (the phone's radio). It advertises its name to the app's scans, takes the
 * connection, offers one of the two GATT layouts the app accepts, takes the command frames the app
 * writes to Tx and answers on Rx with text lines, all worked out from its own state: armed or not
 * and since when, the surveys it records once a second while armed, its current roll and dip,
 * battery and version. Its answers reach the app on the main looper, as Android delivers them.
 */
public class OrientationTool {
    public enum Layout { MICROCHIP, PROTEUS, NONE }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;

    public final String name;
    public final Layout layout;
    public int version = 3;
    public int batteryMillivolts = 3900;
    public int accelStatus = 2;
    /** Whether the tool answers commands at all; a silent tool still connects. */
    public boolean answering = true;
    /** How many times the phone has connected to it. */
    public int connections;

    private double roll;
    private double dip = -60;
    private boolean armed;
    private long nextSurveyTime;
    private final List<double[]> surveys = new ArrayList<>();

    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattCharacteristic tx;

    public OrientationTool(String name, Layout layout, String address) {
        this.name = name;
        this.layout = layout;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Arms the tool as if that had happened secondsAgo seconds ago, surveys recorded since. */
    public synchronized void armedSince(long secondsAgo) {
        arm(Instant.now().toEpochMilli() - secondsAgo * 1000);
    }

    /** Turns the tool to a new roll and dip; surveys from now on record them. */
    public synchronized void orient(double rollDegrees, double dipDegrees) {
        record();
        roll = rollDegrees;
        dip = dipDegrees;
    }

    public synchronized boolean isArmed() {
        return armed;
    }

    /** Sends one advertisement to every scan the phone is running. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, null, -60, System.nanoTime()));
        }
    }

    private void arm(long since) {
        armed = true;
        surveys.clear();
        nextSurveyTime = since;
        record();
    }

    /** Records the surveys due since the last one, one a second while armed. */
    private void record() {
        long now = Instant.now().toEpochMilli();
        while (armed && nextSurveyTime <= now) {
            surveys.add(new double[] { roll, dip });
            nextSurveyTime += 1000;
        }
    }

    private void connected(BluetoothGatt newGatt) {
        connections++;
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        if (layout != Layout.NONE) {
            boolean microchip = layout == Layout.MICROCHIP;
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(microchip
                    ? "49535343-fe7d-4ae5-8fa9-9fafd205e455" : "6e400001-c352-11e5-953d-0002a5d5c51b"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rx = new BluetoothGattCharacteristic(UUID.fromString(microchip
                    ? "49535343-1e4d-4bd9-ba61-23c647249616" : "6e400003-c352-11e5-953d-0002a5d5c51b"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            tx = new BluetoothGattCharacteristic(UUID.fromString(microchip
                    ? "49535343-8841-43f4-a8d4-ecbe34729bb3" : "6e400002-c352-11e5-953d-0002a5d5c51b"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(rx);
        } else {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        BluetoothGatt linked = gatt;
        radio.post(() -> app.onConnectionStateChange(linked, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** What the tool's radio sees of the app's GATT calls; everything else goes on to the app. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                send(name + " no command\n");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            if (answering) {
                send(answer(layout == Layout.PROTEUS ? Arrays.copyOfRange(frame, 1, frame.length) : frame));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }

    /** The tool's reply to one command: its echo, any payload lines, then ok (or no). */
    private synchronized String answer(byte[] command) {
        record();
        StringBuilder reply = new StringBuilder(String.format(";%02x\n", command[0]));
        switch (command[0]) {
            case 16:
                arm(Instant.now().toEpochMilli());
                break;
            case 17:
                armed = false;
                break;
            case 19:
                reply.append(String.format(Locale.UK, ":02 %d %d\n:09 %x\n", raw(roll), raw(dip), accelStatus));
                break;
            case 20:
                int start = ((command[1] & 0xff) << 8) | (command[2] & 0xff);
                if (start + command[3] > surveys.size()) {
                    return reply.append("no\n").toString();
                }
                for (int i = start; i < start + command[3]; i++) {
                    double[] survey = surveys.get(i);
                    double r = Math.toRadians(survey[0]);
                    double d = Math.toRadians(survey[1]);
                    reply.append(String.format(Locale.UK, ":01 %d %d %d %d %d %d 25\n", i, raw(survey[0]), raw(survey[1]),
                            Math.round(1000 * Math.cos(d) * Math.cos(r)), Math.round(1000 * Math.cos(d) * Math.sin(r)),
                            Math.round(1000 * Math.sin(d))));
                }
                break;
            case 21:
                reply.append(":03 ").append(surveys.size()).append('\n');
                break;
            case 22:
                reply.append(":04 ").append(batteryMillivolts).append('\n');
                break;
            case 27:
                reply.append(":08 ").append(version).append(' ').append((int) 'V').append('\n');
                break;
            default:
                return reply.append("no\n").toString();
        }
        return reply.append("ok\n").toString();
    }

    /** Degrees as the tool sends them: radians times 10000. */
    private static long raw(double degrees) {
        return Math.round(degrees / 57.296 * 10000);
    }

    /** Notifies the text on Rx in radio-sized pieces, each prefixed on the Proteus layout. */
    private void send(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        BluetoothGatt linked = gatt;
        for (int i = 0; i < bytes.length; i += CHUNK) {
            byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK));
            byte[] value = piece;
            if (layout == Layout.PROTEUS) {
                value = new byte[piece.length + 1];
                value[0] = '1';
                System.arraycopy(piece, 0, value, 1, piece.length);
            }
            byte[] notified = value;
            radio.post(() -> {
                rx.setValue(notified);
                app.onCharacteristicChanged(linked, rx);
            });
        }
    }
}
