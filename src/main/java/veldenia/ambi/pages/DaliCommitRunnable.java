package veldenia.ambi.pages;

import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitDetails;
import veldenia.ambi.util.DebugLog;

class DaliCommitRunnable implements Runnable {
    final UnitDetails daliData;
    final Unit store;
    final DaliDetailPage owner;

    DaliCommitRunnable(DaliDetailPage owner, UnitDetails data, Unit store) {
        this.owner = owner;
        this.daliData = data;
        this.store = store;
    }

    @Override
    public void run() {
        // Commits only while the details are still marked persistent. The flag is cleared first,
        // so a second run does not commit again.
        if (daliData.isPersistent()) {
            daliData.setPersistent(false);
            DebugLog.log("Committing DALI updates to network data with notifyChanged");
            this.store.markChanged(false, true);
        } else {
            DebugLog.log("notifyChanged elided... (or lost?");
        }

    }
}
