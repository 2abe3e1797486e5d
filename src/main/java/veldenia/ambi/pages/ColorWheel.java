/*
 * Drives a colour picker in one of two modes, chosen by whether the control is an XyControl: a
 * hue/saturation strip drawn from a generated bitmap, or an xy chromaticity image. Touches on the
 * image become a normalized pair in selectedValues, which pickColor turns into a colour and
 * moveCursor shows. When asked, moveCursor also pushes the value through notifyColorChanged to the
 * UnitState and an optional listener. Model changes come back through onSceneStateChanged and
 * refreshFromModel, which reverse the mapping with setFromColor and pointForValues. Views tagged
 * with a ColorPaint act as swatches: a tap jumps to the stored colour and a long press stores the
 * current one.
 */
package veldenia.ambi.pages;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.model.ColorPaint;
import veldenia.ambi.model.FixtureControl;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.UnitState;
import veldenia.ambi.model.XyControl;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class ColorWheel extends NullModelListener
        implements TreeNode, View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Shared by all instances; createWheelBitmap builds it on the first call and returns the same
     * bitmap afterwards.
     */
    static private Bitmap wheelBitmap;
    private final Casa activity;
    private final FixtureControl colorTarget;
    private final View container;
    /**
     * Cursor diameter in pixels, 32 dp, e.g. 64 at density 2.0.
     */
    final int thumbSize;
    /**
     * Share of the xy image's x range that the width maps onto: pickColor multiplies by it and
     * mapX divides by it, so a full-width touch gives x 0.75.
     */
    private final float xSpan;
    /**
     * Same for y: the top edge maps to 0.85 and the bottom to 0.
     */
    private final float ySpan;
    final UnitState colorModel;
    final ImageView cursor;
    int currentColor;
    PointF xyPoint;
    final ImageView wheelImage;
    boolean xyMode;
    /**
     * Current pair: hue fraction and saturation in hs mode, or x and y chromaticity in xy mode.
     * Most methods write into it in place, but selectSwatch replaces the array itself.
     */
    float[] selectedValues = new float[]{0, 0};
    /**
     * Distance from the finger to the cursor centre, captured on ACTION_DOWN and added to every
     * later position in the gesture.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Cursor-centre position at touch down, compared on release to tell a tap from a drag.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Set between down and up or cancel; refreshFromModel ignores the model while it is set, and
     * isExpanded reports it.
     */
    private boolean dragging;
    /**
     * Single child set by addChild. It receives selectedValues after each pushed change, and its
     * isExpanded decides whether model-driven moves animate.
     */
    private TreeNode listener;

    @SuppressLint("ResourceType")
    ColorWheel(View container, UnitState colorModel, Casa activity, FixtureControl colorTarget) {
        ySpan = 0.85f;
        xSpan = 0.75f;

        this.colorModel = colorModel;
        this.colorTarget = colorTarget;
        xyMode = colorTarget instanceof XyControl;
        this.activity = activity;
        this.container = container;
        container.setTag(this);
        this.activity.getDomain().dispatchEvent(this);
        ViewGroup v = (ViewGroup) container;
        wheelImage = v.findViewById(R.id.color_wheel_image);
        ViewGroup wp = (ViewGroup) wheelImage.getParent();
        DisplayMetrics metrics = UiUtils.getResources((androidx.appcompat.app.AppCompatActivity) this.getActivity()).getDisplayMetrics();

        CasaLog.info(this + "metrics " + metrics);
        v.setOnClickListener(this);
        wheelImage.setOnTouchListener(this);
        thumbSize = Math.round(32f * metrics.density);
        // xy mode shows a fixed colour-space drawable and needs xyPoint allocated; hs mode uses
        // the cached generated strip and leaves xyPoint null.
        if (xyMode) {
            wheelImage.setImageDrawable(UiUtils.getDrawable((androidx.appcompat.app.AppCompatActivity) this.activity, R.drawable.xy_colorspace));
            xyPoint = new PointF();
        } else {
            wheelImage.setImageBitmap(ColorWheel.createWheelBitmap());
        }
        cursor = new ImageView(this.getActivity());
        cursor.setMaxHeight(thumbSize);
        cursor.setMaxWidth(thumbSize);
        cursor.setMinimumHeight(thumbSize);
        cursor.setMinimumWidth(thumbSize);
        // Builds a circle: a square with a corner radius of half its side. The fill is black in hs
        // mode, where moveCursor recolours it, and transparent in xy mode so the image shows
        // through. The stroke is thumbSize/24 in integer division, e.g. 2 px for 64.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(xyMode ? Color.TRANSPARENT : Color.BLACK);
        gd.setSize(thumbSize, thumbSize);
        gd.setCornerRadius(thumbSize / 2);
        gd.setStroke(thumbSize / 24, Color.BLACK);
        cursor.setBackground(gd);
        cursor.setId(R.layout.color_wheel);
        // Hidden until first placed; the touch and long-click paths check alpha > 0 to know that a
        // position exists.
        cursor.setAlpha(0);
        // The cursor lives in the image's parent, so its X and Y are in parent coordinates. That
        // is why positions add getOriginX/Y and subtract half the thumb.
        wp.addView(cursor, thumbSize, thumbSize);
        wp.bringChildToFront(cursor);
        UiUtils.setClipping(wp, false, false);
        // Every point mapping scales by the image's inner size, which is only known after layout.
        wheelImage.addOnLayoutChangeListener(new PostLayoutScroll(this, v));
    }

    /**
     * Keeps a 10% dead band at each end: below 0.1 gives 0, above 0.9 gives 1, and values in
     * between are stretched linearly, e.g. 0.3 gives (0.3-0.1)/0.8 = 0.25.
     */
    private static float normalizeSaturation(float s) {
        return s < 0.1f ? 0 : s > 0.9f ? 1 : (s - 0.1f) / (1 - 0.2f);
    }

    /**
     * Inverse of normalizeSaturation inside the bands: 0 gives 0.05, 1 gives 0.95, otherwise 0.1 +
     * 0.8*s, e.g. 0.25 gives 0.3.
     */
    private static float scaleToRange(float image) {
        return image <= 0 ? 0.05f : image >= 1 ? 0.95f : 0.1f + image * 0.8f;
    }

    /**
     * Takes fractions of the image, x across and y down. In xy mode it writes the chromaticity
     * into the given point, which must be non-null, and into selectedValues, with y flipped so the
     * top is ySpan; it returns opaque black. In hs mode x*360 is the hue, capped below 360, and y
     * passes through normalizeSaturation at full value, e.g. x 0.5 and y 0.3 give hue 180 and
     * saturation 0.25.
     */
    final int pickColor(float hue, float saturation, PointF xyPoint) {
        if (xyMode) {
            xyPoint.x = hue * xSpan;
            xyPoint.y = (1 - saturation) * ySpan;
            float[] hs = selectedValues;
            hs[0] = xyPoint.x;
            hs[1] = xyPoint.y;
            return Color.BLACK;
        } else {
            float[] fa = new float[]{
                    Math.min(360 * hue, 359.999f),
                    normalizeSaturation(saturation),
                    1
            };
            return Color.HSVToColor(255, fa);
        }
    }

    @Override
    public void onSceneStateChanged(Scene2 object) {
        // Only the model this wheel edits triggers a refresh.
        if (object == colorModel) {
            refreshFromModel();
        }
    }

    @Override
    public void addChild(TreeNode node) {
        // Replaces any previous listener; only one is kept.
        listener = node;
    }

    /**
     * Applies a pair pushed from elsewhere. xy mode stores the values as the point, and hs mode
     * converts them to a colour through a ColorPaint. The cursor then moves without sending back
     * to the model, animated only when the listener is idle.
     */
    @Override
    public void addChildAt(TreeNode group, float[] values) {
        ColorPaint swatch = new ColorPaint(getActivity().getDomain());
        swatch.setHueSat(values[0], values[1]);
        PointF xyPoint = pointForValues(swatch.getHueSat());
        if (xyMode) {
            this.xyPoint.set(values[0], values[1]);
        } else {
            currentColor = swatch.toColor();
        }
        setFromColor(currentColor, this.xyPoint);
        moveCursor(xyPoint, currentColor, this.xyPoint, isIdle(), false);
    }

    @Override
    public void clear() {

        // Counterpart of the dispatchEvent call made in the constructor.
        activity.getDomain().cancelEvent(this);
    }

    @Override
    public boolean isExpanded() {
        // Reports whether a drag on this wheel is in progress.
        return dragging;
    }

    @Override
    public void onClick(View v) {
        // Only ColorPaint-tagged views act as swatches. Clicks on the container, whose tag is this
        // wheel, do nothing.
        if (v.getTag() instanceof ColorPaint) {
            selectSwatch((ColorPaint) v.getTag());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Refused until the cursor has been placed. It stores selectedValues into the pressed
        // swatch, repaints the swatch background (a GradientDrawable, as createSwatch builds it),
        // and blinks the wheel's alpha 1, 0.5, 1 over 800 ms.
        if (v.getTag() instanceof ColorPaint && cursor.getAlpha() > 0) {
            ColorPaint pressedSwatch = (ColorPaint) v.getTag();
            pressedSwatch.setHueSatAndNotify(selectedValues[0], selectedValues[1]);
            ((GradientDrawable) v.getBackground()).setColor(currentColor);
            PropertyValuesHolder blink = PropertyValuesHolder.ofFloat("alpha", 1, 0.5f, 1);
            ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(wheelImage, blink);
            oa.setDuration(800);
            oa.start();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touch coordinates are relative to the image, while the cursor's X and Y are relative to
        // its parent, so conversions add the origin and half the thumb.
        if (v == wheelImage) {
            float x = event.getX();
            float y = event.getY();
            float originX = getOriginX();
            float originY = getOriginY();
            boolean sync = false;
            // The offset holds the distance from the
            // finger to the cursor centre, so dragging does not make the cursor jump under the
            // finger.
            if (event.getAction() == MotionEvent.ACTION_DOWN && cursor.getAlpha() > 0) {
                float centeringXOffset = thumbSize / 2;
                float centeringYOffset = thumbSize / 2;
                // Example: a cursor at X 100 with thumb 64 has its centre at 132; with origin 20
                // and the finger at 105, the offset is 132-20-105 = 7.
                dragOffsetX = cursor.getX() + centeringXOffset - originX - x;
                dragOffsetY = cursor.getY() + centeringYOffset - originY - y;
                touchDownX = x + dragOffsetX;
                touchDownY = y + dragOffsetY;
                ((ViewGroup) container).requestDisallowInterceptTouchEvent(true);
                dragging = true;
                return true;
            } else {
                // Moves land here, and so does a down before the cursor is ever shown. With zero
                // offsets that point is just the finger position.
                float dropX = x + dragOffsetX;
                float dropY = y + dragOffsetY;
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (cursor.getAlpha() > 0) {
                        // A release within 10 px of the down point removes the offset, so the
                        // cursor goes to the finger, and sets sync so the move animates.
                        if (Math.abs(touchDownX - dropX) < 10 && Math.abs(touchDownY - dropY) < 10) {
                            // no moved, it's a click
                            dropX -= dragOffsetX;
                            dropY -= dragOffsetY;
                            sync = true;
                        }
                    }
                    // Cleared on release so offsets do not carry into the next gesture.
                    dragOffsetX = 0;
                    dragOffsetY = 0;
                    touchDownX = 0;
                    touchDownY = 0;
                    ((ViewGroup) container).requestDisallowInterceptTouchEvent(false);
                    dragging = false;
                }
                PointF p = new PointF(dropX, dropY);
                // Clamps to 0..inner width and height in image-local pixels.
                clampPoint(p, false);
                PointF xy = xyMode ? new PointF() : null;
                // The assignments inside the call store the fractions before pickColor reads them;
                // in xy mode pickColor then overwrites both with the chromaticity.
                int color = pickColor(selectedValues[0] = UiUtils.clamp(p.x / getInnerWidth()),
                        selectedValues[1] = UiUtils.clamp(p.y / getInnerHeight()), xy);
                if ((color & 0xFF000000) == 0xFF000000) {// valid hue.saturation
                    // Converts back to the cursor's top-left in parent coordinates.
                    p.x = p.x + getOriginX() - thumbSize / 2;
                    p.y = p.y + getOriginY() - thumbSize / 2;
                    // Sends the change on every move and release, and animates only on a tap.
                    moveCursor(p, color, xy, sync, true);
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Inverse of pickColor's y. In xy mode, y in 0..ySpan becomes a fraction with 0 at the top,
     * e.g. 0.425 gives 0.5; in hs mode the saturation goes through scaleToRange.
     */
    private float mapY(float start) {
        return xyMode ?
                UiUtils.clamp(1 - Math.min(Math.max(0, start), ySpan) / ySpan) :
                scaleToRange(start);
    }

    /**
     * Tags the view with its ColorPaint so onClick and onLongClick recognise it, and fills it with
     * the paint's colour. A borderTopWidth of 1 draws a solid 1 px outline; any other value draws
     * dashes 2w+h-1 long with gaps of h.
     */
    View createSwatch(ColorPaint swatch, View parent, int w, int h, int borderTopWidth) {
        TextView hsColor = new TextView(parent.getContext());
        hsColor.setMinimumHeight(h);
        hsColor.setMinimumWidth(w);
        hsColor.setTag(swatch);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(swatch.toColor());
        if (borderTopWidth == 1) {
            gd.setStroke(1, Color.BLACK);
        } else {
            gd.setStroke(1, Color.BLACK, 2 * w + h - 1, h);
        }
        hsColor.setBackground(gd);
        return hsColor;
    }

    /**
     * Writes the model state into selectedValues in place. xy mode copies the point; hs mode takes
     * hue/360 and the HSV saturation.
     */
    void setFromColor(int color, PointF xyPoint) {
        float[] chromaticity;
        if (xyMode) {
            chromaticity = selectedValues;
            chromaticity[0] = xyPoint.x;
            chromaticity[1] = xyPoint.y;
        } else {
            float[] hs = new float[3];
            Color.colorToHSV(color, hs);
            chromaticity = selectedValues;
            chromaticity[0] = hs[0] / 360;
            chromaticity[1] = hs[1];
            // An achromatic colour gives hue 0 and saturation 0; hue 0.5 puts the cursor mid-width
            // instead of at the left edge.
            if (chromaticity[0] == 0 && chromaticity[1] == 0) {
                chromaticity[0] = 0.5f;
            }
        }
    }

    /**
     * p is the cursor's top-left in parent coordinates. With sync the cursor animates X and Y over
     * 300 ms, with a ColorFadeListener given the target and colour. Otherwise it jumps, is shown,
     * and in hs mode is filled with the colour. send pushes the change on.
     */
    void moveCursor(PointF p, int color, PointF xyPoint, boolean sync, boolean send) {
        if (sync) {
            PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("X", cursor.getX(), p.x);
            PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("Y", cursor.getY(), p.y);
            ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(cursor, pvh1, pvh2);
            oa.addUpdateListener(new ColorFadeListener(this, p, color));
            oa.setDuration(300);
            oa.start();
        } else {
            cursor.setX(p.x);
            cursor.setY(p.y);
            cursor.setAlpha(1);
            if (!xyMode) {
                ((GradientDrawable) cursor.getBackground()).setColor(color);
            }
            cursor.invalidate();
        }

        if (send) {
            notifyColorChanged(color, xyPoint);
        }
    }

    /**
     * With swap false, clamps an image-local point to the inner size. With swap true the input is
     * fractions: they are scaled to pixels, clamped one pixel inside the far edge, and turned into
     * the cursor's top-left. Example: 0.5 of a 400 px width with origin 10 and thumb 64 gives 200
     * + 10 - 32 = 178.
     */
    private void clampPoint(PointF point, boolean swap) {
        float w = getOriginX();
        float h = getOriginY();
        if (swap) {
            point.x = point.x * getInnerWidth();
            point.y = point.y * getInnerHeight();
        }
        float min = 0;
        float max = getInnerWidth() - (swap ? 1 : 0);
        float minY = 0;
        float maxY = getInnerHeight() - (swap ? 1 : 0);
        float x = Math.min(Math.max(min, point.x), max);
        float y = Math.min(Math.max(minY, point.y), maxY);
        if (swap) {
            point.x = x + w - thumbSize / 2;
            point.y = y + h - thumbSize / 2;
        } else {
            point.x = x;
            point.y = y;
        }
    }

    /**
     * mapX and mapY undo pickColor's scaling, then clampPoint with swap gives the cursor position.
     */
    PointF pointForValues(float[] hs) {
        float x = mapX(hs[0]);
        float y = mapY(hs[1]);
        PointF ret = new PointF();
        ret.set(x, y);
        clampPoint(ret, true);
        return ret;
    }

    /**
     * Adopts the swatch's own array as selectedValues, then animates there and sends the swatch
     * colour.
     */
    private void selectSwatch(ColorPaint swatch) {
        selectedValues = swatch.getHueSat();
        PointF point = pointForValues(selectedValues);
        moveCursor(point, swatch.toColor(), null, true, true);
    }

    /**
     * Image size minus twice its bottom padding; the origin getters add that padding once.
     */
    final int getInnerHeight() {
        return wheelImage.getHeight() - 2 * wheelImage.getPaddingBottom();
    }

    final int getInnerWidth() {
        return wheelImage.getWidth() - 2 * wheelImage.getPaddingBottom();
    }

    final Casa getActivity() {
        return activity;
    }

    /**
     * Top-left of the image's content in its parent's coordinates.
     */
    final float getOriginX() {
        return wheelImage.getX() + wheelImage.getPaddingBottom();
    }

    final float getOriginY() {
        return wheelImage.getY() + wheelImage.getPaddingBottom();
    }

    /**
     * Inverse of pickColor's x: xy mode divides by xSpan, e.g. 0.375 gives 0.5; in hs mode the hue
     * fraction passes through unchanged.
     */
    private float mapX(float start) {
        return xyMode ? UiUtils.clamp(Math.min(Math.max(0, start), xSpan) / xSpan) : start;
    }

    /**
     * Does nothing without a model. xy mode sends the chromaticity and copies it into the kept
     * point; hs mode records the colour and applies it through UiUtils. The listener then gets
     * selectedValues.
     */
    private void notifyColorChanged(int color, PointF xyPoint) {
        UnitState unit = colorModel;
        if (unit != null) {
            if (xyMode) {
                unit.setXy(xyPoint.x, xyPoint.y);
                this.xyPoint.set(xyPoint);
            } else {
                currentColor = color;
                UiUtils.applyColor(color, unit);
            }
            if (listener != null) {
                listener.addChildAt(this, selectedValues);
            }
        }
    }

    /**
     * Idle when there is no listener or it reports no drag; decides animation for moves not driven
     * by touch.
     */
    private boolean isIdle() {
        return listener == null || !listener.isExpanded();
    }

    /**
     * Builds a 600x300 strip once. Hue runs 0 to 359.4 across the columns and saturation down the
     * rows through normalizeSaturation, at full value. E.g. column 300 is hue 180 and row 150
     * gives saturation 0.5.
     */
    static Bitmap createWheelBitmap() {
        if (wheelBitmap != null) {
            return wheelBitmap;
        }
        int width = 600;
        int height = 300;
        int size = width * height;
        int pData[] = new int[size];
        float[] fa = new float[]{0, 0, 1};
        for (int row = 0, index = 0; row < height; row++) {
            float saturation = row / (float) height;
            fa[1] = normalizeSaturation(saturation);
            for (int col = 0; col < width; col++, index++) {
                float hue = col / (float) width * 360;
                fa[0] = hue;
                int color = Color.HSVToColor(255, fa);
                pData[index] = color;
            }
        }

        wheelBitmap = Bitmap.createBitmap(pData, width, height, Bitmap.Config.ARGB_8888);

        return wheelBitmap;
    }

    /**
     * Skipped during a drag so model updates do not fight the finger. It compares the model value
     * (getCount as the colour in hs mode, getPosition in xy mode) with the cached one. Only on a
     * change does it update the cache and selectedValues and move the cursor, without sending
     * back.
     */
    private void refreshFromModel() {
        if (dragging) {
            return;
        }

        int modColor = xyMode ? 0 : colorModel.getCount();
        PointF xyValue = xyMode ? colorModel.getPosition() : null;
        if (xyMode && !xyPoint.equals(xyValue) ||
                !xyMode && modColor != currentColor) {
            if (xyMode) {
                xyPoint.set(xyValue);
            } else {
                currentColor = modColor;
            }
            setFromColor(currentColor, xyPoint);
            moveCursor(pointForValues(selectedValues), currentColor, xyPoint, isIdle(), false);
        }
    }

}
