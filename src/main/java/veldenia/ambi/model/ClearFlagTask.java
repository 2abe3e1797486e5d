/*
 * Runnable that clears the unit details' saveScheduled flag, then saves those details to the local
 * cache.
 */
package veldenia.ambi.model;

class ClearFlagTask implements Runnable {
    final UnitDetails details;

    ClearFlagTask(UnitDetails details) {
        this.details = details;
    }

    @Override
    public void run() {
        details.saveScheduled = false;
        UnitDetails.saveToLocalCache(details);
    }
}
