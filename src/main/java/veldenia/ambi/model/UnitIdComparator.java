package veldenia.ambi.model;

import java.util.Comparator;

/**
 * Orders units by ascending device id, taking the difference of the two ids.
 */
class UnitIdComparator implements Comparator<Unit> {
	
	final AnimationScene owner;
	
	UnitIdComparator(AnimationScene owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Unit o1, Unit o2) {
		return o1.getDeviceId() - o2.getDeviceId();
	}

}
