package veldenia.ambi.model;

/**
 * What is the owner of a fixture
 */

public enum FixtureOwner {
	FixtureOwnerUnknown, //!< Unknown owner, default
	FixtureOwnerShared,
	FixtureOwnerSelf;

	/**
	 * Any out-of-range index, including a negative one, maps to FixtureOwnerUnknown, never null.
	 */
	public static FixtureOwner fromIndex(int i) {
		if (i >= 0 && i < VALUES.length) {
			return VALUES[i];
		}
		return FixtureOwnerUnknown;
	}

	private static final FixtureOwner[] VALUES = values();
}
