/*
 * Gives each UpdateState constant a fixed case number from 1 to 7, indexed by its ordinal, so the
 * numbers do not depend on the enum's declaration order. Ordinals with no entry keep the array's
 * default 0.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.UpdateState;

/**
 * Switch table for the ordinals of {@link UpdateState}.
 */
class UpdateStateSwitchMap {
    /**
     * Sized to the enum's values() so every ordinal has a slot.
     */
    static final int[] $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState = new int[UpdateState.values().length];

    static {
        // Each entry has its own try, so if a constant is absent from the enum at run time,
        // NoSuchFieldError skips only that entry and the rest still load.
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateDownloading.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateConnecting.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateStarting.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateUploading.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateVerifying.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateFailed.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateSucceeded.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
