package veldenia.ambi.pages;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Unit;

/**
 * Unit filter for a control-unit action: accepts every cell with a unit that has no Hue id.
 */
class UnitSelectAllListener implements SceneFilter {
    final ControlListener owner;

    UnitSelectAllListener(ControlListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean accept(Cell cell) {
        Unit unit = cell.getUnit();
        return unit != null && unit.getHueId() <= 0;
    }
}
