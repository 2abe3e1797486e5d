/*
 * Pairs a unit with one of its fixture controls so a single control can be picked as a button
 * target; label, image, type and name all come from the unit. collectTargets builds the pick list,
 * and only units whose hasMultiple is true contribute. It first adds the controls of units sitting
 * directly under the root cell. Then, for each cell in the network's cell list, it adds the cell
 * followed by its units' controls, leaving out cells with no such unit.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UnitElementTarget implements ActionTarget {
    private final Unit unit;
    private final FixtureControl element;

    public UnitElementTarget(Unit unit, FixtureControl element) {
        this.unit = unit;
        this.element = element;
    }

    @Override
    public String getLabel() {
        return unit.getParameterText(element);
    }

    public FixtureControl getElement() {
        return element;
    }

    @Override
    public Bitmap getImage() {
        return unit.getImage();
    }

    @Override
    public int getType() {
        return unit.getType();
    }

    public Unit getUnit() {
        return unit;
    }

    @Override
    public String name() {
        return unit.name();
    }

    /**
     * A null network or root cell adds nothing. The passed currentTarget is reused for its own
     * unit and control, so the current selection appears in the list as the same instance.
     */
    public static void collectTargets(Network2 network, UnitElementTarget currentTarget, List<ActionTarget> targets) {
        if(network == null) {
            return;
        } else{
            Cell root = network.getRootCell();
            if(root == null) {
                return;
            } else {
                List<Cell> rootCells = root.copyChildList();
                for(Cell cell : rootCells) {
                    if(cell.getCellType() == CellType.CellTypeUnit) {
                        Unit unit = cell.getUnit();
                        if(unit != null && unit.hasMultiple()) {
                            addElements(unit, currentTarget, targets);
                        }
                    }
                }

                final List<Cell> list2 = network.getCellList();
                for(Cell group : list2) {
                    // Set on the first qualifying unit, so each cell is added at most once and
                    // ahead of its elements.
                    Cell groupItem = null;
                    for(Cell groupItemCell : group.copyChildList()) {
                        if(groupItemCell.getCellType() == CellType.CellTypeUnit) {
                            Unit unit = groupItemCell.getUnit();
                            if(unit != null && unit.hasMultiple()) {
                                if(groupItem == null) {
                                    groupItem = group;
                                    targets.add(groupItem);
                                }
                                addElements(unit, currentTarget, targets);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires the unit to have a fixture. The control snapshot is listed only when it holds more
     * than one control, and the sorted controls are always appended after it.
     */
    private static void addElements(Unit unit, UnitElementTarget currentTarget, List<ActionTarget> targets) {
        List<FixtureControl> elements = new ArrayList<>();
        final List<FixtureControl> controls = unit.getFixture().getControlsSnapshot();
        if(controls.size() > 1) {
            elements.addAll(controls);
        }
        elements.addAll(unit.getFixture().getSortedControls());
        for(FixtureControl element : elements) {
            // Matches by reference, not by equality.
            if(currentTarget != null && currentTarget.getUnit() == unit && currentTarget.getElement() == element) {
                targets.add(currentTarget);
            } else {
                targets.add(new UnitElementTarget(unit, element));
            }
        }
    }

    /**
     * Unit name, then parameter text; for example, name A and text B give "A: B".
     */
    public static final String FORMAT = "%s: %s";

    @Override
    public String toString() {
        return String.format(Locale.US, FORMAT, unit.name(), unit.getParameterText(element));
    }
}
