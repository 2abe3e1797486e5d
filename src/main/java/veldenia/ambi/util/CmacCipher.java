/*
 * Computes an AES-CMAC tag over data fed in pieces, and separately offers AES counter-mode
 * encryption in place. The MAC state is the chaining block outputBlock plus up to 16 pending bytes
 * in buffer. update encrypts every complete block except the last, and finish applies a subkey to
 * that last block, encrypts it and writes the 16-byte tag. Both paths use single-block AES in ECB
 * mode as their primitive.
 */
package veldenia.ambi.util;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class CmacCipher {
    /**
     * Holds the pending final block; bufferLength counts its valid bytes, from 0 to 16.
     */
    private final byte[] buffer = new byte[16];
    /**
     * Running CBC chaining value, which starts as all zeros.
     */
    private final byte[] outputBlock = new byte[16];
    private int bufferLength;
    private final Cipher cipher;
    private static final int BLOCK_SIZE = 16;

    @SuppressLint("GetInstance")
    public CmacCipher(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        this.cipher = createCipher(key);
    }

    /**
     * Changes dst in place, XORing in exactly 16 bytes of src starting at srcOffset.
     */
    private void xorBlock(byte[] src, int srcOffset, byte[] dst) {
        for(int i = 0; i < 16; i++) {
            dst[i] ^= src[i + srcOffset];
        }
    }
    /**
     * Shifts a 128-bit big-endian value left by one bit. It works in place because each dst[i] is
     * written only after src[i] and src[i+1] have been read.
     */
    private void leftShiftBlock(byte[] src, byte[] dst) {
        for(int i = 0; i < 15; i++) {
            dst[i] = (byte) ((src[i] << 1) | ((src[i + 1] & 0x80) >> 7));
        }
        dst[15] = (byte) (src[15] << 1);
    }

    private static void xorInto(byte[] block, byte[] out, int outOffset, int length) {
        for(int i = 0; i < length; i++) {
            out[i + outOffset] ^= block[i];
        }
    }

    /**
     * XORs an AES-CTR keystream into buffer from offset for length bytes, so the same call both
     * encrypts and decrypts. The counter restarts at 0 on each call and is put into iv at offset
     * 12 through UiUtils.putInt. Example: length 40 uses counters 0 and 1 for two full blocks,
     * then counter 2 for the last 8 bytes.
     */
    public static void ctrEncrypt(byte[] key, byte[] iv, byte[] buffer, int offset, int length) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, ShortBufferException {
        Cipher cipher = createCipher(key);
        byte[] block = new byte[BLOCK_SIZE];
        int counter = 0;
        while(length >= BLOCK_SIZE) {
            UiUtils.putInt(iv, BLOCK_SIZE - 4, counter);
            cipher.update(iv, 0, BLOCK_SIZE, block, 0);
            ++counter;
            xorInto(block, buffer, offset, 16);
            length -= BLOCK_SIZE;
            offset += BLOCK_SIZE;
        }

        // A trailing partial block uses only the first length bytes of the keystream.
        if(length > 0) {
            UiUtils.putInt(iv, BLOCK_SIZE - 4, counter);
            cipher.update(iv, 0, BLOCK_SIZE, block, 0);
            xorInto(block, buffer, offset, length);
        }
    }

    @SuppressLint("GetInstance")
    private static Cipher createCipher(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // ECB without padding means each update call encrypts exactly the whole 16-byte blocks it
        // is given.
        Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    /**
     * Returns the first four bytes of the tag read as a big-endian int, as DataInputStream.readInt
     * reads them.
     */
    public int computeIntTag() throws IOException {
        byte[] b = new byte[16];
        finish(b);
        return new DataReader(b).readInt();
    }

    public void finish(byte[] tag) {
        byte[] block = new byte[16];

        try {
            // Encrypting the zero block in place gives L, from which both subkeys are derived.
            cipher.update(block, 0, 16, block, 0);
        } catch (ShortBufferException ex) {
            ex.printStackTrace();
        }

        // Derive subkey K1 from the encrypted zero block
        byte[] keyData;
        // K1 is L shifted left by one bit, with 0x87 XORed into the last byte when the bit shifted
        // out was set.
        if((block[0] & 0x80) != 0) {
            leftShiftBlock(block, block);
            keyData = block;
            block[15] = (byte) (block[15] ^ 0x87);
        } else {
            leftShiftBlock(block, block);
            keyData = block;
        }

        // A full final block is only XORed with K1, with no padding.
        if(bufferLength == 16) {
            xorBlock(keyData, 0, buffer);
        } else {
            // Incomplete last block: derive K2 and pad the block
            if((block[0] & 0x80) != 0) {
                // K2 comes from K1 by the same shift-and-0x87 step and overwrites block.
                leftShiftBlock(block, block);
                keyData = block;
                block[15] = (byte) (block[15] ^ 0x87);
            } else {
                leftShiftBlock(block, block);
                keyData = block;
            }

            // Padding is a single 0x80 byte followed by zeros. Example: with 5 bytes pending, byte
            // 5 becomes 0x80 and bytes 6 to 15 become zero. With no bytes pending, as for an empty
            // message, the whole block is padding.
            buffer[bufferLength] = -128;

            while(++bufferLength < 16) {
                buffer[bufferLength] = 0;
            }

            xorBlock(keyData, 0, buffer);
        }

        // The masked final block is chained into outputBlock and encrypted into tag, which must
        // hold at least 16 bytes.
        xorBlock(buffer, 0, outputBlock);

        try {
            cipher.update(outputBlock, 0, 16, tag, 0);
        } catch(ShortBufferException ex) {
            ex.printStackTrace();
        }

        bufferLength = 0;
    }

    /**
     * Appends length bytes of b starting at offset. The latest block is held back in buffer even
     * when it is full, because finish must know whether the last block is complete.
     */
    public void update(byte[] b, int offset, int length) {
        int count;
        // First tops up the pending bytes. The pending block is encrypted only when it is full and
        // more input follows; otherwise it stays pending.
        if(bufferLength > 0) {
            count = Math.min(16 - bufferLength, length);
            System.arraycopy(b, offset, buffer, bufferLength, count);
            bufferLength += count;
            if(bufferLength < 16 || length == count) {
                return;
            }

            // CBC step: XOR the full pending block into outputBlock and encrypt it in place.
            xorBlock(buffer, 0, outputBlock);

            try {
                cipher.update(outputBlock, 0, 16, outputBlock, 0);
            } catch (ShortBufferException ex) {
                ex.printStackTrace();
            }

            offset += count;
            length -= count;
        }

        // Keep the last block buffered so finish() can apply the subkey
        while(length > 16) {
            // The loop runs only while more than 16 bytes remain, so an exactly full tail stays
            // pending. Example: 40 bytes from empty encrypts 16, then 16 more, and keeps the last
            // 8.
            xorBlock(b, offset, outputBlock);

            try {
                cipher.update(outputBlock, 0, 16, outputBlock, 0);
            } catch (ShortBufferException ex) {
                ex.printStackTrace();
            }

            offset += 16;
            length -= 16;
        }

        // What remains becomes the new pending block: 1 to 16 bytes, or 0 only when no input was
        // given.
        bufferLength = length;
        if(bufferLength != 0) {
            System.arraycopy(b, offset, buffer, 0, length);
        }
    }
}
