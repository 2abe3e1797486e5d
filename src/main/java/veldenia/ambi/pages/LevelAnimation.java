/*
 * Treats a fixed list of units as one group with a single level. Setting a level writes it into a
 * copy of each unit's state through the shared fixture control and applies that copy. Reading the
 * level averages each unit's normalized level.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.FixtureComposite;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;

// Composite over a fixed list of units whose level is read and written through a fixture control.
class LevelAnimation extends FixtureComposite
{
    final ControlsView page;
    final List units;
    final FixtureControl control;

    LevelAnimation(ControlsView page, List units, FixtureControl control)
    {
        this.page = page;
        this.units = units;
        this.control = control;
    }

    @Override
    public boolean isDynamic()
    {
        return false;
    }

    @Override
    public void setLevel(float level)
    {
        // Units with no state are skipped. For the others, the level is converted from normalized
        // form, written into a copy of the state, and the copy is applied.
        for (Unit unit : this.getUnits())
        {
            State state = unit.getState();
            if (state != null)
            {
                State copy = state.copy();
                FixtureControl control = this.control;
                control.writeData(control.fromNormalized(level), copy);
                unit.applyState(copy, null);
            }
        }
    }

    @Override
    public List<Unit> getUnits()
    {
        return this.units;
    }

    @Override
    public float getLevel()
    {
        float sum = 0.0f;
        int count = 0;
        for (Unit unit : this.getUnits())
        {
            FixtureControl control = this.control;
            sum += control.toNormalized((int) control.packValue(unit.getState()));
            count++;
        }
        // Example: normalized levels 0.2 and 0.6 give 0.8 / 2 = 0.4. With no units, count stays 0
        // and the float division yields NaN.
        return sum / count;
    }
}
