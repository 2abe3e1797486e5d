package veldenia.ambi.pages;

import veldenia.ambi.model.FixtureComposite;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.util.UiUtils;

/**
 * Binds one daylight slider of the scene to its value. Index 0 is the min level, 1 the change
 * rate, 2 the target lux, 3 the tolerance, 4 the switch-on lux and 5 the switch-off lux; the
 * slider's 0-1 level maps linearly onto minValues[index] to maxValues[index].
 */
class DaylightSliderListener extends FixtureComposite {
    final SceneDaylightSettingsPage owner;
    final int index;
    final float[] minValues;
    final float[] maxValues;

    DaylightSliderListener(SceneDaylightSettingsPage owner, int index, float[] minValues, float[] maxValues) {
        this.owner = owner;
        this.index = index;
        this.minValues = minValues;
        this.maxValues = maxValues;
    }

    /**
     * Level 0.5 on the target lux slider (10 to 1500) gives 755 lux.
     */
    @Override
    public void applyLevel(float level) {
        float value = minValues[index] + level * (maxValues[index] - minValues[index]);
        RegularScene scene = owner.scene;
        switch (index) {
            case 0: scene.setMinLevel(value); break;
            case 1: scene.setChangeRate(value); break;
            case 2: scene.setLux(Math.round(value)); break;
            case 3: scene.setTolerance(value); break;
            case 4: scene.setOnLux(Math.round(value)); break;
            default: scene.setOffLux(Math.round(value)); break;
        }
    }

    /**
     * Inverse of applyLevel, clamped to 0-1.
     */
    @Override
    public float getRange() {
        RegularScene scene = owner.scene;
        float value;
        switch (index) {
            case 0: value = scene.getBrightness2(); break;
            case 1: value = scene.getOpacity(); break;
            case 2: value = scene.getDuration(); break;
            case 3: value = scene.getLevel2(); break;
            case 4: value = scene.getTransition(); break;
            default: value = scene.getDelay(); break;
        }
        return UiUtils.clamp((value - minValues[index]) / (maxValues[index] - minValues[index]));
    }
}
