/*
 * Interface for the controllable state of a unit or a set of units: its index, count, position and
 * member units, its main, auxiliary and tertiary levels, brightness, color and temperature
 * setters, and queries for which features it supports. The formatValue method turns a named
 * parameter of a sub-cell into display text with the given Casa.
 */
package veldenia.ambi.model;

import android.graphics.PointF;

import veldenia.ambi.ui.Casa;

import java.util.List;

public interface UnitState {
    int getIndex();
    int getCount();
    boolean containsAll(int[] otherUnits);


    PointF getPosition();

    float getLevel();

    void setLevel(float level);

    void reset();

    void toggle();

    void applyLevel(float level);
    
    boolean isSwitchable();

    ColorSupport getStatus();

    void setColor(float hue, float sat);

    float getBrightness();

    void setTertiaryLevel(float level);

    boolean hasSensor();

    List<Unit> getUnits();

    boolean hasEnabled();

    boolean hasAuxLevel();

    void setBrightness(float level);

    void setXy(float x, float y);

    void setColorValue(int color);

    void setTemperature(int kelvin);

    float getRange();

    float getOffset();

    void setRawLevel(int rawLevel);

    void restoreStartupLevel();

    boolean isSensorOnly();

    String formatValue(String paramName, int subCellNumber, Casa casa);

    void setAuxRawLevel(int main);

    void setAuxLevel(float target);

    boolean hasSecondary();

    boolean isDynamic();

    boolean hasMultiple();
}
