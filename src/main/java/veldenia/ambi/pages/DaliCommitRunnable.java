/*
 * Commits pending DALI edits to the network data at most once per persistent flag. If the unit
 * details are flagged persistent, the flag is cleared and the owning unit is marked changed;
 * otherwise only a log line is written.
 */
package veldenia.ambi.pages;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitDetails;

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
        if (daliData.isPersistent()) {
            // The flag is cleared before markChanged, so a later run against the same data only
            // logs and does not mark the unit changed again.
            daliData.setPersistent(false);
            CasaLog.log("Committing DALI updates to network data with notifyChanged");
            this.store.markChanged(false, true);
        } else {
            CasaLog.log("notifyChanged elided... (or lost?");
        }

    }
}
