/*
 * Animates one of three duration settings in the owner's control options, reading a start and a
 * target value by channel index from two arrays. applyLevel writes an interpolated value and
 * getRange reads the current one back as a fraction, so both use the same channel-to-setting
 * mapping.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.FixtureComposite;
import veldenia.ambi.util.UiUtils;

class ChannelAnimation extends FixtureComposite {
    final ControlOptionsPage owner;
    final int channel;
    final int[] fromValues;
    final int[] toValues;

    ChannelAnimation(ControlOptionsPage owner, int ch, int[] fromValues, int[] toValues) {
        this.owner = owner;
        channel = ch;
        this.fromValues = fromValues;
        this.toValues = toValues;
    }

    @Override
    public boolean isDynamic() { return false; }

    @Override
    public void applyLevel(float frac) {
        // Linear interpolation rounded to an int: start 100, target 300 and frac 0.25 give 100 +
        // 50 = 150.
        int value = Math.round(fromValues[channel]
                + (frac * (toValues[channel] - fromValues[channel])));
        // Channel 0 is the startup duration, 1 the tap duration, and any other value the dim
        // duration.
        if (channel == 0)
            owner.controlOptions.setStartupDuration(value);
        else if (channel == 1)
            owner.controlOptions.setTapDuration(value);
        else
            owner.controlOptions.setDimDuration(value);
    }

    /**
     * The reverse of applyLevel: how far the current value has moved from start to target,
     * clamped. Equal start and target values divide by zero.
     */
    @Override
    public float getRange() {
        // limit is a float, so the division below is done in floating point: current 150, start
        // 100, target 300 give 0.25.
        float limit = (channel == 0)? owner.controlOptions.getStartupDuration()
                : (channel == 1)? owner.controlOptions.getTapDuration()
                : owner.controlOptions.getDimDuration();
        return UiUtils.clamp((limit - fromValues[channel])
                / (toValues[channel] - fromValues[channel]));
    }
}
