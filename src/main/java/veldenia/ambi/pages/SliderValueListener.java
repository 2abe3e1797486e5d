/*
 * Composite for a unit page's pair of sliders. An applied level is treated as the maximum, the
 * first slider is lowered to it when needed, and the resulting minimum and maximum are sent to the
 * gateway manager. Its range is the unit's max level.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.FixtureComposite;

class SliderValueListener extends FixtureComposite
{
    final FixtureControlView[] sliders;
    final UnitPage page;

    SliderValueListener(UnitPage page, FixtureControlView[] sliders)
    {
        this.page = page;
        this.sliders = sliders;
    }

    @Override public boolean isDynamic() { return false; }

    @Override public void applyLevel(float value)
    {
        // For example, with the first slider at 0.8 and a value of 0.5 it becomes 0.5; at 0.3 it
        // stays at 0.3.
        float out = sliders[0].getLevel();
        out = out > value ? value : out;
        sliders[0].setLevel(out);
        // The unit's stored min and max change only while the second slider is collapsed; the
        // levels are sent to the gateway either way.
        if (!sliders[1].isExpanded())
        {
            page.unit.setMinLevel(out);
            page.unit.setMaxLevel(value);
        }
        page.unit.getOwner().getGatewayManager().applyLevels(1.0f, out, value, page.unit);
    }

    @Override public float getRange()
    {
        return page.unit.getMaxLevel();
    }
}
