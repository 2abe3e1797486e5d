/*
 * Dialog button listener that aborts its ConflictChecker; the button pressed is ignored.
 */
package veldenia.ambi.pages;

import android.content.DialogInterface;

class DismissClickListener2
implements DialogInterface.OnClickListener {
    final ConflictChecker target;

    DismissClickListener2(ConflictChecker conflictChecker) {
        this.target = conflictChecker;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        this.target.abort();
    }
}
