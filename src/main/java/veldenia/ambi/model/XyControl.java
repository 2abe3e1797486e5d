/*
 * A colour fixture control whose bit field holds CIE-style x and y coordinates, each in half of
 * getLength() bits, with x in the upper half. It converts those bits to a point, packs a point
 * into bits, or turns the bits into a display colour through the fixture's gamut.
 */
package veldenia.ambi.model;

import android.graphics.PointF;

import veldenia.regent.R;

import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import org.json.JSONObject;

public class XyControl extends FixtureControl {

    public XyControl(DataReader dr) {
        super(dr);
    }

    public XyControl(JSONObject obj) {
        super(obj);
    }

    /**
     * A fresh object is returned on each call, so callers can change it freely.
     */
    public static PointF getDefaultPoint() {
        return new PointF(0.375f, 0.375f);
    }

    public int packXy(float x, float y) {
        // For a length of 16, each coordinate gets 8 bits with a mask of 255. Packing (0.5, 0.375)
        // gives 128 << 8 | 96 = 0x8060, and unpacking gives back about (0.502, 0.376).
        int coordBits = getLength() / 2;
        int coordMask = (1 << coordBits) - 1;
        return ((Math.round(x * (float)coordMask) & coordMask) << coordBits) |
               (Math.round(y * (float)coordMask) & coordMask);
    }

    /**
     * Decodes the bits in the same way as unpackXy, then builds a colour at full brightness within
     * the fixture's gamut.
     */
    public int toColor(int bits, Fixture f, float alpha) {
        PointF pt = new PointF();
        int coordBits = getLength() / 2;
        int coordMask = (1 << coordBits) - 1;
        pt.set((float)((bits >> coordBits) & coordMask) / (float)coordMask,
                (float)(bits & coordMask) / (float)coordMask);
        return UiUtils.xyToColor(pt, 1f, f.getGamut(), alpha);
    }

    /**
     * Returns each coordinate as a fraction of the coordinate mask, so x and y fall between 0 and
     * 1.
     */
    public PointF unpackXy(int bits) {
        int coordBits = getLength() / 2;
        int coordMask = (1 << coordBits) - 1;
        PointF result = new PointF();
        result.x = (float)((bits >> coordBits) & coordMask) / (float)coordMask;
        result.y = (float)(bits & coordMask) / (float)coordMask;
        return result;
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_rgb", R.string.control_rgb);
    }

    @Override
    public String getType() {
        return "xy";
    }

    @Override
    public int[] getLayouts() {
        return new int[] { R.layout.device_control_slider, R.layout.device_control_slider,
                           R.layout.device_control_color_xy };
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeXY;
    }
}
