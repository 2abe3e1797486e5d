/*
 * An RGB fixture control that converts Android colour ints to and from a packed bit field of
 * getLength() bits. The field is laid out either as three equal RGB parts or as hue plus
 * saturation. Value is not stored in the HSV form: packHsv drops it and toHsvColor always rebuilds
 * it as 1.
 */
package veldenia.ambi.model;

import android.graphics.Color;

import veldenia.regent.R;

import veldenia.ambi.util.DataReader;
import veldenia.ambi.util.UiUtils;

import org.json.JSONObject;

public class RgbControl extends FixtureControl {

    public RgbControl(DataReader dr) {
        super(dr);
    }

    public RgbControl(JSONObject obj) {
        super(obj);
    }

    /**
     * Converts a clamped fraction to 0..255. The & 0xff keeps the result within one byte.
     */
    private int scaleToByte(float value) {
        return Math.round(UiUtils.clamp(value) * 255f) & 0xff;
    }

    public int toHsvColor(int bits, float alpha) {
        // Hue gets about 10/18 of the bits and saturation the rest. With a length of 18, hue takes
        // the top 10 bits (mask 1023) and saturation the low 8 (mask 255). With a length of 24,
        // hue takes 13 bits and saturation 11.
        int numberBits = getLength() * 10 / 18;
        int hueMask = (1 << numberBits) - 1;
        int satMask = (1 << (getLength() - numberBits)) - 1;
        float hue = (float)((bits >> (getLength() - numberBits)) & hueMask) / (float)hueMask;
        float sat = (float)(bits & satMask) / (float)satMask;

        float [] hsv = new float[3];
        hsv[0] = 360f * hue;
        hsv[1] = sat;
        hsv[2] = 1f;

        return Color.HSVToColor(Math.round(255f * UiUtils.clamp(alpha)), hsv);
    }

    /**
     * Splits the bits into three fields of length/3 bits each. The lowest field becomes bits 16–23
     * of the colour, the middle one bits 8–15, and the top one the low byte, with alpha in the top
     * byte.
     */
    public int unpackArgb(int bits, float alpha) {
        int number = getLength() / 3;
        int mask = (1 << number) - 1;
        int rg = bits >> number;

        return (scaleToByte(alpha) << 24) |
               (scaleToByte((float)(bits & mask) / (float)mask) << 16) |
               (scaleToByte((float)(rg & mask) / (float)mask) << 8) |
                scaleToByte((float)((rg >> number) & mask) / (float)mask);
    }

    /**
     * This is the reverse of unpackArgb. For a length of 24 and colour 0xFF112233, 0x33 goes to
     * the top field, 0x22 to the middle and 0x11 to the bottom, giving 0x332211. unpackArgb turns
     * that back into 0x112233 with the given alpha.
     */
    public int packRgb(int color) {
        int number = getLength() / 3;
        int mask = (1 << number) - 1;
        float r = (float)((color) & 0xff) / 255f;
        float g = (float)((color >> 8) & 0xff) / 255f;
        float b = (float)((color >> 16) & 0xff) / 255f;
        return ((Math.round(r * (float)mask) & mask) << (number + number)) |
               ((Math.round(g * (float)mask) & mask) << number) |
                (Math.round(b * (float)mask) & mask);
    }

    public int packHsv(int color) {
        float [] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        if (hsv[0] == 0f && hsv[1] == 0f) {
            // Use a default tint for gray colors that have no real hue.
            hsv[0] = 180f;
        }

        // This split must match toHsvColor, or hue and saturation bits would be read from the
        // wrong positions.
        int numberBits = getLength() * 10 / 18;
        int hueMask = (1 << numberBits) - 1;
        int satMask = (1 << (getLength() - numberBits)) - 1;

        return ((Math.round(hsv[0] / 360f * (float)hueMask) & hueMask) << (getLength() - numberBits)) |
                (Math.round(hsv[1] * (float)satMask) & satMask);
    }

    @Override
    public String getDefaultLabel() {
        return getLabel("control_rgb", R.string.control_rgb);
    }

    @Override
    public String getType() {
        return "rgb";
    }

    @Override
    public int[] getLayouts() {
        return new int[] { R.layout.device_control_slider, R.layout.device_control_slider,
                           R.layout.device_control_color_rectangle };
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeRGB;
    }
}
