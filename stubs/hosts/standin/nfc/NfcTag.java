/*
 * STAND-IN for an NFC tag (the NTAG memory of a battery-free switch or sensor), not the tag's
 * code. It holds its pages in memory and answers the commands the app sends through
 * MifareUltralight: PWD_AUTH (0x1B) answers when the password matches, READ (0x30) gives the four
 * pages from the one asked, WRITE (0xA2) stores one page. The phone's NFC stack is replaced by
 * the Robolectric shadow Technology (register it with @Config(shadows = NfcTag.Technology.class)).
 */
package standin.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class NfcTag {

    private static final Map<Tag, NfcTag> TAGS = new WeakHashMap<>();

    private final byte[] uid;
    private final byte[] password;
    private final byte[] memory;

    /** A tag with pages of 4 bytes, all 0, that answers PWD_AUTH for this 4-byte password. */
    public NfcTag(byte[] uid, byte[] password, int pages) {
        this.uid = uid;
        this.password = password;
        this.memory = new byte[pages * 4];
    }

    /** Writes data from page on, as the maker of the device fills the tag. */
    public void write(int page, byte[] data) {
        System.arraycopy(data, 0, memory, page * 4, data.length);
    }

    /** The 4 bytes of one page. */
    public byte[] read(int page) {
        return Arrays.copyOfRange(memory, page * 4, page * 4 + 4);
    }

    /** The tag as the phone's NFC stack hands it over when it comes into the field. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0});
        Tag tag = Tag.createMockTag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[] {nfcA, new Bundle()}, 0);
        TAGS.put(tag, this);
        return tag;
    }

    private byte[] answer(byte[] command) throws IOException {
        switch (command[0]) {
            case 0x1B:
                if (!Arrays.equals(password, Arrays.copyOfRange(command, 1, 5))) {
                    throw new IOException("Transceive failed");
                }
                return new byte[] {0, 0};
            case 0x30:
                byte[] pages = new byte[16];
                for (int i = 0; i < 16; i++) {
                    pages[i] = memory[(command[1] * 4 + i) % memory.length];
                }
                return pages;
            case (byte) 0xA2:
                write(command[1], Arrays.copyOfRange(command, 2, 6));
                return new byte[0];
            default:
                throw new IOException("Transceive failed");
        }
    }

    /** The phone's side of a tag technology (BasicTagTechnology), talking to the NfcTag it reads. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class Technology {

        @RealObject
        private TagTechnology technology;

        @Implementation
        protected void connect() {
            int selected = ReflectionHelpers.getField(technology, "mSelectedTechnology");
            technology.getTag().setConnectedTechnology(selected);
            ReflectionHelpers.setField(technology, "mIsConnected", true);
        }

        @Implementation
        protected void close() {
            ReflectionHelpers.setField(technology, "mIsConnected", false);
            technology.getTag().setTechnologyDisconnected();
        }

        @Implementation
        protected byte[] transceive(byte[] data, boolean raw) throws IOException {
            return TAGS.get(technology.getTag()).answer(data);
        }
    }
}
