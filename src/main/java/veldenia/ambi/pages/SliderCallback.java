/*
 * Links a two-thumb level slider to a unit: applyLevel takes the head level, keeps the tail thumb
 * from falling below it and sends both levels to the unit's gateway manager. thumbs must hold at
 * least two views, head at index 0 and tail at 1.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.FixtureComposite;

class SliderCallback extends FixtureComposite
{
    final UnitPage owner;
    final FixtureControlView[] thumbs;

    SliderCallback(UnitPage owner, FixtureControlView[] thumbs)
    {
        this.owner = owner;
        this.thumbs = thumbs;
    }

    @Override
    public boolean isSensorOnly()
    {
        return false;
    }

    @Override
    public void applyLevel(float newHead)
    {
        float sliderHead = newHead;
        float sliderTail = thumbs[1].getLevel();
        // The tail is raised to the head when needed. Example: head 0.6 and tail 0.4 set the tail
        // to 0.6; head 0.3 and tail 0.4 leave it at 0.4.
        if (sliderHead > sliderTail)
            sliderTail = sliderHead;
        thumbs[1].setLevel(sliderTail);
        // The unit's min and max are stored only while the head thumb is not expanded, but the
        // levels are sent to the gateway either way.
        if (thumbs[0].isExpanded() == false)
        {
            owner.unit.setMinLevel(sliderHead);
            owner.unit.setMaxLevel(sliderTail);
        }

        owner.unit.getOwner().getGatewayManager().applyLevels(0.02f, sliderHead, sliderTail, owner.unit);
    }

    @Override
    public float getRange()
    {
        return owner.unit.getMinLevel();
    }
}
