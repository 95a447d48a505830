package com.zenlevex.bluetooth.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenlevex.bluetooth.key.FTBleKeyUUIDs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the hardware key (a device, which is not rebuilt). The SDK reaches it only through
 * Robolectric's Bluetooth shadows, as it reaches a real key through Android's stack: it advertises
 * (an LE scan result with its name, the key service UUID and manufacturer data under 0x096E, or
 * ACTION_FOUND during classic discovery), accepts a GATT link offering the key service with its
 * write and notify characteristics and the 0x2902 descriptor, or an RFCOMM link, pairs through
 * bond-state broadcasts, and can drop the link.
 *
 * <p>Commands are APDUs (CLA INS P1 P2 Lc data): once 5 + Lc bytes have arrived, the key answers
 * with the command's data followed by 90 00, as one notification on LE and on the socket on
 * classic. Write confirmations, link events and replies come from the key's own thread, as a real
 * stack delivers them (the shadows would call back on the writing thread).
 */
public class StandInKey {

    /** How the key answers a connect. */
    public enum Link { ACCEPT, FAIL, SILENT }

    /**
     * How the key answers a pairing request: bonds (BONDING then BONDED), fails (BONDING then
     * NONE), is refused at once (createBond gives false) or never answers.
     */
    public enum Pairing { ACCEPT, FAIL, REFUSE, SILENT }

    public static final UUID SERVICE = FTBleKeyUUIDs.ICBC_SERVICE;
    public static final UUID WRITE = FTBleKeyUUIDs.ICBC_CHAR_WRITE;
    public static final UUID NOTIFY = FTBleKeyUUIDs.ICBC_CHAR_NOTIF;
    public static final UUID CCCD = FTBleKeyUUIDs.ICBC_DESC_NOTIF;
    public static final int MANUFACTURER_ID = 0x096E;
    private static final long LINK_LATENCY_MS = 20;

    static final Map<String, StandInKey> KEYS = new ConcurrentHashMap<>();

    public final BluetoothDevice device;
    public final String name;
    public final boolean le;
    public volatile int rssi = -50;
    public volatile UUID[] services = {SERVICE};
    public volatile byte[] manufacturerData = {0x01, 0x02};
    public volatile Link link = Link.ACCEPT;
    public volatile Pairing pairing = Pairing.ACCEPT;
    public volatile boolean answers = true;
    /** The number, from 0, of the GATT write that the stack refuses to queue (busy), or -1. */
    public volatile int busyWrite = -1;
    private int writeRequests;
    /** Each write the key received over GATT, and each whole command, in order. */
    public final List<byte[]> writes = Collections.synchronizedList(new ArrayList<byte[]>());
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in key");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private volatile boolean advertising;
    private volatile ScanResult advertisement;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback host;
    private volatile BluetoothGattCharacteristic notifyChar;
    /** The RFCOMM socket of the key's latest classic link. */
    public volatile BluetoothSocket socket;

    private StandInKey(String name, String address, boolean le) {
        this.name = name;
        this.le = le;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadow().setName(name);
        KEYS.put(address, this);
    }

    /** A key reached over Bluetooth LE. */
    public static StandInKey le(String name, String address) {
        return new StandInKey(name, address, true);
    }

    /** A key reached over classic Bluetooth (RFCOMM). */
    public static StandInKey classic(String name, String address) {
        return new StandInKey(name, address, false);
    }

    /**
     * Forgets every key. Their threads stay: a link that the SDK left open keeps a live writer,
     * so its reader blocks instead of failing.
     */
    public static void removeAll() {
        KEYS.clear();
    }

    public String address() {
        return device.getAddress();
    }

    /**
     * Starts advertising: LE scans started later see the scan result, running ones get it now; a
     * classic key answers discovery (now, if it runs). An LE key's advertisement is made from its
     * name, rssi, services and manufacturer data at its first call.
     */
    public void advertise() {
        advertising = true;
        if (le) {
            if (advertisement == null) {
                advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()),
                        rssi, SystemClock.elapsedRealtimeNanos());
            }
            final ScanResult result = advertisement;
            ShadowBluetoothLeScanner scanner =
                    Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            scanner.addScanResult(result);
            for (final ScanCallback callback : scanner.getScanCallbacks()) {
                thread.execute(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        } else if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            found();
        }
    }

    /** The advertising data: flags, complete name, 128-bit service UUIDs, manufacturer data. */
    public byte[] advertisingData() {
        ByteBuffer data = ByteBuffer.allocate(255).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 0x01, 0x06});
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        data.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        if (services.length > 0) {
            data.put((byte) (services.length * 16 + 1)).put((byte) 0x07);
            for (UUID uuid : services) {
                data.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            }
        }
        data.put((byte) (manufacturerData.length + 3)).put((byte) 0xFF).putShort((short) MANUFACTURER_ID)
                .put(manufacturerData);
        return Arrays.copyOf(data.array(), data.position());
    }

    static void foundAll() {
        for (StandInKey key : KEYS.values()) {
            if (!key.le && key.advertising) {
                key.found();
            }
        }
    }

    private void found() {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_NAME, name);
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        broadcast(intent);
    }

    /** Called by the device shadow when the SDK asks to pair. */
    boolean createBond() {
        if (pairing == Pairing.REFUSE) {
            return false;
        }
        if (pairing == Pairing.SILENT) {
            return true;
        }
        later(() -> {
            boolean bonded = pairing == Pairing.ACCEPT;
            bondState(BluetoothDevice.BOND_BONDING);
            // Only a bond that the key made can be removed again (removeBond).
            shadow().setCreatedBond(bonded);
            bondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        });
        return true;
    }

    /** Sets the bond state as the stack would, with its broadcast. */
    public void bondState(int state) {
        int previous = device.getBondState();
        shadow().setBondState(state);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        broadcast(intent);
    }

    /** Called by the GATT shadow for each write the SDK asks for: true for the busy one. */
    synchronized boolean refusesWrite() {
        return writeRequests++ == busyWrite;
    }

    /** Called by the device shadow for connectGatt: offers the key service and answers the link. */
    void onGattConnect(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        final BluetoothGattCallback host = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        // What the shadow reports on the caller's thread goes out from the key's thread instead.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                thread.execute(() -> host.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                thread.execute(() -> host.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                thread.execute(() -> host.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] chunk = c.getValue().clone();
                writes.add(chunk);
                thread.execute(() -> {
                    host.onCharacteristicWrite(g, c, status);
                    receive(chunk);
                });
            }
        });
        this.gatt = gatt;
        this.host = host;
        this.notifyChar = notify;
        if (link == Link.ACCEPT) {
            later(() -> shadowGatt.notifyConnection(address()));
        } else if (link == Link.FAIL) {
            later(() -> host.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** Called by the device shadow for an RFCOMM socket to the key. */
    void onRfcommSocket(final BluetoothSocket socket) {
        final ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        this.socket = socket;
        shadowSocket.blockConnect();
        if (link == Link.ACCEPT) {
            later(() -> {
                shadowSocket.unblockConnect();
                serve(shadowSocket.getOutputStreamSink());
            });
        } else if (link == Link.FAIL) {
            later(() -> {
                try {
                    socket.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** Reads what the SDK writes on the socket, on a reader thread of the key's own. */
    private void serve(final InputStream sink) {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (true) {
                int n;
                try {
                    n = sink.read(buffer);
                } catch (IOException e) {
                    // The writing thread may have ended between two commands: wait for the next.
                    sleepQuietly(10);
                    continue;
                }
                if (n < 0) {
                    return;
                }
                final byte[] chunk = Arrays.copyOf(buffer, n);
                thread.execute(() -> receive(chunk));
            }
        }, "stand-in key reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void receive(byte[] chunk) {
        command.write(chunk, 0, chunk.length);
        byte[] received = command.toByteArray();
        if (received.length < 5 || received.length < 5 + (received[4] & 0xFF)) {
            return;
        }
        command.reset();
        commands.add(received);
        if (answers) {
            byte[] reply = Arrays.copyOfRange(received, 5, received.length + 2);
            reply[reply.length - 2] = (byte) 0x90;
            reply[reply.length - 1] = 0x00;
            send(reply);
        }
    }

    /** Sends data to the SDK: a notification on LE, bytes on the socket on classic. */
    public void send(final byte[] data) {
        thread.execute(() -> {
            if (le) {
                notifyChar.setValue(data);
                host.onCharacteristicChanged(gatt, notifyChar);
            } else {
                try {
                    OutputStream feeder = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
                    feeder.write(data);
                    feeder.flush();
                } catch (IOException e) {
                    // The SDK closed its end of the link.
                }
            }
        });
    }

    /** Drops the link from the key's side. */
    public void dropLink() {
        if (le) {
            final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            later(() -> shadowGatt.notifyDisconnection(address()));
        } else {
            Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            broadcast(intent);
        }
    }

    private ShadowBluetoothDevice shadow() {
        return Shadow.extract(device);
    }

    private void later(Runnable runnable) {
        thread.execute(() -> {
            sleepQuietly(LINK_LATENCY_MS);
            runnable.run();
        });
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Broadcasts as the system does, from the main thread. */
    static void broadcast(final Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }
}
