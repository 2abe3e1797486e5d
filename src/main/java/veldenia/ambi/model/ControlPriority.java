/*
 * Maps numeric control priorities from 1 to 15, with 0 undefined, to icon resources, where 0 means
 * no icon. The last seven constants are aliases that reuse earlier values, so several constants
 * share one number: ControlPriorityMax takes the smallest value (1) and ControlPriorityMin the
 * largest (15). Callers exchange the plain int from getValue, and iconFor turns such an int back
 * into an icon.
 */
package veldenia.ambi.model;

import veldenia.regent.R;

public enum ControlPriority {
    ControlPriorityUndefined(0, 0),
    ControlPriorityEmergency(1, R.drawable.icon_alert),
    ControlPriority2(2, 0),
    ControlPriorityManual(3, 0),
    ControlPriorityAutomationMin(4, 0),
    ControlPriorityOverrideDateTimer(5, R.drawable.icon_clock),
    ControlPriorityOverrideTimer(6, R.drawable.icon_clock),
    ControlPriority7(7, 0),
    ControlPriorityPresence(8, R.drawable.icon_presence),
    ControlPriority9(9, 0),
    ControlPriority10(10, 0),
    ControlPriorityDateTimer(11, R.drawable.icon_clock),
    ControlPriorityTimer(12, R.drawable.icon_clock),
    ControlPriority13(13, 0),
    ControlPriorityAutomationMax(14, R.drawable.icon_automation),
    ControlPriorityStartup(15, 0),
    ControlPriorityGeneric(ControlPriorityAutomationMax.getValue(), R.drawable.icon_automation),
    ControlPriorityMin(ControlPriorityStartup.getValue(), 0),
    ControlPriorityMax(ControlPriorityEmergency.getValue(), R.drawable.icon_alert),
    TimerPriorityOverridePresenceHigh(ControlPriorityOverrideDateTimer.getValue(), R.drawable.icon_clock),
    TimerPriorityOverridePresence(ControlPriorityOverrideTimer.getValue(), R.drawable.icon_clock),
    TimerPriorityHigher(ControlPriorityDateTimer.getValue(), R.drawable.icon_clock),
    TimerPriorityNormal(ControlPriorityTimer.getValue(), R.drawable.icon_clock);

    static final ControlPriority[] VALUES = values();
    private final int value, iconRes;

    ControlPriority(int value, int iconRes) {
        this.value = value;
        this.iconRes = iconRes;
    }

    public static int iconFor(int value) {
        // Scans in declaration order and returns on the first match, and every value from 0 to 15
        // has a non-alias constant declared before its aliases, so an alias never decides the
        // icon. For example, iconFor(14) gives ControlPriorityAutomationMax's icon_automation,
        // iconFor(7) gives 0, and an unknown value such as 99 also gives 0.
        for (ControlPriority prio : ControlPriority.values()) {
            if (prio.getValue() == value) {
                return prio.iconRes;
            }
        }
        return 0;
    }

    public int getValue() {
        return value;
    }
}
