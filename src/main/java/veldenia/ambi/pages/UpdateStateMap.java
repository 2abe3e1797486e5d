/*
 * Maps each UpdateState constant's ordinal to a fixed case number from 1 to 7, in the listed
 * order, so switch code elsewhere can branch on stable numbers even if the enum's order changes.
 * Each assignment is guarded separately: a name absent from the loaded enum throws
 * NoSuchFieldError, which is ignored and leaves that slot at 0.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.bluetooth.UpdateState;

class UpdateStateMap {
    /**
     * Indexed by ordinal and sized to the current number of constants; a 0 in a slot matches no
     * case.
     */
    static final int[] $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState = new int[UpdateState.values().length];

    static {
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateConnecting.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateDownloading.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateStarting.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateUploading.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateVerifying.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateFailed.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$gateway$bluetooth$UpdateState[UpdateState.UpdateSucceeded.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
    }
}
