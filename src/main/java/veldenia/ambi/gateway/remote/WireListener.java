/*
 * Callbacks a Wire drives: onMessage from dispatch, and onOpened after sendOpen.
 */
package veldenia.ambi.gateway.remote;

interface WireListener {
    void onMessage(Telegram telegram, Wire wire);

    void onOpened(Wire wire);
}
