/*
 * Maps each DaylightMode ordinal to a fixed case number from 1 to 5, so switches can branch on
 * these numbers instead of on the enum's ordinals.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.DaylightMode;

class DaylightModeSwitchMap {
    static final int[] $SwitchMap$veldenia$ambi$model$DaylightMode;

    static {
        // The array is sized from the enum as loaded, so any constant not listed below keeps the
        // value 0.
        $SwitchMap$veldenia$ambi$model$DaylightMode = new int[DaylightMode.values().length];

        // If a constant is missing from the loaded enum, NoSuchFieldError is caught. That slot
        // stays 0 and class loading continues.
        try {
            $SwitchMap$veldenia$ambi$model$DaylightMode[DaylightMode.DaylightModeBasic.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$veldenia$ambi$model$DaylightMode[DaylightMode.DaylightModePassThrough.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$veldenia$ambi$model$DaylightMode[DaylightMode.DaylightModeNone.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$veldenia$ambi$model$DaylightMode[DaylightMode.DaylightModeOpenLoop.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$veldenia$ambi$model$DaylightMode[DaylightMode.DaylightModeClosedLoop.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }

    }
}
