/*
 * Composite whose units come from setUnits once a list has been given, else from FixtureComposite;
 * it never reports itself active.
 */
package veldenia.ambi.model;

import java.util.List;

public class FixedMemberScene extends FixtureComposite {
	
	private List<Unit> units = null;
	
	public void setUnits(List<Unit> units) {
		this.units = units;
	}

	public boolean isActive() {
		return false;
	}

	@Override
	public List<Unit> getUnits() {
		if (units == null) {
			return super.getUnits();
		}
		
		return units;
	}

}
