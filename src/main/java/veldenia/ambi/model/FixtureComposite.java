/*
 * Presents a group of units as one controllable UnitState. Every setter forwards the same value to
 * each unit returned by getUnits, and every getter folds the units into a single answer. Most
 * getters count only units whose isControlEnabled is true and that also pass a per-query check
 * such as hasSensor or hasAuxLevel; they then average the values, or return true on the first
 * match, and fall back to a fixed default when no unit qualifies. getUnits here returns a new
 * empty list on each call, so unless a subclass overrides it, every loop runs zero times and each
 * getter returns its default.
 */
package veldenia.ambi.model;

import android.graphics.Color;
import android.graphics.PointF;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Multiple levels for multiple objects
 *
 */

public class FixtureComposite implements UnitState {

    /**
     * Combines the units' ColorSupport ordinals with bitwise OR and maps the result back through
     * values(), so the enum's constants must be ordered so that every such OR is itself a valid
     * ordinal. With no enabled units the result stays ColorSupportNone.
     */
    @Override
    public ColorSupport getStatus() {
        ColorSupport statusValue = ColorSupport.ColorSupportNone;
        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled()) {
                statusValue = ColorSupport.values()[statusValue.ordinal() | obj.getStatus().ordinal()];
            }
        }

        return statusValue;
    }

    /**
     * Returns the formatted number only for a positive value; zero or a negative value returns the
     * format argument unchanged, so value 0 yields format.
     */
    @Override
    public String formatValue(String format, int value, Casa casa) {
        int intval = (int) value;

        if (intval > 0) {
            return UiUtils.formatNumber(casa, value);
        }
        else {
            return format;
        }
    }

    /**
     * Forwards the level unchanged to every unit, enabled or not. The other setters and reset
     * below forward their values the same way.
     */
    @Override
    public void setLevel(float level) {
        for (Unit obj : this.getUnits()) {
            obj.setLevel(level);
        }

    }

    @Override
    public void setColor(float hue, float saturation) {
        for (Unit obj : this.getUnits()) {
            obj.setColor(hue, saturation);
        }
    }

    @Override
    public void setRawLevel(int level) {
        for (Unit obj : this.getUnits()) {
            obj.setRawLevel(level);
        }
    }

    /**
     * Fills a fresh two-element array from each enabled unit and, across the units that report
     * true, keeps the smallest first entry and the largest second entry. If no unit reports true,
     * the caller's array receives Integer.MAX_VALUE and 0 and the method returns false. A null
     * array, or one whose length is not 2, is left untouched.
     */
    @Override
    public boolean containsAll(int indices[]) {
        int min = Integer.MAX_VALUE;
        int max = 0;
        boolean grouped = false;

        for (Unit obj : this.getUnits()) {
            int[] mm = new int[2];

            if (obj.isControlEnabled() && obj.containsAll(mm)) {
                if (mm[0] < min) {
                    min = mm[0];
                }

                if (mm[1] > max) {
                    max = mm[1];
                }

                grouped = true;
            }
        }

        if (indices != null && indices.length == 2) {
            indices[0] = min;
            indices[1] = max;
        }

        return grouped;
    }

    @Override
    public void restoreStartupLevel() {
        for (Unit obj : this.getUnits()) {
            obj.restoreStartupLevel();
        }
    }

    @Override
    public void setAuxLevel(float level) {
        for (Unit obj : this.getUnits()) {
            obj.setAuxLevel(level);
        }
    }

    @Override
    public void setAuxRawLevel(int level) {
        for (Unit obj : this.getUnits()) {
            obj.setAuxRawLevel(level);
        }
    }

    @Override
    public void setTertiaryLevel(float level) {
        for (Unit obj : this.getUnits()) {
            obj.setTertiaryLevel(level);
        }
    }

    @Override
    public void setBrightness(float level) {
        for (Unit obj : this.getUnits()) {
            obj.setBrightness(level);
        }
    }

    @Override
    public void setXy(float x, float y) {
        for (Unit obj : this.getUnits()) {
            obj.setXy(x, y);
        }
    }

    @Override
    public void setColorValue(int color) {
        for (Unit obj : this.getUnits()) {
            obj.setColorValue(color);
        }
    }

    @Override
    public void setTemperature(int kelvin) {
        for (Unit obj : this.getUnits()) {
            obj.setTemperature(kelvin);
        }
    }

    @Override
    public boolean isSensorOnly() {
        return false;
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    /**
     * Uses the averaged range of enabled units with a secondary channel as the on/off test. A
     * range above 0 turns the group off with level 0; otherwise the startup levels are restored.
     * With no such unit the range is 0, so toggle restores the startup levels.
     */
    @Override
    public void toggle () {
        float my = this.getRange();

        if (my > 0.0f) {
            this.applyLevel(0.0f);
        }
        else {
            this.restoreStartupLevel();
        }
    }

    @Override
    public void applyLevel(float value) {
        for (Unit obj : this.getUnits()) {
            obj.applyLevel(value);
        }
    }

    @Override
    public boolean hasAuxLevel() {
        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled() && obj.hasAuxLevel()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the average color of the enabled units that support color
     *
     * @return Color value
     */
    @Override
    public int getCount() {
        // Averages each color channel separately over enabled units that have any color support,
        // rounding per channel. For example, units at (255,0,0) and (0,0,255) give (128,0,128),
        // since 127.5 rounds up. Alpha is forced to 255. With no such unit, a fixed HSV color of
        // hue 180, saturation 0.5 and value 1 is returned.
        int elements = 0;
        float red = 0, green = 0, blue = 0;

        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled() && obj.getStatus() != ColorSupport.ColorSupportNone) {
                int myColor = obj.getCount();
                elements++;
                red += (float) Color.red(myColor);
                green += (float) Color.green(myColor);
                blue += (float) Color.blue(myColor);
            }
        }

        if (elements > 0) {
            return Color.argb(255, Math.round(red/elements), Math.round(green/elements), Math.round(blue/elements));
        }
        else {
            return Color.HSVToColor(255, new float[] { 180.0f, 0.5f, 1.0f });
        }
    }

    @Override
    public float getBrightness() {
        // Only enabled units with a sensor count; their brightness readings are averaged, with 0
        // when none qualify.
        int elements = 0;
        float average = 0.0f;

        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled() && obj.hasSensor()) {
                average += obj.getBrightness();
                elements++;
            }
        }

        return elements > 0 ? average / elements : 0.0f;
    }

    @Override
    public float getLevel() {
        int elements = 0;
        float average = 0.0f;

        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled() && obj.hasEnabled()) {
                average += obj.getLevel();
                elements++;
            }
        }

        // Defaults to 0.5 when no enabled unit reports hasEnabled, unlike the brightness, range
        // and offset averages, which default to 0.
        return elements > 0 ? average / elements : 0.5f;
    }

    @Override
    public PointF getPosition() {
        int elements = 0;
        float x = 0.0f, y = 0.0f;

        for (Unit obj : this.getUnits()) {
            // Only units in XY color mode add to the point, so units in other color modes do not
            // pull the average; with none, XyControl's default point is used.
            if (obj.isControlEnabled() && obj.getStatus() == ColorSupport.ColorSupportXY) {
                PointF pos = obj.getPosition();
                elements++;
                x += pos.x;  y += pos.y;
            }
        }

        if (elements > 0) {
            return new PointF(x/elements, y/elements);
        }
        else {
            return XyControl.getDefaultPoint();
        }
    }

    @Override
    public List<Unit> getUnits() {
        return new ArrayList<Unit>();
    }

    @Override
    public boolean hasEnabled() {

        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled() && obj.hasEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Averages getIndex over enabled units whose containsAll fills the scratch array and returns
     * true, rounding to the nearest integer. Indices 3 and 4 give 3.5, which rounds to 4. Returns
     * 0 when no unit qualifies.
     */
    @Override
    public int getIndex() {
        int elements = 0;
        float indices = 0;

        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled()) {
                int mm[] = new int[2];
                if (obj.containsAll(mm)) {
                    indices += (float)obj.getIndex();
                    elements++;
                }
            }
        }

        return elements > 0 ? Math.round(indices / elements) : 0;
    }

    @Override
    public boolean hasMultiple() {
        // Unlike the other checks, this one does not filter on isControlEnabled, so a disabled
        // unit can make it return true.
        for (Unit obj : this.getUnits()) {
            if (obj.hasMultiple()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public float getRange() {
        int elements = 0;
        float average = 0.0f;

        for (Unit obj : this.getUnits()) {
            // Averages only over units with a secondary channel, the same set that hasSecondary
            // tests.
            if (obj.isControlEnabled() && obj.hasSecondary()) {
                average += obj.getRange();
                elements++;
            }
        }

        return elements > 0 ? average / elements : 0.0f;
    }

    @Override
    public boolean hasSecondary() {
        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled() && obj.hasSecondary()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void reset() {
        for (Unit obj : this.getUnits()) {
            obj.reset();
        }
    }

    @Override
    public float getOffset() {
        int elements = 0;
        float average = 0.0f;

        for (Unit obj : this.getUnits()) {
            // The offset is averaged over units with an auxiliary level, matching the condition
            // that hasAuxLevel uses.
            if (obj.isControlEnabled() && obj.hasAuxLevel()) {
                average += obj.getOffset();
                elements++;
            }
        }

        return elements > 0 ? average / elements : 0.0f;
    }

    @Override
    public boolean isSwitchable() {
        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled() && obj.isSwitchable()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasSensor() {
        for (Unit obj : this.getUnits()) {
            if (obj.isControlEnabled() && obj.hasSensor()) {
                return true;
            }
        }

        return false;
    }
}
