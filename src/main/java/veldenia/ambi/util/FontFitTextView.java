/*
 * Text view that shrinks its font so the measured text fits its width, staying between the size it
 * started with and a minimum size. Measuring, resizing and text changes each rerun the fit. Width
 * is measured with a separate Paint copy, so the view's own paint changes only through
 * setTextSize.
 */
package veldenia.ambi.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import veldenia.ambi.AppStyleables;

public class FontFitTextView extends AppCompatTextView {
    private Paint paint;
    /**
     * Captured after the superclass constructor, so it reflects any XML text size; it is the upper
     * bound of every search.
     */
    private float originalTextSize;
    private float minTextSize;

    public FontFitTextView(final Context context) {
        super(context);
        initPaint();
    }

    public FontFitTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.FontFitTextView, 0, 0);
        // Minimum size from the first styleable attribute, 2 px when absent; the one-argument
        // constructor leaves it at 0.
        minTextSize = a.getDimensionPixelSize(0, 2);
        a.recycle();
        initPaint();
    }

    private void fitTextToWidth(String str, int widthSize) {
        // A zero width, as before the first layout, exits before paint is used.
        if(widthSize <= 0 || str.isEmpty()) {
            return;
        }

        int offset = widthSize - getPaddingLeft() - getPaddingRight();
        // The content width left after padding must exceed 2 px.
        if(offset <= 2) {
            return;
        }

        paint.set(getPaint());
        paint.setTextSize(originalTextSize);

        float w = paint.measureText(str);

        // Text that fits at the original size gets that size back, undoing any earlier shrink.
        if(w <= offset) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            return;
        }

        // Halving narrows the range until the gap is 0.5 px or less. min only ever holds a size
        // measured to fit, or the starting minimum, which is used untested if nothing fits.
        // Example: original 20 and minimum 2 take six measurements.
        float max = originalTextSize;
        float min = minTextSize;

        // Binary search for the largest size that still fits
        while(max - min > 0.5f) {
            float center = (max + min) * 0.5f;
            paint.setTextSize(center);
            w = paint.measureText(str);
            if (w >= offset) {
                max = center;
            } else {
                min = center;
            }
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the spec size in every mode, and height from the superclass's
        // measurement.
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = getMeasuredHeight();
        String str = getText().toString();
        fitTextToWidth(str, widthSize);
        setMeasuredDimension(widthSize, heightSize);
    }

    private void initPaint() {
        paint = new Paint();
        paint.set(getPaint());
        originalTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        if(newWidth != oldWidth || newHeight != oldHeight) {
            fitTextToWidth(getText().toString(), newWidth);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // Uses the current width, so text set before layout is fitted later by onMeasure or
        // onSizeChanged.
        fitTextToWidth(text.toString(), getWidth());
    }
}
