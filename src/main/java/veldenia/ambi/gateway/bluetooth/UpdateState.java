package veldenia.ambi.gateway.bluetooth;

/**
 * Update phases in the order setState reports them, ending in failed or succeeded.
 */
public enum UpdateState {
    UpdateDownloading,
    UpdateConnecting,
    UpdateStarting,
    UpdateUploading,
    UpdateVerifying,
    UpdateFailed,
    UpdateSucceeded,
}
