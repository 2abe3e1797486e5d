/*
 * Runs the secured Bluetooth LE handshake and the encrypted framing for one gateway unit. When a
 * connection opens it makes a fresh P-256 key pair. requestStatus then sends the public key once.
 * The peer's plaintext version, public-key and auth commands fill responseData, derive a 16-byte
 * session key by ECDH and trigger the authentication packet. After ACMD_auth the GFLAG_SESSIONKEY
 * bit routes every later packet through handleRaw, which checks a counter and a CMAC and decrypts;
 * encryptPacket builds the matching outgoing frame. All handshake state sits in stateFlags and the
 * key fields, and resetConnection clears it.
 */
package veldenia.ambi.gateway.bluetooth.auth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import veldenia.ambi.gateway.bluetooth.AuthenticatedPacket;
import veldenia.ambi.gateway.bluetooth.AuthType;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.BluetoothEvent;
import veldenia.ambi.gateway.bluetooth.BluetoothGateway;
import veldenia.ambi.gateway.bluetooth.BluetoothGatewayDevice;
import veldenia.ambi.gateway.bluetooth.DeviceAction;
import veldenia.ambi.gateway.bluetooth.DeviceEvent;
import veldenia.ambi.gateway.bluetooth.NetworkConfiguration;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.DeviceKey;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.KeyStore;
import veldenia.ambi.model.MacAddress;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.CmacCipher;
import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Gateway-only device whose session and pairing channels are chosen by hasSession(): the session's
 * notifyTask when one exists, otherwise the pairingChannel made when the connection opens.
 */
public class BluetoothUnit extends BluetoothGatewayDevice {

    public BluetoothUnit(BluetoothConnector connector) {
        this(null, connector);
    }

    public BluetoothUnit(MacAddress address, BluetoothConnector connector) {
        super(address, connector);
    }

    @Override
    public boolean isRemote() {
        // True as soon as the globally current protocol value exceeds the version this unit
        // reported; otherwise it falls back to comparing the scene's extended firmware value with
        // getErrorCount().
        if (FirmwareProtocol.getCurrentValue() > this.protocolVersion) {
            return true;
        }
        final Fixture fixture = getScene();
        return fixture != null && fixture.getExtendedFirmware() > getErrorCount();
    }

    @Override
    public boolean isActive() {
        final Fixture fixture = getScene();
        final int addonVersion = getStatus();
        // A status of zero or below means no addon value was reported, so the result is false even
        // when a scene exists.
        return addonVersion > 0 && fixture != null && fixture.getAddonFirmware() > addonVersion;
    }

    @Override
    public boolean isOnline() {
        return protocolVersion < FirmwareProtocol.getCurrentValue();
    }

    @Override
    protected boolean isExtendedPairing() {
        // Becomes true once any auth outcome has been recorded, whether the auth packet could not
        // be sent, a command 5 reply arrived or a command 12 reply arrived.
        return (stateFlags & GFLAG_RECVAUTH) != 0;
    }

    @Override
    public boolean isGatewayOnly() {
        return true;
    }

    @Override
    protected byte[] getAuthKey() {
        return sessionKey;
    }

    /**
     * Runs at most once per connection: GFLAG_SENTPASS is set before the key agreement, so a
     * failed attempt is not retried until resetConnection clears the flags. It needs a generated
     * key pair, an open connection and a peer key of exactly 64 bytes (raw X and Y).
     */
    private void deriveSessionKey(byte[] others) {
        CasaLog.info("otherp=" + UiUtils.toHex(others));
        if (keyPairGenerator == null || publicKey == null || others == null || others.length != 64
                || (stateFlags & GFLAG_CONNECTED) == 0 || (stateFlags & (GFLAG_SENTPASS | GFLAG_HASSEC)) != 0) {
            return;
        }
        stateFlags |= GFLAG_SENTPASS;
        try {
            final KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            CasaLog.info("keyagreement " + agreement);
            agreement.init(privateKey);
            // The peer's raw coordinates become an EC public key; the local public key is passed
            // to DeviceKey alongside them.
            agreement.doPhase(new DeviceKey(0, others, true).toPublicKey(publicKey), true);
            final byte[] sec = agreement.generateSecret();
            // Reverses the ECDH secret's byte order before hashing it, so the digest is taken over
            // the reversed bytes.
            UiUtils.reverseInPlace(sec, 0, sec.length);
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] dig = digest.digest(sec);
            final int len = dig.length / 2;
            sessionKey = new byte[len];
            for (int i = 0; i < len; i++) {
                // Folds the 32-byte SHA-256 digest into 16 bytes by XORing its two halves; for
                // example dig[0]=0x12 and dig[16]=0x34 give sessionKey[0]=0x26.
                sessionKey[i] = (byte) (dig[i] ^ dig[i + len]);
            }
            // Set only after the key is fully built, so an exception leaves sessionKey unchanged
            // and GFLAG_HASSEC clear.
            stateFlags |= GFLAG_HASSEC;

        } catch (Exception e) {
            CasaLog.error("createKey " + e, e);
        }

    }

    /**
     * Turns a raw 64-byte signature (r then s, each little-endian) into the DER SEQUENCE of two
     * INTEGERs that java.security.Signature expects. The caller's array is reversed in place and
     * stays changed.
     */
    private byte[] encodeSignature(byte[] data) {
        UiUtils.reverseInPlace(data, 0, 32);
        UiUtils.reverseInPlace(data, 32, 32);

        // A DER INTEGER is signed, so a value whose top bit is set needs a leading 0x00; rneg and
        // sneg each add that byte.
        final boolean rneg = data[0] < 0, sneg = data[32] < 0;
        final int rskip = leadingZeros(data, 0), sskip = leadingZeros(data, 32);

        // line up sequence: 0x30 (0x02 len, minimal r bytes) (0x02 len, minimal s bytes)
        final byte[] sign = new byte[70 + (rneg ? 1 : 0) + (sneg ? 1 : 0) - rskip - sskip];
        sign[0] = 0x30;
        sign[1] = (byte) (sign.length - 2);

        sign[2] = 0x02;
        sign[3] = (byte) ((rneg ? 33 : 32) - rskip);
        // With a pad byte, r starts at offset 5 and offset 4 keeps the array's initial 0x00, which
        // serves as the pad.
        int ofs = rneg ? 5 : 4;
        System.arraycopy(data, rskip, sign, ofs, 32 - rskip);
        ofs += 32 - rskip;

        sign[ofs++] = 0x02;
        sign[ofs++] = (byte) ((sneg ? 33 : 32) - sskip);
        // Skips one still-zero byte to act as s's sign pad, in the same way as for r.
        ofs += sneg ? 1 : 0;
        System.arraycopy(data, 32 + sskip, sign, ofs, 32 - sskip);

        return sign;
    }

    /**
     * Counts leading zero bytes that DER lets you drop. It stops at 31 so at least one byte
     * remains, and it keeps a zero whose next byte has its top bit set, because that zero is the
     * sign pad. Examples: 00 00 7F gives 2 and 00 80 gives 0.
     */
    private static int leadingZeros(byte[] data, int start) {
        int skip = 0;
        while (skip < 31 && data[start + skip] == 0 && data[start + skip + 1] >= 0) {
            skip++;
        }
        return skip;
    }

    /**
     * A failure is only logged and leaves the key fields null, which makes sendPublicKey and
     * deriveSessionKey return early.
     */
    private void generateKeyPair() {
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("EC");
            CasaLog.info("kp " + keyPairGenerator);
            keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
            final KeyPair pair = keyPairGenerator.generateKeyPair();
            if (pair != null) {
                publicKey = (ECPublicKey) pair.getPublic();
                privateKey = (ECPrivateKey) pair.getPrivate();
                CasaLog.info("public=" + publicKey + " x=" + UiUtils.toHex(publicKey.getW().getAffineX().toByteArray()) + " y=" + UiUtils.toHex(publicKey.getW().getAffineY().toByteArray()));
            }
        } catch (Exception e) {
            CasaLog.error("kp: " + e, e);
        }
    }

    /**
     * Returns false, and the caller marks access denied, when there is no session key, no network
     * info or no key store entry, or when building or writing the packet throws.
     */
    private boolean sendAuthentication() {
        CasaLog.info("sendAuthentication");
        final Network2 network = getNetworkInfo();
        if (sessionKey == null || network == null) {
            return false;
        }
        final KeyStore.KeyEntry master = network.getKeyStoreEntry();
        if (master == null) {
            return false;
        }
        final AuthenticatedPacket pkt = new AuthenticatedPacket(this, AuthType.AuthTypeVisitor, 50, true, 6);
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(master.getKey());
            // The encoded public key ends with the X and Y coordinates; each 32-byte half is
            // reversed to little-endian to match the byte order used on the wire.
            final byte[] enc = publicKey.getEncoded().clone();
            UiUtils.reverseInPlace(enc, enc.length - 64, 32);
            UiUtils.reverseInPlace(enc, enc.length - 32, 32);
            digest.update(enc, enc.length - 64, 64);
            // Stores SHA-256(master key, local X and Y, session key) so that the 32-byte digest in
            // the peer's command 5 reply can be compared with it.
            expected_auth_digest = digest.digest(sessionKey);

            // Payload: sub-command 4, the key store entry id, then SHA-256(master key,
            // responseData, session key) as proof of the shared master key.
            pkt.writeByte(4);
            pkt.writeByte(master.getId());

            final MessageDigest simpleDigest = MessageDigest.getInstance("SHA-256");
            simpleDigest.update(master.getKey());
            simpleDigest.update(getResponseData());
            final byte[] dig = simpleDigest.digest(sessionKey);
            CasaLog.info("auth digest=" + UiUtils.toHex(dig));
            pkt.write(dig);

            CasaLog.info("BT: auth=" + UiUtils.toHex(pkt.getBytes()));
            writeSignedData(pkt, (hasSession() ? getSession().notifyTask : pairingChannel).characteristic);
        } catch (Exception e) {
            CasaLog.error("sendAuthentication " + e, e);
            return false;
        }
        return true;

    }

    /**
     * GFLAG_PUBKEY limits this to one send per connection. The message is ACMD_pubkey followed by
     * X and Y in little-endian order, with a trailing 1 when a gateway session exists.
     */
    private void sendPublicKey() {
        if ((stateFlags & GFLAG_PUBKEY) != 0 || publicKey == null) {
            return;
        }
        stateFlags |= GFLAG_PUBKEY;
        final byte[] enc = publicKey.getEncoded().clone();
        UiUtils.reverseInPlace(enc, enc.length - 64, 32);
        UiUtils.reverseInPlace(enc, enc.length - 32, 32);
        final ByteWriter writer = new ByteWriter(65);

        try {
            writer.writeByte(ACMD_pubkey);
            writer.write(enc, enc.length - 64, 64);
            if (hasSession()) {
                writer.write(1);
            }
        } catch (IOException e) {
            CasaLog.error("connectionOpened: " + e, e);
        }

        // The write goes to the same channel that getAwaitingAction returns; success or failure is
        // only logged.
        CasaLog.info((hasSession() ? getSession().notifyTask : pairingChannel).writeValue(writer, 2, false) ? ("written publickey " + UiUtils.toHex(enc).substring((enc.length - 64) * 2)) : "failed to write publickey");
    }

    // BT commands
    private final static int ACMD_version = 0x01;
    private final static int ACMD_pubkey = 0x02;
    private final static int ACMD_auth = 0x03;

    // Connection stages
    private final static int GFLAG_CONNECTED = 0x01;
    private final static int GFLAG_SENTKEY = 0x02;
    private final static int GFLAG_PUBKEY = 0x04;
    private final static int GFLAG_SENTPASS = 0x08;
    private final static int GFLAG_HASSEC = 0x10;
    private final static int GFLAG_SESSIONKEY = 0x20;
    private final static int GFLAG_RECVAUTH = 0x40;

    // State variables
    private int stateFlags = 0;
    /**
     * Starts as denied and is overwritten by the auth replies handled in receiveData.
     */
    private AccessRole accessRole = AccessRole.RoleDenied;
    private ECPublicKey publicKey;
    private ECPrivateKey privateKey;
    /**
     * Set by sendAuthentication and read in receiveData's command 5 branch.
     */
    private byte[] expected_auth_digest;

    private KeyPairGenerator keyPairGenerator;

    /**
     * 16-byte key from deriveSessionKey; while it is null, encryptPacket and handleRaw do nothing.
     */
    private byte[] sessionKey;

    private DeviceAction pairingChannel;

    @Override
    protected void handleConnectionOpened(BluetoothGatt btGatt) {
        // A new key pair is made on each open, so keys from an earlier connection are never
        // reused.
        super.handleConnectionOpened(btGatt);
        stateFlags |= GFLAG_CONNECTED;
        generateKeyPair();
        if (!hasSession()) {
            if (pairingChannel != null) {
                // Any earlier pairing channel is finished as failed before a new one replaces it.
                finishAction(pairingChannel, false);
            }
            pairingChannel = createInitialAction();
            pairingChannel.noRedirect = true;
            dispatchAction(pairingChannel);
        }
    }

    // prefixes the counter, encrypts the payload in CTR mode and appends the CMAC
    @Override
    protected void encryptPacket(ByteWriter writer, int counter) {
        // Without a session key the writer is left untouched, so the packet goes out as plaintext.
        if (sessionKey == null) {
            return;
        }
        try {
            final byte[] cnt = new byte[4];
            UiUtils.writeInt(cnt, 0, counter);
            writer.prepend(cnt, 0, cnt.length);
            final byte[] ctr = getResponseData().clone();
            UiUtils.writeInt(ctr, 4, counter);
            CmacCipher.ctrEncrypt(sessionKey, ctr, writer.getBuffer(), 4, writer.getCount() - 4);
            final CmacCipher saes = new CmacCipher(sessionKey);
            saes.update(writer.getBuffer(), 0, writer.getCount());
            final byte[] dig = new byte[16];
            saes.finish(dig);
            writer.write(dig);
            CasaLog.info("encrypted packet: " + UiUtils.toHex(writer.getBytes()));
        } catch (Exception e) {
            CasaLog.error(this + " encrypt: " + e, e);
        }
    }

    @Override
    protected boolean verifyResponse(DeviceKey pubkey, byte[] cmpdata, byte[] signature) {
        if (pubkey == null || cmpdata == null || signature == null) {
            CasaLog.info(this + " ecc_verify: null");
            return false;
        }

        final ECPublicKey ecdevicekey = pubkey.toPublicKey(publicKey);
        if (ecdevicekey != null) {
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(cmpdata);

                // This digest is only logged; the Signature object hashes cmpdata again on its
                // own.
                CasaLog.info("shadigest=" + UiUtils.toHex(digest.digest()));

                final Signature publicSignature = Signature.getInstance("SHA256withECDSA", "AndroidOpenSSL");
                CasaLog.info("provider=" + publicSignature.getProvider() + " algo=" + publicSignature.getAlgorithm());
                publicSignature.initVerify(ecdevicekey);
                publicSignature.update(cmpdata);

                if (publicSignature.verify(encodeSignature(signature))) {
                    CasaLog.info(this + " ecc_verify: ok");
                    return true;
                }
                CasaLog.info(this + " ecc_verify: no");
            } catch (Exception e) {
                CasaLog.error(this + "ecc_verify failed " + e, e);
            }
        } else {
            CasaLog.info(this + " ecc_verify: failed to get ECPublicKey");
        }

        return false;
    }

    // checks the packet counter and the CMAC, then decrypts the payload in place
    @Override
    protected boolean handleRaw(DataReader input, int incoming) {
        if (sessionKey == null) {
            return false;
        }
        try {
            int cnt = incoming == 0 ? readCount : writeCount;
            int rc = input.readFixed32();
            // First frame with a stored counter of 0: a negative counter is made acceptable by
            // setting cnt to rc-1. For example rc=-5 gives cnt=-6 and diff=1.
            if (cnt == 0 && rc < 0) {
                cnt = rc - 1;
            }
            CasaLog.info("rc=" + rc);
            final int diff = rc - cnt;
            if (diff > 0 && diff < 100) {

                final CmacCipher saes = new CmacCipher(sessionKey);
                // The CMAC covers everything except the trailing 16-byte tag, matching
                // encryptPacket.
                saes.update(input.getBuffer(), 0, input.getCount() - 16);
                final byte[] dig = new byte[16];
                saes.finish(dig);

                if (UiUtils.matches(dig, 0, input.getBuffer(), input.getCount() - 16, 16)) {
                    final byte[] ctr = getResponseData().clone();
                    UiUtils.writeInt(ctr, 0, rc);
                    // Decrypts in place between the 4-byte counter and the tag; the reader is
                    // already past the counter, so the next read returns the first plaintext byte.
                    CmacCipher.ctrEncrypt(sessionKey, ctr, input.getBuffer(), 4, input.getCount() - 16 - 4);
                    CasaLog.info("decrypted: " + UiUtils.toHex(input.getBuffer()));
                } else {
                    CasaLog.info("cmac failed: expected=" + UiUtils.toHex(dig) + " got=" + UiUtils.toHex(input.getBuffer()).substring((input.getCount() - 16) * 2));
                    return false;
                }

                // The counter is stored only after the CMAC has passed, so a forged frame cannot
                // move it forward.
                if (incoming == 0) {
                    readCount = rc;
                } else {
                    writeCount = rc;
                }

                // Hides the tag from later reads.
                input.setLimit(input.getCount() - 16);

                return true;
            }
        } catch (Exception e) {
            CasaLog.error(this + " decrypt: " + e, e);
        }
        return false;
    }

    @Override
    protected byte[] transformData(byte[] incoming) {
        CasaLog.info("decrypt data=" + UiUtils.toHex(incoming));
        final DataReader input = new DataReader(incoming);
        // Decodes with the write counter and returns the plaintext payload, or the original bytes
        // unchanged if decoding fails.
        return handleRaw(input, 1) ? input.readRemaining() : incoming;
    }

    @Override
    protected void receiveData(byte[] incoming) throws IOException {
        CasaLog.info("readIncomingState " + UiUtils.toHex(incoming));
        final DataReader input = new DataReader(incoming);
        final BluetoothGateway gateway = hasSession() ? getSession() : null;

        // Before GFLAG_SESSIONKEY is set, packets are plaintext handshake commands. A break from
        // the switch disconnects, while an unknown command is ignored.
        if ((this.stateFlags & GFLAG_SESSIONKEY) == 0) {
            final int cmd = input.readByte() & 0xff;
            switch (cmd) {
                case ACMD_version:
                    // 22 bytes: protocol version, MTU, 2-byte unit id, 2-byte flags and 16 bytes
                    // of responseData, which later seeds the CTR counter blocks and the auth
                    // digest.
                    if (input.available() >= 22) {
                        int protocolVer = input.readByte();
                        // A version lower than the stored one breaks out of the switch and
                        // disconnects.
                        if (protocolVer < protocolVersion) {
                            CasaLog.info(this + " readIncomingState: wrong protocol " + protocolVer);
                            break;
                        }
                        this.protocolVersion = protocolVer;
                        this.mtu = input.readByte();
                        unitId = input.readUnsignedShort();
                        flags = input.readUnsignedShort();
                        this.responseData = input.readBytes(16);
                        CasaLog.info("BT: ProtocolVersion=" + this.protocolVersion + " MTU=" + this.mtu + " Unit=" + unitId + " Flags=" + flags);
                        return;
                    }
                    break;

                case ACMD_pubkey:
                    if (input.available() >= 64) {
                        deriveSessionKey(input.readBytes(64));
                        return;
                    } else {
                        CasaLog.info("BT: too short publicKey");
                    }
                    break;

                case ACMD_auth:
                    // From this point every packet is expected to be encrypted, even when sending
                    // the auth packet fails.
                    stateFlags |= GFLAG_SESSIONKEY;
                    if (!sendAuthentication()) {
                        accessRole = AccessRole.RoleDenied;
                        stateFlags |= GFLAG_RECVAUTH;
                        CasaLog.info("access_role " + accessRole);
                        if (gateway != null) {
                            gateway.onPaused();
                        }
                        scheduleDispatch(0);
                    }
                    return;
                default:
                    return;

            }
            disconnect();
            return;
        }

        // Encrypted commands; a frame that fails handleRaw is dropped silently.
        if (handleRaw(input, 0)) {
            final int cmd = input.readByte() & 0xff;
            switch (cmd) {
                case 5:
                    final byte authType = input.readByte();

                    accessRole = AccessRole.fromOrdinal(authType);

                    // A nonzero role counts only if the peer's 32-byte digest equals
                    // expected_auth_digest, which proves the peer derived the same session key
                    // from the same master key.
                    if (authType > 0) {
                        final byte[] dig = input.readBytes(32);
                        if (!Arrays.equals(dig, expected_auth_digest)) {
                            CasaLog.info("auth failed expected=" + UiUtils.toHex(expected_auth_digest) + " got=" + UiUtils.toHex(dig));
                            accessRole = AccessRole.RoleDenied;
                        }
                    }

                    CasaLog.info("access_role " + accessRole);
                    stateFlags |= GFLAG_RECVAUTH;

                    if (gateway != null) {
                        gateway.onPaused();
                    }
                    scheduleDispatch(0);
                    break;

                case 6:
                    if (gateway != null) {
                        gateway.onDataReceived(input);
                    }
                    break;

                case 7:
                    if (gateway != null) {
                        gateway.onWrongState(input);
                    }
                    break;

                case 9:
                    if (gateway != null) {
                        final NetworkConfiguration handler = gateway.getProtocolHandler();
                        if (handler != null) {
                            handler.enqueueNotify(input);
                        }
                    }
                    break;

                case 10:
                    dispatchEvent(new DeviceEvent(BluetoothEvent.Event_wasUnpaired));
                    break;

                case 12:
                    accessRole = AccessRole.fromOrdinal(input.readByte());

                    CasaLog.info("sigauth access_role " + accessRole);
                    stateFlags |= GFLAG_RECVAUTH;

                    // The event status is GATT_SUCCESS when the received role includes RoleAdmin
                    // and GATT_FAILURE otherwise.
                    final boolean autherror = accessRole.includes(AccessRole.RoleAdmin);
                    if (gateway != null) {
                        gateway.onStatusChanged(autherror);
                    }
                    DeviceEvent event = new DeviceEvent(BluetoothEvent.Event_wasAuthBySig);
                    event.characteristic = findCharacteristic(BluetoothConnector.uuidCa52);
                    event.status = autherror ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
                    dispatchEvent(event);
                    break;

                case 255:
                    if (gateway != null) {
                        gateway.logIncoming(input);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected synchronized void onReset() {
        // Falls back to 23, the default BLE ATT MTU, until a larger one is requested.
        this.mtu = 23;
        if (gatt == null) {
            return;
        }
        this.connectTime = System.currentTimeMillis();

        // request larger MTU size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // wait releases this object's lock for up to 10 ms before requesting the MTU.
                wait(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.mtu = 158;
            // On success, service discovery is started from onMtuChanged; otherwise it starts
            // directly below.
            if (gatt != null && gatt.requestMtu(this.mtu)) {
                CasaLog.info(this + " requested mtu " + this.mtu);
                return;
            } else {
                CasaLog.info(this + " mtu request failed");
            }
        }
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    @Override
    protected void resetConnection() {
        // Clearing the keys and flags makes the next connection repeat the whole handshake.
        super.resetConnection();
        if (pairingChannel != null) {
            finishAction(pairingChannel, false);
            pairingChannel = null;
        }
        publicKey = null;
        privateKey = null;
        sessionKey = null;
        keyPairGenerator = null;
        stateFlags = 0;
    }

    @Override
    public AccessRole getDenialReason() {
        // Never returns null.
        return accessRole != null ? accessRole: AccessRole.RoleDenied;
    }

    @Override
    protected DeviceAction getAwaitingAction() {
        return hasSession() ? getSession().notifyTask: pairingChannel;
    }

    @Override
    public void requestStatus() {
        // Nothing is sent before the connection has opened. The public key goes out once per
        // connection, and the send time is recorded in timestamps[6].
        if ((stateFlags & GFLAG_CONNECTED) == 0 ) {
            return;
        }
        if ((stateFlags & GFLAG_SENTKEY) == 0) {
            stateFlags |= GFLAG_SENTKEY;
            sendPublicKey();
            timestamps[6] = System.currentTimeMillis();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status) {
        CasaLog.info("onCharacteristicRead " + btGatt + " characteristic=" + characteristic + " status=" + status);

        if (matchUuid(characteristic.getUuid(), BluetoothConnector.uuidCa52)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] value = characteristic.getValue();
                // A successful read is handled 100 ms later on the connector's handler.
                getConnector().getHandler().postDelayed(new CharacteristicReadTask(this, value, btGatt), 100);
            } else {
                hasError = true;
                CasaLog.info("onCharacteristicRead " + btGatt.getDevice().getAddress() + " status = " + status);
                disconnect();

                // hasError was just set, so the retry is always scheduled after 1000 ms.
                scheduleDispatch(hasError ? 1000 : 0);
            }
            return;
        }
        super.onCharacteristicRead(btGatt, characteristic, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt btGatt, int mtu, int status) {
        super.onMtuChanged(btGatt, mtu, status);
        CasaLog.info("onMtuChanged: " + btGatt.getDevice().getAddress() + " status=" + status + " mtu=" + mtu);
        // Locks the same object as the synchronized onReset, and discovers services whatever the
        // MTU status.
        synchronized (this) {
            if (gatt != null) {
                gatt.discoverServices();
            }
        }
    }

    @Override
    public String toString() {
        // Reports only whether a session key exists, never its bytes.
        return super.toString() + " key=" + (sessionKey != null ? "set" : "none");
    }
}
