/*
 * Stand-in for a Bluetooth lamp, one of the hosts the app reaches over BLE; not the lamp's
 * firmware. It runs beside the app under Robolectric: it switches the shadow Bluetooth adapter on,
 * advertises its device packet (manufacturer data 5A CA) to the app's LE scan callbacks, and
 * answers the GATT connections the app opens (ShadowBluetoothDevice / ShadowBluetoothGatt) on
 * service 0000ca5a-...: the connection hash and its fixture record on read, identify (blink) on
 * ca51, pair, unpair, flick unpair and administrative unpair on ca50, the firmware transfer on ca53
 * (an image flagged as an add-on updates the add-on firmware it advertises), and, as its
 * network's gateway, the signed time on ca51 and the signed states, commands and configuration
 * entries on ca52 (it keeps the scene set, the lamps' states and the entries), and
 * the state notifications of its network's lamps on ca52. Its fixture record and state follow its
 * product's record in the app's catalog (res/raw/demo_device*.json). An image it installs passes
 * on to the other lamps of its network, as over the mesh. It can also send iBeacon frames. It
 * checks what it is sent the way a lamp does and keeps what it is given: network id, unit, keys,
 * firmware version, which its advertisements then carry. It is a Regular-grade lamp, or an
 * Extended-grade one when made so.
 */
package standin.lamp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Lamp implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    /** The lamps started in this JVM, closed together by closeAll. */
    private static final List<Lamp> RUNNING = new ArrayList<>();
    /** Advertised flags: protocol byte valid (0x80), nRF52 CPU (0x40), holds the master key (0x20). */
    private static final int FLAGS = 0x80 | 0x40 | 0x20;
    private static final int PROTOCOL = 5;
    static final int OK = BluetoothGatt.GATT_SUCCESS;
    static final int REFUSED = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    static final UUID PAIRING = uuid("ca50");
    static final UUID CONTROL = uuid("ca51");
    static final UUID STATE = uuid("ca52");
    private static final UUID FIRMWARE = uuid("ca53");
    /** The catalog's control types, at their type codes on the wire. */
    private static final List<String> CONTROL_TYPES = Arrays.asList("unknown", "onoff", "dimmer", "temperature");
    /** How long a lamp takes to copy an image another lamp of its network passes on, in ms. */
    private static final int COPY_MS = 1500;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final byte[] mac;
    private final int product;
    /** The fixture record it gives on ca50, from its product's record. */
    private final byte[] fixtureRecord;
    /** FLAGS, with the Extended grade bit (0x10) for an Extended-grade lamp. */
    private final int flags;
    private final byte[] factoryKey = new byte[16];
    private final SecureRandom random = new SecureRandom();
    /** The radio: advertisements and every answer go out from here, after the app's call returned. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();

    volatile int firmware;
    volatile long networkId;
    volatile int unitId;
    private byte[] visitorKey;
    byte[] managerKey;
    int channels;
    int mode;
    private volatile int blinkSeconds;
    private volatile int scene;
    private volatile int sceneLevel;
    /** The lamp's state (its product's state length, the dimmer level first), and the scene that set it (0: none), as it reports them. */
    volatile byte[] state;
    volatile int levelScene;
    /** The update state it advertises: non-zero while it copies an image from its network. */
    private volatile int updateState;
    /** The app's connections to it, open or closed. */
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    /** The network's configuration entries the manager's app synced, by type: [type, generation, revision << 1 | deleted] (varints) and the data. */
    final Map<Integer, byte[]> config = new ConcurrentHashMap<>();
    private long clock;
    private volatile byte[] beaconFrame;
    private Link flickLink;
    private int newVersion;
    private int blockCount;
    private int blocksTaken;
    private ByteArrayOutputStream block;
    /** The grade the image being taken names in its first payload byte (FirmwareGrade: 0 regular, 1 extended, 2 extended upgrade). */
    private int imageGrade;
    /** Whether the image being taken came with the long prepare (package format 2), and whether its flags mark it an add-on (0x10). */
    private boolean longPrepare, addonImage;
    /** The extended firmware (protocol 10) once the lamp runs it, else null; the extended upgrade it holds staged (its version, 0: none). */
    volatile ExtendedFirmware extended;
    volatile int staged;
    /** The version of the add-on firmware it runs (0: none). */
    private volatile int addonFirmware;

    /** A lamp with this address (AA:BB:CC:DD:EE:FF), product (fixture id) and firmware version, advertising at once. */
    public Lamp(String address, int product, int firmware) {
        this(address, product, firmware, false);
    }

    /** As above; an Extended-grade lamp (extended) advertises the Extended grade bit as well. */
    public Lamp(String address, int product, int firmware, boolean extended) {
        this.product = product;
        this.flags = FLAGS | (extended ? 0x10 : 0);
        this.firmware = firmware;
        JSONObject record = productRecord(product);
        fixtureRecord = fixtureRecord(record);
        state = defaultState(record);
        random.nextBytes(factoryKey);
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        mac = ByteBuffer.allocate(8).putLong(Long.parseLong(address.replace(":", ""), 16)).array();
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this);
        synchronized (RUNNING) {
            RUNNING.add(this);
        }
        radio.scheduleWithFixedDelay(this::advertise, 0, 200, TimeUnit.MILLISECONDS);
    }

    /** Stops every lamp of this JVM: they no longer advertise or answer. */
    public static void closeAll() {
        synchronized (RUNNING) {
            for (Lamp lamp : RUNNING) {
                lamp.radio.shutdownNow();
            }
            // A round already under way ends here, so it cannot reach the next test's app.
            for (Lamp lamp : RUNNING) {
                try {
                    lamp.radio.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            RUNNING.clear();
        }
    }

    /**
     * The lamp loses power: it no longer advertises or answers, and its network's gateway lamp
     * reports it gone from the mesh (its record without the on-BLE bit), then no more.
     */
    public void powerOff() {
        List<Lamp> network = network();
        synchronized (RUNNING) {
            RUNNING.remove(this);
        }
        radio.shutdownNow();
        for (Lamp lamp : network) {
            if (lamp != this) {
                lamp.tellApp(Arrays.asList(record(false)));
            }
        }
    }

    public long getNetworkId() {
        return networkId;
    }

    public int getUnitId() {
        return unitId;
    }

    public int getFirmware() {
        return firmware;
    }

    public int getAddonFirmware() {
        return addonFirmware;
    }

    /** The identify blink the app last asked for, in seconds; 0 once it stopped it. */
    public int getBlinkSeconds() {
        return blinkSeconds;
    }

    /** The scene the network's app last set through this lamp (0: none), and its level (0-255). */
    public int getScene() {
        return scene;
    }

    public int getSceneLevel() {
        return sceneLevel;
    }

    /** The lamp's dimmer level (0-255), as the network's app last set it. */
    public int getLevel() {
        return state[0] & 0xff;
    }

    /** The lamp's whole state, its product's state length. */
    public byte[] getState() {
        return state.clone();
    }

    /** The data of the configuration entry of this type that the lamp holds (after type, generation and revision), or null. */
    public byte[] getEntry(int type) {
        byte[] entry = config.get(type);
        return entry == null ? null : Arrays.copyOfRange(entry, varintEnd(entry, varintEnd(entry, varintEnd(entry, 0))), entry.length);
    }

    /**
     * The key the maker's cloud hands the app for an administrative unpair of this lamp: the CMAC
     * of the SHA-256 of the connection hash (the hash the app sends the cloud) under the lamp's
     * factory key.
     */
    public byte[] unpairKey(byte[] hashDigest) {
        return cmac(factoryKey, hashDigest);
    }

    /** The running lamp with this address, given as 12 hex digits (the app's requests carry it so), or null. */
    public static Lamp find(String address) {
        synchronized (RUNNING) {
            for (Lamp lamp : RUNNING) {
                if (lamp.device.getAddress().replace(":", "").equalsIgnoreCase(address)) {
                    return lamp;
                }
            }
        }
        return null;
    }

    /**
     * The lamp also sends iBeacon frames, as a network's lamps do with its iBeacon set up: this
     * UUID, major and minor, and the signal strength measured at 1 m.
     */
    public void beacon(UUID uuid, int major, int minor, int measuredPower) {
        beaconFrame = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 21})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) measuredPower).array();
    }

    /**
     * The lamp runs add-on firmware of this version: each round it also advertises the packet with
     * the add-on version in the version field, flagged 0x108 (vendor and add-on version).
     */
    public void setAddonFirmware(int version) {
        addonFirmware = version;
    }

    /** The user switches the lamp off and on: a flick unpair armed by the app completes. */
    public synchronized void switchOffAndOn() {
        if (flickLink != null) {
            forget();
            Link link = flickLink;
            flickLink = null;
            link.post(() -> link.notify(PAIRING, new byte[] {1}));
        }
    }

    private void advertise() {
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x5a, (byte) 0xca}).put(mac, 2, 6);
        record.putShort((short) product).put((byte) 1).putShort((short) firmware).put((byte) updateState);
        record.putShort((short) (networkId >> 32)).putInt((int) networkId).put((byte) unitId);
        record.put((byte) (extended != null ? ExtendedFirmware.PROTOCOL : PROTOCOL)).put((byte) 0).putShort((short) advertisedFlags());
        byte[] name = String.format("Lamp-%02X%02X", mac[6], mac[7]).getBytes(StandardCharsets.US_ASCII);
        record.put((byte) (name.length + 1)).put((byte) 9).put(name);
        byte[] data = Arrays.copyOf(record.array(), record.position());
        try {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, data);
                if (addonFirmware != 0) {
                    callback.onLeScan(device, -60, ByteBuffer.wrap(data.clone()).putShort(16, (short) addonFirmware).putShort(28, (short) (advertisedFlags() | 0x108)).array());
                }
                // On the extended firmware it also advertises its network: [5A CA, 6-byte network id, protocol].
                if (extended != null && networkId != 0) {
                    callback.onLeScan(device, -60, ByteBuffer.allocate(14).put(new byte[] {2, 1, 6, 10, (byte) 0xff, 0x5a, (byte) 0xca})
                            .putShort((short) (networkId >> 32)).putInt((int) networkId).put((byte) ExtendedFirmware.PROTOCOL).array());
                }
                if (beaconFrame != null) {
                    callback.onLeScan(device, -60, beaconFrame);
                }
            }
        } catch (RuntimeException e) {
            // The scan set changed while it was read, or the app is gone: the next round tries again.
        }
    }

    /** FLAGS and the grade bit, the Extended grade bit while it runs the extended firmware, 0x200 while it holds the extended upgrade. */
    int advertisedFlags() {
        return flags | (extended != null ? ExtendedFirmware.EXTENDED : 0) | (staged != 0 ? ExtendedFirmware.UPGRADE_READY : 0);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        links.add(link);
        shadow.setGattCallback(link);
        BluetoothGattService service = new BluetoothGattService(uuid("ca5a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[] {"ca50", "ca51", "ca52", "ca53", "ca54"}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[0]);
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.addDiscoverableService(service);
        link.post(() -> link.app.onConnectionStateChange(gatt, OK, BluetoothProfile.STATE_CONNECTED));
    }

    /** What a read of the characteristic gives on this link. */
    private synchronized byte[] read(Link link, UUID id) {
        if (extended != null) {
            return extended.read(link, id);
        }
        if (id.equals(CONTROL)) {
            // Connection hash, unit id, flags, MTU, protocol version, high flags byte.
            int advertised = advertisedFlags();
            return ByteBuffer.allocate(13).put(link.hash).put((byte) unitId).put((byte) advertised).put((byte) 23)
                    .put((byte) PROTOCOL).put((byte) (advertised >> 8)).array();
        }
        if (id.equals(PAIRING)) {
            return fixtureRecord;
        }
        return new byte[0];
    }

    /** Takes a write of the app on this link; returns the GATT status and adds the notifications it causes. */
    private synchronized int write(Link link, UUID id, byte[] value, List<byte[]> replies) {
        if (value.length == 0) {
            return REFUSED;
        }
        if (extended != null && !id.equals(FIRMWARE)) {
            return extended.write(link, id, value, replies);
        }
        if (id.equals(CONTROL)) {
            return value.length == 11 && signed(link, value) && value[4] == 7 ? time(value) : blink(link, value);
        }
        if (id.equals(STATE)) {
            return !signed(link, value) ? REFUSED : entry(link, value) ? keep(value, replies) : commands(value, replies);
        }
        if (id.equals(PAIRING)) {
            return pairing(link, value);
        }
        return id.equals(FIRMWARE) ? transfer(link, value, replies) : REFUSED;
    }

    /** Identify: [10, seconds], or from a visitor of its network [4-byte visitor tag][10, seconds]. */
    private int blink(Link link, byte[] value) {
        int at = value.length == 6 && visitorKey != null
                && Arrays.equals(Arrays.copyOf(cmac(visitorKey, link.hash, Arrays.copyOfRange(value, 4, 6)), 4), Arrays.copyOf(value, 4)) ? 4 : 0;
        if (value.length != at + 2 || value[at] != 10) {
            return REFUSED;
        }
        blinkSeconds = value[at + 1] & 0xff;
        return OK;
    }

    /** A packet of the network's app: a 4-byte tag (CMAC of the connection hash and the rest) under its visitor or manager key. */
    private boolean signed(Link link, byte[] value) {
        return signed(visitorKey, link, value) || signed(managerKey, link, value);
    }

    private boolean signed(byte[] key, Link link, byte[] value) {
        return key != null && value.length > 4
                && Arrays.equals(Arrays.copyOf(cmac(key, link.hash, Arrays.copyOfRange(value, 4, value.length)), 4), Arrays.copyOf(value, 4));
    }

    /** The time attribute [tag][7, seconds since 1970 (4 bytes), offset in minutes (2 bytes)]. */
    private int time(byte[] value) {
        clock = ByteBuffer.wrap(value, 5, 4).getInt() & 0xffffffffL;
        return OK;
    }

    /**
     * State and command records after the tag. A command is [240 + its length, type (0x40: a
     * sequence byte follows, 0x80: a target byte), lifetime, payload]; the lamp keeps the scene a
     * scene-level command (type 1: target scene, payload level, ...) sets. A state record is
     * [unit, size (low 4 bits: state length, 0x40: an extra byte, the scene), state]: that unit's
     * lamp's state, the level first. A changed lamp is reported in replies.
     */
    private int commands(byte[] value, List<byte[]> replies) {
        ByteBuffer records = ByteBuffer.wrap(value, 4, value.length - 4);
        boolean changed = false;
        try {
            while (records.remaining() >= 2) {
                int first = records.get() & 0xff;
                int size = records.get() & 0xff;
                int end = first >= 240 ? records.position() - 1 + first - 240
                        : records.position() + (size & 15) + ((size & 64) != 0 ? 1 : 0);
                if (first >= 240) {
                    records.position(records.position() + ((size & 0x40) != 0 ? 1 : 0));
                    int target = (size & 0x80) != 0 ? records.get() & 0xff : 0;
                    records.get();
                    if ((size & 0x3f) == 1) {
                        sceneLevel = records.get() & 0xff;
                        scene = target;
                        changed |= setScene(target, sceneLevel);
                    } else if ((size & 0x3f) == 16) {
                        // Button 3 (the version): the network's lamps carry out the extended upgrade.
                        ExtendedFirmware.upgrade(network());
                    }
                } else if ((size & 15) > 0) {
                    int from = (size & 64) != 0 ? records.get() & 0xff : 0;
                    byte[] given = new byte[size & 15];
                    records.get(given);
                    changed |= setState(first, given, from);
                }
                records.position(end);
            }
        } catch (RuntimeException e) {
            return REFUSED;
        }
        if (changed) {
            replies.addAll(report());
        }
        return OK;
    }

    /** The lamps of this lamp's network that it knows: itself and the others paired into it. */
    List<Lamp> network() {
        List<Lamp> lamps = new ArrayList<>();
        synchronized (RUNNING) {
            for (Lamp lamp : RUNNING) {
                if (networkId != 0 && lamp.networkId == networkId) {
                    lamps.add(lamp);
                }
            }
        }
        return lamps;
    }

    /** A state record of the network's app sets the state of its unit's lamp (as far as given); false for a unit it does not know. */
    boolean setState(int unit, byte[] given, int from) {
        for (Lamp lamp : network()) {
            if (lamp.unitId == unit) {
                byte[] newState = lamp.state.clone();
                System.arraycopy(given, 0, newState, 0, Math.min(given.length, newState.length));
                lamp.state = newState;
                lamp.levelScene = from;
                return true;
            }
        }
        return false;
    }

    /**
     * A scene command sets the network's lamps of the scene's configuration entry (type 0x100 |
     * scene; data: version, then per state [lamp count, state length, units, state], then a
     * priority byte) to their state, its level scaled by the command's level.
     */
    boolean setScene(int id, int sceneLevel) {
        byte[] entry = config.get(0x100 | id);
        int revision = entry != null ? varintEnd(entry, varintEnd(entry, 0)) : 0;
        if (entry == null || (entry[revision] & 1) != 0) {
            return false;
        }
        ByteBuffer data = ByteBuffer.wrap(entry);
        data.position(varintEnd(entry, revision) + 1);
        boolean changed = false;
        while (data.remaining() > 1) {
            int[] units = new int[data.get() & 0xff];
            int length = data.get() & 0xff;
            for (int i = 0; i < units.length; i++) {
                units[i] = data.get() & 0xff;
            }
            byte[] given = new byte[length];
            data.get(given);
            given[0] = (byte) Math.round((given[0] & 0xff) * sceneLevel / 255f);
            for (int unit : units) {
                changed |= setState(unit, given, sceneLevel > 0 ? id : 0);
            }
        }
        return changed;
    }

    /** A packet of the network's manager led by a varint type (commands start at 240): a configuration entry. */
    private boolean entry(Link link, byte[] value) {
        return (value[4] & 0xff) < 240 && signed(managerKey, link, value);
    }

    /**
     * A configuration entry [tag][type, generation, revision << 1 | deleted, data]: the network's
     * lamps keep it, and the lamp notifies the version it now holds.
     */
    int keep(byte[] value, List<byte[]> replies) {
        byte[] entry = Arrays.copyOfRange(value, 4, value.length);
        int key = 0;
        for (int i = varintEnd(entry, 0) - 1; i >= 0; i--) {
            key = key << 7 | entry[i] & 0x7f;
        }
        for (Lamp lamp : network()) {
            lamp.config.put(key, entry);
        }
        replies.add(version(entry));
        return OK;
    }

    /** A config notify of one entry's version: [0, generation, type, revision << 1 | deleted, 0 (the list's end)]. */
    static byte[] version(byte[] entry) {
        int type = varintEnd(entry, 0);
        int generation = varintEnd(entry, type);
        ByteArrayOutputStream notify = new ByteArrayOutputStream();
        notify.write(0);
        notify.write(entry, type, generation - type);
        notify.write(entry, 0, type);
        notify.write(entry, generation, varintEnd(entry, generation) - generation);
        notify.write(0);
        return notify.toByteArray();
    }

    /** Where the varint (7 bits a byte, low first, top bit set on all but the last) starting at from ends. */
    static int varintEnd(byte[] bytes, int from) {
        while ((bytes[from] & 0x80) != 0) {
            from++;
        }
        return from + 1;
    }

    /** The states of the network's lamps as a gateway notifies them on ca52, at most 20 bytes (MTU 23) each. */
    private List<byte[]> report() {
        List<byte[]> notifications = new ArrayList<>();
        ByteBuffer records = ByteBuffer.allocate(20);
        for (Lamp lamp : network()) {
            byte[] record = lamp.record(true);
            if (records.remaining() < record.length) {
                notifications.add(Arrays.copyOf(records.array(), records.position()));
                records.clear();
            }
            records.put(record);
        }
        if (records.position() > 0) {
            notifications.add(Arrays.copyOf(records.array(), records.position()));
        }
        return notifications;
    }

    /** This lamp's state record: [unit, size (0x80: on BLE, 0x40: the scene byte follows, state length), scene, state]. */
    private byte[] record(boolean onBle) {
        byte[] current = state;
        return ByteBuffer.allocate(3 + current.length).put((byte) unitId).put((byte) ((onBle ? 0x80 : 0) | 0x40 | current.length))
                .put((byte) levelScene).put(current).array();
    }

    /** As its network's gateway, the lamp notifies these on ca52 to the app on each link that listens there. */
    private void tellApp(List<byte[]> notifications) {
        for (Link link : links) {
            if (link.notifying.contains(STATE)) {
                link.post(() -> notifications.forEach(notification -> link.notify(STATE, notification)));
            }
        }
    }

    /**
     * Once the app listens to a link's state notifications, a paired lamp reports there the versions
     * of the configuration entries it holds (an empty list: [0, generation 0, 0]) and its
     * network's states.
     */
    private void reportTo(Link link) {
        if (networkId == 0 || extended != null) {
            return;
        }
        List<byte[]> notifications = new ArrayList<>();
        for (byte[] entry : config.values()) {
            notifications.add(version(entry));
        }
        if (notifications.isEmpty()) {
            notifications.add(new byte[3]);
        }
        notifications.addAll(report());
        for (byte[] notification : notifications) {
            link.notify(STATE, notification);
        }
    }

    private int pairing(Link link, byte[] value) {
        switch (value[0]) {
            case 1:
                // Pair: unit id, 6-byte network id, visitor key, manager key, channels, mode; only
                // while the lamp belongs to no network.
                ByteBuffer pair = ByteBuffer.wrap(value);
                if (value.length != 43 || networkId != 0 || value[1] == 0) {
                    return REFUSED;
                }
                long id = ((long) pair.getShort(2) & 0xffff) << 32 | (pair.getInt(4) & 0xffffffffL);
                if (id == 0) {
                    return REFUSED;
                }
                unitId = value[1] & 0xff;
                networkId = id;
                visitorKey = Arrays.copyOfRange(value, 8, 24);
                managerKey = Arrays.copyOfRange(value, 24, 40);
                channels = pair.getShort(40) & 0xffff;
                mode = value[42];
                // The network's gateway lamp reports its lamps again, the new one with them.
                for (Lamp lamp : network()) {
                    lamp.tellApp(report());
                }
                return OK;
            case 2:
                // Unpair, signed with the network's manager key over the connection hash.
                if (managerKey == null || value.length != 17 || !Arrays.equals(cmac(managerKey, link.hash), Arrays.copyOfRange(value, 1, 17))) {
                    return REFUSED;
                }
                forget();
                return OK;
            case 3:
                // Flick unpair: done once the lamp is switched off and on.
                flickLink = value.length == 1 ? link : null;
                return value.length == 1 ? OK : REFUSED;
            case 4:
                // Administrative unpair with the key the cloud issued for this connection.
                if (!Arrays.equals(Arrays.copyOfRange(value, 1, value.length), unpairKey(sha256(link.hash)))) {
                    return REFUSED;
                }
                forget();
                return OK;
            default:
                return REFUSED;
        }
    }

    /**
     * Firmware transfer: prepare [1, version, block count] (4 bytes each), or the long prepare [1,
     * version, device, board, flags, block count] (2 bytes each) with 64 bytes of add-on data,
     * then per block its first 16 bytes [2, ...], the rest [3, ...], its end [4], answered with the
     * number of blocks taken; commit [5] answers FFFE when all blocks came, and the lamp restarts
     * on the new version (an add-on image: on the new add-on version) and passes the image on to
     * its network's lamps;
     * [6] drops the transfer. Answers are 2-byte little-endian notifications.
     */
    private int transfer(Link link, byte[] value, List<byte[]> replies) {
        switch (value[0]) {
            case 1:
                longPrepare = value.length == 75;
                if (value.length != 9 && !longPrepare) {
                    replies.add(code(0xfffd));
                    return OK;
                }
                ByteBuffer prepare = ByteBuffer.wrap(value);
                newVersion = longPrepare ? prepare.getShort(1) & 0xffff : prepare.getInt(1);
                blockCount = longPrepare ? prepare.getShort(9) & 0xffff : prepare.getInt(5);
                addonImage = longPrepare && (prepare.getShort(7) & 0x10) != 0;
                blocksTaken = 0;
                replies.add(code(0xffff));
                return OK;
            case 2:
                block = new ByteArrayOutputStream();
                block.write(value, 1, value.length - 1);
                return OK;
            case 3:
                if (block == null) {
                    return REFUSED;
                }
                block.write(value, 1, value.length - 1);
                return OK;
            case 4:
                // A block: CRC-32 of the rest (little-endian), its number, a word, its payload length
                // (after the long prepare: its byte 14, as the app's package reads it).
                byte[] data = block != null ? block.toByteArray() : new byte[0];
                block = null;
                CRC32 crc = new CRC32();
                crc.update(data, 4, Math.max(0, data.length - 4));
                ByteBuffer header = ByteBuffer.wrap(data);
                if (data.length >= 16 && (int) crc.getValue() == header.order(ByteOrder.LITTLE_ENDIAN).getInt(0)
                        && header.order(ByteOrder.BIG_ENDIAN).getInt(4) == blocksTaken
                        && (longPrepare ? data[14] & 0xff : header.getInt(12)) == data.length - 16) {
                    imageGrade = blocksTaken == 0 && data.length > 16 ? data[16] : imageGrade;
                    blocksTaken++;
                }
                replies.add(code(blocksTaken));
                return OK;
            case 5:
                boolean complete = blockCount > 0 && blocksTaken == blockCount;
                replies.add(code(complete ? 0xfffe : 0xfffd));
                if (complete) {
                    int version = newVersion;
                    int grade = imageGrade;
                    Consumer<Lamp> install = addonImage ? lamp -> lamp.addonFirmware = version : lamp -> ExtendedFirmware.install(lamp, version, grade);
                    install.accept(this);
                    blockCount = 0;
                    link.restart();
                    passOnImage(install);
                }
                return OK;
            case 6:
                blockCount = 0;
                return OK;
            default:
                return REFUSED;
        }
    }

    /**
     * Passes an image this lamp installed on to the other lamps of its network, as over the mesh:
     * each copies it (copyImage), then install takes it on that lamp.
     */
    private void passOnImage(Consumer<Lamp> install) {
        for (Lamp lamp : network()) {
            if (lamp != this) {
                lamp.copyImage(install);
            }
        }
    }

    /** The lamp copies an image from its network, advertising a non-zero update state for COPY_MS, then installs it. */
    private void copyImage(Consumer<Lamp> install) {
        updateState = 1;
        radio.schedule(() -> {
            install.accept(this);
            updateState = 0;
        }, COPY_MS, TimeUnit.MILLISECONDS);
    }

    /** The record of this product in the app's catalog (res/raw/demo_device*.json, from the project root). */
    private static JSONObject productRecord(int product) {
        try {
            for (File file : new File("src/main/res/raw").listFiles((dir, name) -> name.startsWith("demo_device"))) {
                JSONObject record = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                if (record.getInt("id") == product) {
                    return record;
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no catalog record for product " + product);
    }

    /**
     * Fixture record, format 3, as the product's record describes it: vendor, model, state length,
     * controls [type, bits, default, name, for a colour temperature its Kelvin range], no switch
     * flags, the product's type.
     */
    private static byte[] fixtureRecord(JSONObject record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        out.write(0);
        string(out, record.optString("vendor"));
        string(out, record.optString("model"));
        varint(out, record.optInt("stateLength"));
        JSONArray controls = record.optJSONArray("controls");
        varint(out, controls.length());
        for (int i = 0; i < controls.length(); i++) {
            JSONObject control = controls.optJSONObject(i);
            out.write(Math.max(0, CONTROL_TYPES.indexOf(control.optString("type"))));
            out.write(control.optInt("length"));
            varint(out, control.optInt("default"));
            string(out, control.optString("name"));
            if (control.optString("type").equals("temperature")) {
                ByteArrayOutputStream range = new ByteArrayOutputStream();
                varint(range, control.optInt("min"));
                varint(range, control.optInt("max"));
                out.write(range.size());
                out.write(range.toByteArray(), 0, range.size());
            }
        }
        varint(out, 0);
        varint(out, record.optInt("type"));
        return out.toByteArray();
    }

    /** The state the lamp starts in: each control at its default, at the product's state length. */
    private static byte[] defaultState(JSONObject record) {
        byte[] initial = new byte[record.optInt("stateLength")];
        JSONArray controls = record.optJSONArray("controls");
        int at = 0;
        for (int i = 0; i < controls.length() && at < initial.length; i++) {
            initial[at] = (byte) controls.optJSONObject(i).optInt("default");
            at += controls.optJSONObject(i).optInt("length") / 8;
        }
        return initial;
    }

    private static void string(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        varint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        for (; value >= 0x80; value >>>= 7) {
            out.write(value & 0x7f | 0x80);
        }
        out.write(value);
    }

    void forget() {
        networkId = 0;
        unitId = 0;
        visitorKey = null;
        managerKey = null;
        config.clear();
    }

    private static byte[] code(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** SHA-256 of the parts, one after the other. */
    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-CMAC (RFC 4493) of the parts, one after the other. */
    static byte[] cmac(byte[] key, byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        byte[] message = all.toByteArray();
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] k1 = doubled(aes.doFinal(new byte[16]));
            byte[] k2 = doubled(k1);
            int blocks = Math.max(1, (message.length + 15) / 16);
            boolean whole = message.length > 0 && message.length % 16 == 0;
            byte[] mac = new byte[16];
            for (int i = 0; i < blocks; i++) {
                byte[] chunk = Arrays.copyOfRange(message, i * 16, i * 16 + 16);
                if (i == blocks - 1) {
                    if (!whole) {
                        chunk[message.length - i * 16] = (byte) 0x80;
                    }
                    for (int j = 0; j < 16; j++) {
                        chunk[j] ^= (whole ? k1 : k2)[j];
                    }
                }
                for (int j = 0; j < 16; j++) {
                    mac[j] ^= chunk[j];
                }
                mac = aes.doFinal(mac);
            }
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] doubled(byte[] block) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (block[i] << 1 | (i < 15 ? (block[i + 1] & 0xff) >>> 7 : 0));
        }
        if ((block[0] & 0x80) != 0) {
            out[15] ^= (byte) 0x87;
        }
        return out;
    }

    /**
     * One GATT connection of the app to this lamp: its connection hash and the characteristics the
     * app listens to. The shadow calls it inside the app's read or write; the lamp answers later
     * from its radio, as a real link does, and no more once the app closed the connection.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final byte[] hash = new byte[8];
        final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            random.nextBytes(hash);
        }

        void post(Runnable answer) {
            radio.schedule(() -> {
                try {
                    if (!shadowOf(gatt).isClosed()) {
                        answer.run();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }, 30, TimeUnit.MILLISECONDS);
        }

        void notify(UUID id, byte[] value) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
                if (characteristic != null && notifying.contains(id)) {
                    characteristic.setValue(value);
                    app.onCharacteristicChanged(gatt, characteristic, value);
                }
            }
        }

        /** The lamp restarts: the link drops. */
        void restart() {
            radio.schedule(() -> app.onConnectionStateChange(gatt, 0x13, BluetoothProfile.STATE_DISCONNECTED), 50, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(() -> app.onMtuChanged(g, mtu, OK));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            post(() -> {
                byte[] value = read(this, characteristic.getUuid());
                characteristic.setValue(value);
                app.onCharacteristicRead(g, characteristic, value, OK);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            post(() -> {
                List<byte[]> replies = new ArrayList<>();
                app.onCharacteristicWrite(g, characteristic, write(this, characteristic.getUuid(), value, replies));
                for (byte[] reply : replies) {
                    notify(characteristic.getUuid(), reply);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            UUID id = descriptor.getCharacteristic().getUuid();
            post(() -> {
                if (on) {
                    notifying.add(id);
                } else {
                    notifying.remove(id);
                }
                app.onDescriptorWrite(g, descriptor, OK);
                if (on && id.equals(STATE)) {
                    reportTo(this);
                }
            });
        }
    }
}
