/*
 * Callback that receives a raw byte array of data.
 */
package veldenia.ambi.gateway.bluetooth;

public interface DataCallback {
    void onData(byte[] data);
}
