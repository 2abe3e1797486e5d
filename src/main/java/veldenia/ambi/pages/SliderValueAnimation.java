/*
 * Drives one calibration setting of a DaylightSensorPage as a FixtureComposite level: index 0 is
 * sensitivity, and any other index is tolerance.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.FixtureComposite;
import veldenia.ambi.util.UiUtils;

class SliderValueAnimation extends FixtureComposite
    {
        final DaylightSensorPage owner;
        final float[] fromValues;
        final float[] toValues;
        final int index;

        SliderValueAnimation(DaylightSensorPage owner, int index, float[] fromValues, float[] toValues)
        {
            this.owner = owner;
            this.index = index;
            this.fromValues = fromValues;
            this.toValues = toValues;
        }

        public boolean isSensorOnly()
        {
            return false;
        }

        public void applyLevel(float level)
        {
            // This is a linear blend between the from and to values: from 2, to 10 and level 0.25
            // give 2 + 0.25 × 8 = 4.
            float value = fromValues[index] + level * (toValues[index] - fromValues[index]);
            if (index == 0)
                owner.calibration.setSensitivity(value);
            else
                owner.calibration.setTolerance(value);
        }

        public float getRange()
        {
            float value = index == 0 ? owner.calibration.getSensitivity() : owner.calibration.getTolerance();
            // This is the inverse of applyLevel, passed through UiUtils.clamp: a sensitivity of 4
            // with the same range gives 0.25.
            return UiUtils.clamp((value - fromValues[index]) / (toValues[index] - fromValues[index]));
        }
    }
