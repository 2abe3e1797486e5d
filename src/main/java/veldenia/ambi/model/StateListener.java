/*
 * Single-method callback interface; implementers receive one boolean flag per call.
 */
package veldenia.ambi.model;

public interface StateListener {

    void onStateChanged(boolean aConnected);
}
