package veldenia.ambi.pages;

/**
 * Receives the access controls of the page's site or network. CloudResultCallback4 hands them to
 * CloudListRunnable on the UI thread.
 */
class AccessControlsCallback extends CloudResultCallback4 {

    AccessControlsCallback(SitePrivilegesPage page, String email) {
        super(page, email);
    }
}
