/*
 * Stand-in for the extended firmware (protocol 10) of a stand-in Lamp; not the firmware. A Lamp
 * runs it once it took an image of the Extended grade, or carried out the extended upgrade it
 * held staged; the Lamp then hands it its GATT reads and writes. It advertises protocol 10 with
 * the Extended flag, answers the version read on ca52, makes a session key with the app (ECDH on
 * P-256: public keys on ca52) and from then on takes and sends only sealed packets (counter,
 * AES-CTR under the session key, CMAC). It signs the app's pairing challenge on ca50 with the
 * stand-in's device key (public key in the cloud stand-in's init reply, publicKey()), takes the
 * pair packet (manager key, network, channels, mode, unit, key store), checks the app's key
 * proof (a key of that key store; on a lamp paired before it ran this firmware, of its network's
 * key store entry) on ca52 and answers with the key's role, and then, as its
 * network's gateway, takes the time (ca51), configuration entries and commands (ca52) and reports
 * its network's lamps there. In a network it also advertises the network (Lamp.advertise).
 */
package standin.lamp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

public final class ExtendedFirmware {
    static final int PROTOCOL = 10;
    /** The Extended grade flag, and the flag of a lamp holding the extended upgrade ready. */
    static final int EXTENDED = 0x10, UPGRADE_READY = 0x200;
    /** The id the cloud lists the stand-in's device key under (none of the app's built-in ids). */
    static final int KEY_ID = 0x5a10;
    /** The stand-in lamps' device key pair, made when the stand-in starts. */
    private static final KeyPair DEVICE_KEY = keyPair();
    private static final int CHALLENGE = 11, PAIR = 1, TIME = 7;
    private static final int SET_LEVEL = 1, SET_STATE = 48;

    private final Lamp lamp;
    /** The key store of the network, as the pair packet gave it (kept across an image): key id to [role, key]. */
    private volatile Map<Integer, byte[]> keys;
    private final Map<Object, Session> sessions = new ConcurrentHashMap<>();

    /** The extended firmware on this lamp; it keeps the key store the firmware before it held. */
    ExtendedFirmware(Lamp lamp, ExtendedFirmware before) {
        this.lamp = lamp;
        keys = before != null ? before.keys : Map.of();
    }

    /** The stand-in's device key as the cloud's init reply lists it: id, X then Y little-endian in hex, valid. */
    public static JSONObject publicKey() throws JSONException {
        ECPoint w = ((ECPublicKey) DEVICE_KEY.getPublic()).getW();
        return new JSONObject().put("id", KEY_ID).put("key", HexFormat.of().formatHex(point(w))).put("valid", true);
    }

    /**
     * The lamp committed an image: one of the Extended grade (1) it runs at once, the extended
     * upgrade (2) it keeps staged and advertises as ready (the Lamp passes it on to the other lamps
     * of its network, which hold it staged too); any other it runs as regular firmware. The lamp
     * keeps its network, unit, keys and configuration entries across an image.
     */
    static void install(Lamp lamp, int version, int grade) {
        if (grade == 2) {
            lamp.staged = version;
            return;
        }
        lamp.firmware = version;
        lamp.extended = grade == 1 ? new ExtendedFirmware(lamp, lamp.extended) : null;
    }

    /** The gateway's command to carry out the extended upgrade: each lamp of the network holding it ready runs it, out of any network. */
    static void upgrade(List<Lamp> network) {
        for (Lamp lamp : network) {
            if (lamp.staged != 0) {
                lamp.forget();
                install(lamp, lamp.staged, 1);
                lamp.staged = 0;
            }
        }
    }

    /** A read on ca52: the version [1, protocol, MTU, unit, flags, the connection's nonce]. */
    byte[] read(Object link, UUID id) {
        if (!id.equals(Lamp.STATE)) {
            return new byte[0];
        }
        Session session = new Session();
        sessions.put(link, session);
        return ByteBuffer.allocate(23).put((byte) 1).put((byte) PROTOCOL).put((byte) 158).putShort((short) lamp.unitId)
                .putShort((short) lamp.advertisedFlags()).put(session.nonce).array();
    }

    /** A write of the app; the replies are notified on the same characteristic. */
    int write(Object link, UUID id, byte[] value, List<byte[]> replies) {
        Session session = sessions.get(link);
        if (session == null) {
            return Lamp.REFUSED;
        }
        if (session.key == null) {
            // [2, the app's public key]: the lamp answers with its own, then asks for the key proof [3].
            if (!id.equals(Lamp.STATE) || value.length < 65 || value[0] != 2) {
                return Lamp.REFUSED;
            }
            session.agree(Arrays.copyOfRange(value, 1, 65));
            replies.add(concat(new byte[] {2}, session.publicKey));
            replies.add(new byte[] {3});
            return Lamp.OK;
        }
        byte[] plain = session.open(value);
        if (plain == null || plain.length < 5) {
            return Lamp.REFUSED;
        }
        List<byte[]> answers = new ArrayList<>();
        int status = id.equals(Lamp.PAIRING) ? pairing(session, plain, answers)
                : id.equals(Lamp.CONTROL) ? (plain[4] == TIME ? Lamp.OK : Lamp.REFUSED)
                : id.equals(Lamp.STATE) ? state(session, plain, answers) : Lamp.REFUSED;
        for (byte[] answer : answers) {
            replies.add(session.seal(answer));
        }
        return status;
    }

    /** On ca50: the challenge [11, 32 bytes], signed with the device key, and the pair packet. */
    private int pairing(Session session, byte[] plain, List<byte[]> answers) {
        if (plain[4] == CHALLENGE && plain.length == 37) {
            answers.add(ByteBuffer.allocate(69).put((byte) CHALLENGE).putInt(KEY_ID)
                    .put(sign(concat(session.nonce, Arrays.copyOfRange(plain, 5, 37)))).array());
            return Lamp.OK;
        }
        // [1, manager key, 6-byte network id, channels, mode, unit, key store: count, then id, role, 16-byte key each]
        ByteBuffer pair = ByteBuffer.wrap(plain);
        if (plain[4] != PAIR || plain.length < 32 || lamp.networkId != 0 || plain[30] == 0) {
            return Lamp.REFUSED;
        }
        keys = keys(plain, 31);
        lamp.managerKey = Arrays.copyOfRange(plain, 5, 21);
        lamp.channels = pair.getShort(27) & 0xffff;
        lamp.mode = plain[29];
        lamp.unitId = plain[30] & 0xff;
        lamp.networkId = ((long) pair.getShort(21) & 0xffff) << 32 | (pair.getInt(23) & 0xffffffffL);
        return Lamp.OK;
    }

    /**
     * On ca52: first the key proof [4, key id, SHA-256 of the key, the nonce and the session key],
     * answered with [5, the key's role, SHA-256 of the key, the app's public key and the session
     * key] (role 0 alone for a wrong proof); then, with a role, the packets [6 or 7, packets] and
     * configuration entries [9, entry].
     */
    private int state(Session session, byte[] plain, List<byte[]> answers) {
        if (session.role == 0) {
            if (plain[4] != 4) {
                return Lamp.REFUSED;
            }
            // A lamp paired before it ran this firmware has its network's key store entry (0x503) instead.
            Map<Integer, byte[]> store = keys.isEmpty() ? keys(lamp.getEntry(0x503), 0) : keys;
            byte[] key = plain.length == 38 ? store.get(plain[5] & 0xff) : null;
            byte[] key16 = key != null ? Arrays.copyOfRange(key, 1, 17) : null;
            if (key == null || !Arrays.equals(Lamp.sha256(key16, session.nonce, session.key), Arrays.copyOfRange(plain, 6, 38))) {
                answers.add(new byte[] {5, 0});
                return Lamp.OK;
            }
            session.role = key[0];
            answers.add(concat(new byte[] {5, key[0]}, Lamp.sha256(key16, session.appKey, session.key)));
            for (byte[] entry : lamp.config.values()) {
                answers.add(concat(new byte[] {9}, Lamp.version(entry)));
            }
            answers.add(lamp.config.isEmpty() ? new byte[] {9, 0, 0, 0} : new byte[] {9});
            answers.add(report());
            return Lamp.OK;
        }
        if (plain[4] == 9 && session.role >= 2) {
            List<byte[]> versions = new ArrayList<>();
            lamp.keep(Arrays.copyOfRange(plain, 1, plain.length), versions);
            answers.add(concat(new byte[] {9}, versions.get(0)));
            return Lamp.OK;
        }
        return plain[4] == 6 || plain[4] == 7 ? packets(plain, answers) : Lamp.REFUSED;
    }

    /**
     * Packets [flags (payload length, 0x200: a handle byte), opcode, origin, target (id << 8 |
     * type: 0 network, 1 unit, 4 scene, 11 unit set), age, payload]: set-level and set-state set
     * the lamps' levels (a scene's level the lamps of its entry), and the changed states are reported.
     */
    private int packets(byte[] plain, List<byte[]> answers) {
        ByteBuffer in = ByteBuffer.wrap(plain, 5, plain.length - 5);
        boolean changed = false;
        while (in.remaining() >= 9) {
            int flags = in.getShort() & 0xffff;
            int opcode = in.get() & 0xff;
            in.getShort();
            int target = in.getShort() & 0xffff;
            in.getShort();
            if ((flags & 0x200) != 0) {
                in.get();
            }
            byte[] payload = new byte[Math.min(flags & 0x3f, in.remaining())];
            in.get(payload);
            if ((opcode != SET_LEVEL && opcode != SET_STATE) || payload.length == 0) {
                continue;
            }
            int level = payload[0] & 0xff;
            int type = target & 0xff;
            if (type == 4) {
                changed |= setScene(target >> 8, level);
            } else if (type == 1) {
                changed |= lamp.setState(target >> 8, new byte[] {(byte) level}, 0);
            } else if (type == 0 || type == 11) {
                int skip = target >> 8;
                for (Lamp other : lamp.network()) {
                    int bit = type == 0 || skip >= payload.length ? 0 : other.unitId - (payload[skip] & 0xff);
                    boolean member = type == 0 || (bit >= 0 && skip + 1 + bit / 8 < payload.length
                            && (payload[skip + 1 + bit / 8] >> (bit % 8) & 1) != 0);
                    changed |= member && lamp.setState(other.unitId, new byte[] {(byte) level}, 0);
                }
            }
        }
        if (changed) {
            answers.add(report());
        }
        return Lamp.OK;
    }

    /**
     * A scene's level sets the lamps of its configuration entry (type 0x100 | scene; data: version
     * 4, priority, then per state [state length, state, length of the unit list, unit list: a unit,
     * or a unit and [0xff, bitmap length, bitmap] of the units after it]) to their state's level
     * scaled by the command's level.
     */
    private boolean setScene(int id, int sceneLevel) {
        byte[] entry = lamp.config.get(0x100 | id);
        int revision = entry != null ? Lamp.varintEnd(entry, Lamp.varintEnd(entry, 0)) : 0;
        if (entry == null || (entry[revision] & 1) != 0) {
            return false;
        }
        ByteBuffer data = ByteBuffer.wrap(entry);
        data.position(Lamp.varintEnd(entry, revision) + 2);
        boolean changed = false;
        while (data.remaining() > 2) {
            byte[] state = new byte[data.get() & 0xff];
            data.get(state);
            int end = (data.get() & 0xff) + data.position();
            while (data.position() < end) {
                int first = data.get() & 0xff;
                List<Integer> units = new ArrayList<>(List.of(first));
                if (data.position() < end && (data.get(data.position()) & 0xff) == 0xff) {
                    data.get();
                    byte[] bitmap = new byte[data.get() & 0xff];
                    data.get(bitmap);
                    for (int d = 0; d < bitmap.length * 8; d++) {
                        if ((bitmap[d / 8] >> (d % 8) & 1) != 0) {
                            units.add(first + 1 + d);
                        }
                    }
                }
                for (int unit : units) {
                    changed |= lamp.setState(unit, new byte[] {(byte) Math.round((state[0] & 0xff) * sceneLevel / 255f)}, sceneLevel > 0 ? id : 0);
                }
            }
        }
        return changed;
    }

    /** The key store at [count, then id, role, 16-byte key each]: key id to [role, key]; empty for none. */
    private static Map<Integer, byte[]> keys(byte[] store, int at) {
        Map<Integer, byte[]> keys = new HashMap<>();
        for (int i = 0, from = at + 1; store != null && i < (store[at] & 0xff) && from + 18 <= store.length; i++, from += 18) {
            keys.put(store[from] & 0xff, Arrays.copyOfRange(store, from + 1, from + 18));
        }
        return keys;
    }

    /**
     * [7, per lamp of the network: unit, flags (1: on, 2: online, 8: the scene byte follows),
     * channels (count - 1 << 4 | priority), scene, level].
     */
    private byte[] report() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(7);
        for (Lamp other : lamp.network()) {
            out.write(other.unitId);
            out.write((other.state[0] != 0 ? 1 : 0) | 2 | 8);
            out.write(0);
            out.write(other.levelScene);
            out.write(other.state[0]);
        }
        return out.toByteArray();
    }

    /** One connection: its nonce, the session key once agreed, the app's public key, the role its key proof gave, the counter of sealed packets. */
    private static final class Session {
        final byte[] nonce = new byte[16];
        byte[] key;
        byte[] appKey;
        byte[] publicKey;
        int role;
        int sent;

        Session() {
            new java.security.SecureRandom().nextBytes(nonce);
        }

        void agree(byte[] app) {
            try {
                KeyPair own = keyPair();
                KeyFactory factory = KeyFactory.getInstance("EC");
                ECPublicKey ownPublic = (ECPublicKey) own.getPublic();
                PublicKey other = factory.generatePublic(new ECPublicKeySpec(new ECPoint(little(app, 0), little(app, 32)), ownPublic.getParams()));
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(own.getPrivate());
                agreement.doPhase(other, true);
                byte[] secret = reversed(agreement.generateSecret());
                byte[] digest = Lamp.sha256(secret);
                key = new byte[16];
                for (int i = 0; i < 16; i++) {
                    key[i] = (byte) (digest[i] ^ digest[i + 16]);
                }
                appKey = app;
                publicKey = point(ownPublic.getW());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** [counter (LE), payload encrypted with the nonce carrying the counter at 4, CMAC]: the payload after the counter, or null. */
        byte[] open(byte[] value) {
            if (value.length < 20 || !Arrays.equals(Lamp.cmac(key, Arrays.copyOf(value, value.length - 16)), Arrays.copyOfRange(value, value.length - 16, value.length))) {
                return null;
            }
            byte[] iv = nonce.clone();
            System.arraycopy(value, 0, iv, 4, 4);
            return Arrays.copyOfRange(ctr(key, iv, Arrays.copyOf(value, value.length - 16)), 4, value.length - 16);
        }

        /** The lamp's packets: the next counter at 0 of the nonce. */
        byte[] seal(byte[] payload) {
            byte[] counter = ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(++sent).array();
            byte[] iv = nonce.clone();
            System.arraycopy(counter, 0, iv, 0, 4);
            byte[] body = ctr(key, iv, concat(counter, payload));
            return concat(body, Lamp.cmac(key, body));
        }
    }

    /** AES-CTR over all but the first 4 bytes (the counter): the block number little-endian in the IV's last 4 bytes. */
    private static byte[] ctr(byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] out = data.clone();
            for (int at = 4, block = 0; at < out.length; at += 16, block++) {
                byte[] counter = iv.clone();
                ByteBuffer.wrap(counter).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(12, block);
                byte[] stream = aes.doFinal(counter);
                for (int i = 0; i < 16 && at + i < out.length; i++) {
                    out[at + i] ^= stream[i];
                }
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ECDSA (SHA-256) with the device key: r and s, 32 bytes little-endian each (signed again while one would start with a zero byte). */
    private static byte[] sign(byte[] message) {
        try {
            while (true) {
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(DEVICE_KEY.getPrivate());
                signer.update(message);
                byte[] der = signer.sign();
                int rLength = der[3];
                byte[] r = Arrays.copyOfRange(der, 4, 4 + rLength);
                byte[] s = Arrays.copyOfRange(der, 6 + rLength, der.length);
                byte[] fixedR = fixed(r), fixedS = fixed(s);
                if (fixedR[0] != 0 && fixedS[0] != 0) {
                    return concat(reversed(fixedR), reversed(fixedS));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A DER integer as 32 bytes big-endian. */
    private static byte[] fixed(byte[] integer) {
        byte[] out = new byte[32];
        int length = Math.min(32, integer.length);
        System.arraycopy(integer, integer.length - length, out, 32 - length, length);
        return out;
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A point as X then Y, 32 bytes little-endian each. */
    private static byte[] point(ECPoint w) {
        return concat(reversed(fixed(w.getAffineX().toByteArray())), reversed(fixed(w.getAffineY().toByteArray())));
    }

    private static BigInteger little(byte[] bytes, int from) {
        return new BigInteger(1, reversed(Arrays.copyOfRange(bytes, from, from + 32)));
    }

    private static byte[] reversed(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
