/*
 * The steps of a sync run, from idle through image download.
 */
package veldenia.ambi.model;

public enum SyncState {
    STATE_NONE,
    STATE_STARTED,
    STATE_RESOLVE,
    STATE_LOGIN,
    STATE_UPLOAD_IMAGES,
    STATE_SYNC,
    STATE_DOWNLOAD_IMAGES
}
