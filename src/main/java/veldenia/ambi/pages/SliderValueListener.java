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

    @Override public boolean isAnimated() { return false; }

    @Override public void onValueChanged(float value)
    {
        // The first slider's level is capped at the new value. The unit's level and target are
        // stored only while slider 1 is not being dragged, but the level is sent every time.
        float out = sliders[0].getLevel();
        out = out > value ? value : out;
        sliders[0].setValue(out);
        if (!sliders[1].isDragging())
        {
            page.unit.setMinLevel(out);
            page.unit.setMaxLevel(value);
        }
        page.unit.getNetwork().getLevelSender().sendLevel(1.0f, out, value, page.unit);
    }

    @Override public float getRange()
    {
        return page.unit.getMaxLevel();
    }
}
