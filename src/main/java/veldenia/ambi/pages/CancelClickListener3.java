/*
 * Dialog button handler that aborts the owning conflict checker, whichever button index it
 * receives.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class CancelClickListener3 implements DialogInterface.OnClickListener {
    final ConflictChecker owner;

    CancelClickListener3(ConflictChecker conflictChecker) {
        owner = conflictChecker;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        owner.abort();
    }
}
