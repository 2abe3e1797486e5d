/*
 * Slider control that carries a level, reported as its channel count and used to pick a
 * level-specific default label. The label lookup falls back to the generic dimmer text when no
 * specific text exists.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.DataReader;
import veldenia.regent.R;

import org.json.JSONObject;

public class DimmerControl extends FixtureControl {

    /**
     * Stays 0 until setLevel is called, so a new control reports 0 channels and looks up
     * "$control_dimmer0".
     */
    private int level;

    public DimmerControl(DataReader reader) {
        super(reader);
    }

    public DimmerControl(JSONObject json) {
        super(json);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getChannelCount() {
        return this.level;
    }

    /**
     * For level 2 this looks up "$control_dimmer2". The reference comparison with != checks only
     * whether the same object came back, and the prefix test also catches an equal string.
     */
    @Override
    public String getDefaultLabel() {
        String label = "$control_dimmer" + this.level;
        String translatedText = getOrCreateAttributes().resolveString(label);
        // Use the specific label only when the lookup gave a real text rather than the key itself
        return translatedText != null && translatedText != label && !translatedText.startsWith("$control_dimmer") ? translatedText : getLabel("control_dimmer", R.string.control_dimmer);
    }

    @Override
    public int[] getLayouts() {
        return new int[] {R.layout.device_control_slider};
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeDimmer;
    }

    @Override
    public String getType() {
        return "dimmer";
    }
}
