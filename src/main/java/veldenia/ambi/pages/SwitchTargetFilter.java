package veldenia.ambi.pages;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Unit;

/**
 * Unit filter for a switch button's control-lamp target: accepts cells with a dimmable unit that
 * has no Hue id, the same units the lamp choice list offers.
 */
class SwitchTargetFilter implements SceneFilter {
    @Override
    public boolean accept(Cell cell) {
        Unit unit = cell.getUnit();
        return unit != null && unit.getHueId() <= 0 && unit.hasLevelControl();
    }
}
