/*
 * Fills, once at class initialization, a table from each EventType constant to a fixed case number
 * from 1 to 31. Entries are written by constant name, so the numbers do not depend on the enum's
 * declared order. A switch over EventType can therefore key on these numbers.
 */
package veldenia.ambi.model;

/* Ordinal lookup table for switches over EventType. */
class EventTypeSwitchMap {
    /**
     * Sized by EventType.values().length, which gives 31 slots for the 31 constants. Every slot
     * receives a number below, and a slot left unset would read 0 and match no case.
     */
    static final int[] $SwitchMap$veldenia$ambi$model$EventType = new int[EventType.values().length];

    static {
        // Each entry has its own try, so a NoSuchFieldError for one constant is swallowed and the
        // remaining entries are still written.
        try {
            // For most constants the case is its position plus one: unlimitedAccessWasAuthorized
            // at position 0 gets 1, and unitWasAdded at position 3 gets 4.
            $SwitchMap$veldenia$ambi$model$EventType[EventType.unlimitedAccessWasAuthorized.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.photoWasAdded.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.photoWasRemoved.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.unitWasAdded.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.unitWasChanged.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.unitStateWasChanged.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.unitPendingWasChanged.ordinal()] = 7;
        } catch (NoSuchFieldError e7) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.unitWasRemoved.ordinal()] = 8;
        } catch (NoSuchFieldError e8) {
        }
        try {
            // parameterValueChanged, at position 8, gets 9, and the control, scene and network
            // groups follow in declared order.
            $SwitchMap$veldenia$ambi$model$EventType[EventType.parameterValueChanged.ordinal()] = 9;
        } catch (NoSuchFieldError e9) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.controlWasAdded.ordinal()] = 10;
        } catch (NoSuchFieldError e10) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.controlWasMoved.ordinal()] = 11;
        } catch (NoSuchFieldError e11) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.controlWasRemoved.ordinal()] = 12;
        } catch (NoSuchFieldError e12) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.sceneWasAdded.ordinal()] = 13;
        } catch (NoSuchFieldError e13) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.sceneWasChanged.ordinal()] = 14;
        } catch (NoSuchFieldError e14) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.sceneStateWasChanged.ordinal()] = 15;
        } catch (NoSuchFieldError e15) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.sceneWasRemoved.ordinal()] = 16;
        } catch (NoSuchFieldError e16) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.networkWasAdded.ordinal()] = 17;
        } catch (NoSuchFieldError e17) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.networkWasChanged.ordinal()] = 18;
        } catch (NoSuchFieldError e18) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.networkWasRemoved.ordinal()] = 19;
        } catch (NoSuchFieldError e19) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.networkWillUpdate.ordinal()] = 20;
        } catch (NoSuchFieldError e20) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.networkWasSynced.ordinal()] = 21;
        } catch (NoSuchFieldError e21) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.networkOnlineChanged.ordinal()] = 22;
        } catch (NoSuchFieldError e22) {
        }
        try {
            // deviceFound, at position 22, gets 23. The device group ends at 25, and
            // activeNetworkSelected takes 26.
            $SwitchMap$veldenia$ambi$model$EventType[EventType.deviceFound.ordinal()] = 23;
        } catch (NoSuchFieldError e23) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.deviceLost.ordinal()] = 24;
        } catch (NoSuchFieldError e24) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.deviceIgnoreChanged.ordinal()] = 25;
        } catch (NoSuchFieldError e25) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.activeNetworkSelected.ordinal()] = 26;
        } catch (NoSuchFieldError e26) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.fixtureWasLoaded.ordinal()] = 27;
        } catch (NoSuchFieldError e27) {
        }
        try {
            // The cell entries depart from declared order: cellWasAdded, at position 28, gets 28,
            // while cellWasChanged, declared before it at position 27, gets 29 below.
            $SwitchMap$veldenia$ambi$model$EventType[EventType.cellWasAdded.ordinal()] = 28;
        } catch (NoSuchFieldError e28) {
        }
        try {
            // Code keyed on these numbers must therefore use 29 for cellWasChanged and 28 for
            // cellWasAdded, not position plus one.
            $SwitchMap$veldenia$ambi$model$EventType[EventType.cellWasChanged.ordinal()] = 29;
        } catch (NoSuchFieldError e29) {
        }
        try {
            $SwitchMap$veldenia$ambi$model$EventType[EventType.cellWasRemoved.ordinal()] = 30;
        } catch (NoSuchFieldError e30) {
        }
        try {
            // nearbyUnitsChanged, the last constant at position 30, takes 31, so every number from
            // 1 to 31 is used exactly once.
            $SwitchMap$veldenia$ambi$model$EventType[EventType.nearbyUnitsChanged.ordinal()] = 31;
        } catch (NoSuchFieldError e31) {
        }
    }
}
