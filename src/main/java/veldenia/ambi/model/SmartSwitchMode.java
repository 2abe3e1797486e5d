/*
 * Smart switch modes decodable by index; the entries from SmartSwitch6 onward are named only by
 * their number.
 */
package veldenia.ambi.model;

/**
 * Smart Switch mode
 *
 */
public enum SmartSwitchMode {
	SmartSwitchDimAndSave,
	SmartSwitchCycleModes,
	SmartSwitchControlScenes,
	SmartSwitchCycleScenes,
	SmartSwitchActiveAndStandby,
	SmartSwitchNone,
	SmartSwitch6,
	SmartSwitch7,
	SmartSwitch8,
	SmartSwitch9,
	SmartSwitch10,
	SmartSwitch11,
	SmartSwitch12,
	SmartSwitch13,
	SmartSwitch14,
	SmartSwitch15,
	SmartSwitch16,
	SmartSwitch17,
	SmartSwitch18,
	SmartSwitch19;

	/**
	 * Any index from 0 to 19 decodes to a mode; values such as -1 or 20 return null instead of
	 * throwing.
	 */
	public static SmartSwitchMode fromIndex(int i) {
		if (i >= 0 && i < VALUES.length) {
			return VALUES[i];
		}
		return null;
	}

	static final SmartSwitchMode[] VALUES = values();
}
