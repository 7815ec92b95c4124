/*
 * STAND-IN for a TBOS Bluetooth LE battery controller, inside the Robolectric host: it is a
 * remote device of the (shadow) Bluetooth adapter, advertises to the app's LE scans and answers
 * on its GATT link (service F4780001-..., notify ...0002, write ...0003) the frames the app's
 * FrameManager builds, from its own state:
 *   frame = [code, length, (IT,) data..., checksum LSB, checksum MSB], reply code = code + 1,
 *   cascades of answers with IT decreasing to 0 (01 identification, 09 manual, 0D output names,
 *   11 programs, 13 status, 17 characteristics), refusal = [code + 1, 1, F0, error].
 * State: name, MAC, zones, version, serial, key, install mode (advertised name ends in "I",
 * else "N"), battery, RSSI, on / off days, running program / station / remaining seconds and
 * manual origin, 3 programs (days, period, 8 start times, 6 durations), station names, day off,
 * monthly water budgets, and one backup of the programs (saved, restored now or in n days).
 * Asked for its bootloader (1D), it restarts into it and advertises as DFU-TBOSBT.
 * A test sets `nackNext` to have the next command refused with that error code.
 * Use (test thread = main looper): new TbosPeripheral(mac, name, zones).attach(); then
 * advertise() while the app scans; the GATT link is driven by the app's BleManager.
 */
package com.zaltatro.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class TbosPeripheral {
    public static final UUID SERVICE = UUID.fromString("F4780001-F54B-4C45-B4BE-6DB9FFB0703F");
    public static final UUID NOTIFY = UUID.fromString("F4780002-F54B-4C45-B4BE-6DB9FFB0703F");
    public static final UUID WRITE = UUID.fromString("F4780003-F54B-4C45-B4BE-6DB9FFB0703F");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // manual origins reported in the status (low nibble): 1 test, 2 station, 3 program
    public static final int ORIGIN_NONE = 0, ORIGIN_TEST = 1, ORIGIN_STATION = 2, ORIGIN_PROGRAM = 3;

    // ---- state ----
    public final String mac;
    public String name;
    public final int zones;
    public int masterValves = 0;
    public int[] version = {5, 2, 39};
    public int serial = 0x1234;
    public int key = 4321;
    public boolean installMode = true;
    /** restarted into its bootloader, waiting for a firmware image */
    public boolean bootloader = false;
    public int battery = 78;          // raw value, as the controller measures it
    public int rssi = -62;            // dBm
    public boolean on = true;
    public int offDays = 0;           // when off: days left, 0 = until switched on
    public int runningProgram = 0;    // 1 = A
    public int runningStation = 0;    // 1..zones
    public int remainingSeconds = 0;
    public int manualOrigin = ORIGIN_NONE;
    public int backupDelay = 0;
    public int masterValveDelay = 2;
    public int dayOffDay = 0, dayOffMonth = 0;
    /** water budget of each month, in percent */
    public final int[] monthlyBudgets = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    /** the programs as last saved by the app (null: no backup yet) */
    public Program[] backup;
    public final String[] stationNames;
    public final Program[] programs = {new Program(), new Program(), new Program()};
    /** error code (non zero) the next command is refused with */
    public int nackNext = 0;
    /** every frame the app wrote, in order */
    public final List<byte[]> received = new ArrayList<byte[]>();
    /** clock last set by the app: year, month, day, hour, minute, second */
    public int[] clock;

    public static final class Program {
        public int interDelay = 0, seasonal = 100, frequency = 0, customDays = 0x7F, cyclic = 1, remaining = 0;
        public final int[] starts = {1440, 1440, 1440, 1440, 1440, 1440, 1440, 1440};
        public final int[] durations = new int[10];
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;

    public TbosPeripheral(String mac, String name, int zones) {
        this.mac = mac;
        this.name = name;
        this.zones = zones;
        stationNames = new String[zones];
        for (int i = 0; i < zones; i++) stationNames[i] = "";
    }

    /** makes the controller a remote device of the phone's adapter (switched on) */
    public TbosPeripheral attach() {
        BluetoothAdapter adapter = adapter();
        ((org.robolectric.shadows.ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(advertisedName());
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    public BluetoothDevice device() {
        return device;
    }

    public String advertisedName() {
        return bootloader ? "DFU-TBOSBT" : name + (installMode ? "I" : "N");
    }

    /** one advertising packet, received by every LE scan the app is running */
    public void advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) return;
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(advertisedName());
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<ScanCallback>(shadowScanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);                       // flags
        out.write(17);
        out.write(0x07);                                                  // complete 128-bit UUIDs
        byte[] uuid = new byte[16];
        long msb = SERVICE.getMostSignificantBits(), lsb = SERVICE.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            uuid[i] = (byte) (lsb >>> (8 * i));                         // little endian
            uuid[8 + i] = (byte) (msb >>> (8 * i));
        }
        out.write(uuid, 0, 16);
        byte[] nameBytes = advertisedName().getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);                                                  // complete local name
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    // ---------------------------------------------------------------------------------------
    // GATT link

    private void onNewGattConnection(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setRssi(rssi);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
                app.onReadRemoteRssi(g, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                app.onCharacteristicWrite(g, characteristic, status);
                if (!WRITE.equals(characteristic.getUuid())) return;
                for (final byte[] answer : answer(frame)) {
                    main.post(() -> app.onCharacteristicChanged(gatt, notify, answer));
                }
            }
        });
        // the controller accepts the link
        main.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    // ---------------------------------------------------------------------------------------
    // protocol

    /** the answers of the controller to one frame */
    public List<byte[]> answer(byte[] f) {
        received.add(f);
        List<byte[]> out = new ArrayList<byte[]>();
        int code = f[0] & 0xFF;
        int reply = code + 1;
        if (f.length < 4 || !Arrays.equals(withChecksum(Arrays.copyOf(f, f.length - 2)), f)) {
            out.add(nack(reply, 0x08));                                   // checksum error
            return out;
        }
        if (nackNext != 0) {
            out.add(nack(reply, nackNext));
            nackNext = 0;
            return out;
        }
        switch (code) {
            case 0x01: // identification: IT1 MAC, counts, version, serial; IT0 name
                byte[] id = new byte[15];
                id[0] = 1;
                String[] macParts = mac.split(":");
                for (int i = 0; i < 6; i++) id[1 + i] = (byte) Integer.parseInt(macParts[i], 16);
                id[7] = (byte) masterValves;
                id[8] = (byte) zones;
                id[10] = (byte) version[0];
                id[11] = (byte) version[1];
                id[12] = (byte) version[2];
                id[13] = (byte) serial;
                id[14] = (byte) (serial >> 8);
                out.add(frame(reply, id));
                out.add(frame(reply, concat(new byte[]{0}, text(name))));
                break;
            case 0x03: // set time: year-1900, month, day, hour, minute, second
                clock = new int[]{(f[3] & 0xFF) + 1900, f[4], f[5], f[6], f[7], f[8]};
                out.add(frame(reply, Arrays.copyOfRange(f, 2, 9)));
                break;
            case 0x07: // name
            case 0x1F: // name given at install
                name = new String(Arrays.copyOfRange(f, 2, 14), StandardCharsets.UTF_8).replace("\0", "");
                out.add(frame(reply));
                break;
            case 0x09: // manual command, answered by the status
                manual(Arrays.copyOfRange(f, 3, f.length - 2));
                out.addAll(status(reply));
                break;
            case 0x0B: // output name
                int output = f[3] & 0xFF;
                if (output < zones) stationNames[output] = new String(Arrays.copyOfRange(f, 4, 16), StandardCharsets.UTF_8).replace("\0", "");
                out.add(frame(reply, f[2]));
                break;
            case 0x0D: // output names, last one with IT 0
                for (int i = zones - 1; i >= 0; i--) out.add(frame(reply, concat(new byte[]{(byte) i, (byte) i}, text(stationNames[i]))));
                break;
            case 0x0F: // program part
                writeProgram(f);
                out.add(frame(reply, f[2]));
                break;
            case 0x11: // programs: 4 frames each, IT from 11 down to 0
                for (int p = 0; p < 3; p++) out.addAll(readProgram(reply, p, 11 - 4 * p));
                break;
            case 0x13: // status
                out.addAll(status(reply));
                break;
            case 0x15: // characteristics
                if (f[2] == 0) masterValveDelay = f[3] & 0xFF;
                for (int m = 0; f[2] == 0 && m < 7; m++) monthlyBudgets[m] = ((f[5 + m * 2] & 0xFF) << 8) | (f[6 + m * 2] & 0xFF);
                for (int m = 0; f[2] == 1 && m < 5; m++) monthlyBudgets[7 + m] = ((f[3 + m * 2] & 0xFF) << 8) | (f[4 + m * 2] & 0xFF);
                if (f[2] == 1) {
                    dayOffDay = f[16] & 0xFF;
                    dayOffMonth = f[17] & 0xFF;
                }
                out.add(frame(reply, f[2]));
                break;
            case 0x17: // characteristics: IT 3..0
                out.addAll(characteristics(reply));
                break;
            case 0x19: // install code: the key
                out.add(frame(reply, (byte) (key >> 16), (byte) (key >> 8), (byte) key));
                break;
            case 0x1B: // new key
            case 0x23: // end of install, with the key
                key = ((f[2] & 0xFF) << 16) | ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
                if (code == 0x23) installMode = false;
                out.add(frame(reply));
                break;
            case 0x1D: // bootloader
                bootloader = true;
                out.add(frame(reply));
                break;
            case 0x25: // save backup
                backup = copy(programs);
                out.add(frame(reply));
                break;
            case 0x27: // restore backup now (0), in n days, or cancel (255)
                backupDelay = (f[2] & 0xFF) == 255 ? 0 : (f[2] & 0xFF);
                if ((f[2] & 0xFF) == 0 && backup != null) System.arraycopy(copy(backup), 0, programs, 0, 3);
                out.add(frame(reply, (byte) backupDelay));
                break;
            case 0x29: // clear the programs
                for (int p = 0; p < 3; p++) programs[p] = new Program();
                out.add(frame(reply));
                break;
            default:
                out.add(nack(reply, 0x01));                               // command not supported
                break;
        }
        return out;
    }

    private void manual(byte[] d) {
        switch (d[0]) {
            case 0x00: // stop
                stop();
                break;
            case 0x01: // test all valves, seconds each
                runningProgram = 0;
                runningStation = 1;
                remainingSeconds = seconds(d, 1);
                manualOrigin = ORIGIN_TEST;
                break;
            case 0x02: // one valve for seconds
                runningProgram = 0;
                runningStation = d[1] & 0xFF;
                remainingSeconds = seconds(d, 2);
                manualOrigin = ORIGIN_STATION;
                break;
            case 0x03: // one program (1 = A)
                Program program = programs[(d[1] & 0xFF) - 1];
                runningProgram = d[1] & 0xFF;
                runningStation = 0;
                remainingSeconds = 0;
                for (int i = 0; i < zones && runningStation == 0; i++) {
                    if (program.durations[i] > 0) {
                        runningStation = i + 1;
                        remainingSeconds = program.durations[i];
                    }
                }
                manualOrigin = ORIGIN_PROGRAM;
                break;
            case 0x10: // off for days (0 = until switched on)
                stop();
                on = false;
                offDays = d[1] & 0xFF;
                break;
            case 0x11: // on
                on = true;
                offDays = 0;
                break;
            default:
                break;
        }
    }

    private void stop() {
        runningProgram = 0;
        runningStation = 0;
        remainingSeconds = 0;
        manualOrigin = ORIGIN_NONE;
    }

    private static int seconds(byte[] d, int at) {
        return ((d[at] & 0xFF) << 16) | ((d[at + 1] & 0xFF) << 8) | (d[at + 2] & 0xFF);
    }

    private List<byte[]> status(int reply) {
        List<byte[]> out = new ArrayList<byte[]>();
        // IT 2: state, off days, running program / station, battery, remaining of stations 1-2
        byte[] s2 = new byte[16];
        s2[0] = 2;
        s2[1] = (byte) ((on ? 0x40 : 0) | (manualOrigin & 0x0F));
        s2[2] = (byte) (on ? 0 : offDays);
        s2[6] = (byte) runningProgram;
        s2[7] = (byte) runningStation;
        s2[8] = (byte) battery;
        // IT 1: remaining of stations 3-7
        byte[] s1 = new byte[16];
        s1[0] = 1;
        if (runningStation >= 1 && runningStation <= 2) put3(s2, 10 + (runningStation - 1) * 3, remainingSeconds);
        if (runningStation >= 3 && runningStation <= 7) put3(s1, 1 + (runningStation - 3) * 3, remainingSeconds);
        out.add(frame(reply, s2));
        out.add(frame(reply, s1));
        // IT 0: alarms (none), backup delay
        out.add(frame(reply, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) backupDelay));
        return out;
    }

    private List<byte[]> characteristics(int reply) {
        List<byte[]> out = new ArrayList<byte[]>();
        byte[] c3 = new byte[17];
        c3[0] = 3;
        c3[1] = (byte) masterValveDelay;
        c3[2] = 1;
        for (int m = 0; m < 7; m++) put2(c3, 3 + m * 2, monthlyBudgets[m]);
        byte[] c2 = new byte[16];
        c2[0] = 2;
        for (int m = 0; m < 5; m++) put2(c2, 1 + m * 2, monthlyBudgets[7 + m]);
        c2[14] = (byte) dayOffDay;
        c2[15] = (byte) dayOffMonth;
        byte[] c1 = new byte[15];
        c1[0] = 1;
        c1[1] = 1;                                                          // rain sensor
        byte[] c0 = new byte[13];
        out.add(frame(reply, c3));
        out.add(frame(reply, c2));
        out.add(frame(reply, c1));
        out.add(frame(reply, c0));
        return out;
    }

    private List<byte[]> readProgram(int reply, int p, int firstIt) {
        Program program = programs[p];
        byte c = (byte) (p | 0x10);
        List<byte[]> out = new ArrayList<byte[]>();
        byte[] k0 = new byte[10];
        k0[0] = (byte) firstIt;
        k0[1] = c;
        put2(k0, 2, program.interDelay);
        put2(k0, 4, program.seasonal);
        k0[6] = (byte) program.frequency;
        k0[7] = (byte) program.customDays;
        k0[8] = (byte) program.cyclic;
        k0[9] = (byte) program.remaining;
        byte[] k1 = new byte[18];
        k1[0] = (byte) (firstIt - 1);
        k1[1] = c;
        for (int i = 0; i < 8; i++) put2(k1, 2 + i * 2, program.starts[i]);
        byte[] k2 = new byte[17];
        k2[0] = (byte) (firstIt - 2);
        k2[1] = c;
        for (int i = 0; i < 5; i++) put3(k2, 2 + i * 3, program.durations[i]);
        byte[] k3 = new byte[5];
        k3[0] = (byte) (firstIt - 3);
        k3[1] = c;
        put3(k3, 2, program.durations[5]);
        out.add(frame(reply, k0));
        out.add(frame(reply, k1));
        out.add(frame(reply, k2));
        out.add(frame(reply, k3));
        return out;
    }

    private static Program[] copy(Program[] from) {
        Program[] to = new Program[from.length];
        for (int p = 0; p < from.length; p++) {
            to[p] = new Program();
            to[p].interDelay = from[p].interDelay;
            to[p].seasonal = from[p].seasonal;
            to[p].frequency = from[p].frequency;
            to[p].customDays = from[p].customDays;
            to[p].cyclic = from[p].cyclic;
            to[p].remaining = from[p].remaining;
            System.arraycopy(from[p].starts, 0, to[p].starts, 0, 8);
            System.arraycopy(from[p].durations, 0, to[p].durations, 0, from[p].durations.length);
        }
        return to;
    }

    private void writeProgram(byte[] f) {
        int part = f[2];
        Program program = programs[(f[3] & 0x0F) % 3];
        switch (part) {
            case 0:
                program.interDelay = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
                program.seasonal = ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
                program.frequency = f[8] & 0xFF;
                program.customDays = f[9] & 0xFF;
                program.cyclic = f[10] & 0xFF;
                program.remaining = f[11] & 0xFF;
                break;
            case 1:
                for (int i = 0; i < 8; i++) program.starts[i] = ((f[4 + i * 2] & 0xFF) << 8) | (f[5 + i * 2] & 0xFF);
                break;
            case 2:
            case 3:
                for (int i = 0; i < 5; i++) program.durations[(part - 2) * 5 + i] = seconds(f, 4 + i * 3);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // frames

    private static byte[] nack(int reply, int error) {
        return frame(reply, (byte) 0xF0, (byte) error);
    }

    /** [code, length, body..., checksum]; length = body length, except for a refusal (1) */
    private static byte[] frame(int code, byte... body) {
        byte[] f = new byte[2 + body.length];
        f[0] = (byte) code;
        f[1] = (byte) ((body.length == 2 && body[0] == (byte) 0xF0) ? 1 : body.length);
        System.arraycopy(body, 0, f, 2, body.length);
        return withChecksum(f);
    }

    private static byte[] withChecksum(byte[] f) {
        byte[] out = Arrays.copyOf(f, f.length + 2);
        int sum = 0;
        for (byte b : f) sum += b & 0xFF;
        out[f.length] = (byte) (sum % 256);
        out[f.length + 1] = (byte) (sum / 256);
        return out;
    }

    private static byte[] text(String s) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), 12);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static void put2(byte[] d, int at, int v) {
        d[at] = (byte) (v >> 8);
        d[at + 1] = (byte) v;
    }

    private static void put3(byte[] d, int at, int v) {
        d[at] = (byte) (v >> 16);
        d[at + 1] = (byte) (v >> 8);
        d[at + 2] = (byte) v;
    }
}
