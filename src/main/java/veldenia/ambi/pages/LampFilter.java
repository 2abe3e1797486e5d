/*
 * Accepts a cell only when it has a unit whose hue id is 0 or below and whose containsAll call
 * with a null array returns true; a cell without a unit is rejected.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Unit;

class LampFilter implements SceneFilter {
    final ControlListener owner;

    LampFilter(ControlListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(Cell cell) {
        Unit unit = cell.getUnit();
        return unit != null && unit.getHueId() <= 0 && unit.containsAll((int[]) null);
    }
}
