/*
 * Maps each PresenceStatus ordinal to a case number: None to 1, Activity to 2 and Lingering to 3,
 * while any other ordinal keeps 0.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.PresenceStatus;

/**
 * Ordinal lookup table used by switches over {@link PresenceStatus}.
 */
class PresenceStatusSwitchMap {
    static final int[] $SwitchMap$veldenia$ambi$model$PresenceStatus = new int[PresenceStatus.values().length];

    static {
        // Each assignment has its own try, so a constant missing from the loaded enum is skipped
        // and the others are still filled.
        try {
            $SwitchMap$veldenia$ambi$model$PresenceStatus[PresenceStatus.PresenceStatusNone.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$PresenceStatus[PresenceStatus.PresenceStatusActivity.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$model$PresenceStatus[PresenceStatus.PresenceStatusLingering.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
