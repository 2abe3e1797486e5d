/*
 * Kinds of fixture, decodable from their index.
 */
package veldenia.ambi.model;

/**
 * Fixture type
 *
 */
public enum FixtureType {
	FixtureTypeLuminaire,
	FixtureTypeDriver,
	FixtureTypeBatterySwitch, //!< Battery-powered switch
	FixtureTypePushButton,
	FixtureTypeSensor,
	FixtureTypeBatterySensor;
	
	/**
	 * Maps an index back to a type; any index outside 0 to 5, such as -1 or 6, gives null.
	 */
	public static FixtureType fromIndex(int i) {
		if (i >= 0 && i < VALUES.length) {
			return VALUES[i];
		}
		return null;
	}

	static final FixtureType[] VALUES = values();
}
