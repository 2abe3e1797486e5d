/*
 * Callback interface that receives a block of bytes through onBytes.
 */
package veldenia.ambi.gateway.bluetooth;

public interface BytesCallback {
    void onBytes(byte[] data);
}
