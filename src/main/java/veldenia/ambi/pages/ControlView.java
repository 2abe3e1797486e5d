/*
 * Draws one network control as a round TextView label over a PhotoView's image and turns touches
 * on it into actions. The control's area is kept as fractions of the image size, so every pixel
 * size and offset is derived from the image view's current width and height. The label is built on
 * the image's first layout and is moved or resized in onControlMoved when the model reports a
 * move. In the host's standalone edit mode, a one-finger scroll drags the area and a pinch scales
 * it, and both pass through clampRect before setArea. Outside edit mode a tap goes to the host, a
 * long press opens the unit, and a scroll on an online unit drives the active sheet; release
 * undoes the registration and removes the label.
 */
package veldenia.ambi.pages;

import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.model.NetworkControl;
import veldenia.ambi.model.Unit;
import veldenia.ambi.util.UiUtils;

public class ControlView extends NullModelListener implements View.OnClickListener,View.OnTouchListener,View.OnLongClickListener,ScaleGestureDetector.OnScaleGestureListener,View.OnLayoutChangeListener
{
    public ControlView(NetworkControl control,ViewGroup container,PhotoView photoView)
    {
        item=control;
        parent=container;
        host=photoView;

        // Register for domain events
        host.getActivity().getDomain().dispatchEvent(this);

        // One density-independent pixel in device pixels, e.g. density 2.75 gives round(2.75)=3;
        // the edit-mode stroke and dash sizes are multiples of it.
        strokeWidth = Math.round(UiUtils.getResources(host.getActivity()).getDisplayMetrics().density * 1);
        enabled = true;
        clickable = true;
        longPressPending = false;
        dragging = false;
        scaling = false;
        // Must come after host and parent are set, since it reads the host's image view and the
        // parent's context.
        initGestures();
    }

    // Clamp the resulting scale to the range [0.08, 1]
    private float clampScale(float startScale, float scaleFactor)
    {
        // Example: start 0.5 times factor 3 gives 1.5, cut to 1; start 0.05 times factor 1 gives
        // 0.05, raised to 0.08.
        float scale = startScale * scaleFactor;
        if (scale < 0.08)
            scale = 0.08f;
        else if (scale > 1.0f)
            scale = 1.0f;

        return scale;
    }

    // Clamp the rectangle to inside the image area
    private void clampRect(RectF area, int width, int height)
    {
        // Left and right are fractions of the image width, top and bottom fractions of its height,
        // and the label is square in pixels, so its height fraction is scale*width/height; factor
        // 1 only keeps the current width within [0.08, 1].
        float scale = clampScale(area.width(), 1);

        // Horizontally the rect is pinned to the left or right edge when it sticks out, otherwise
        // right is recomputed from left so the width equals scale.
        if (area.left < 0)
        {
            area.left = 0;
            area.right = Math.min(scale, 1);
        }
        else if (area.left + scale > 1)
        {
            area.left = Math.max(0, 1-scale);
            area.right = 1;
        }
        else
            area.right = area.left + scale;

        // Example: image 1000x500 and scale 0.2 give a height fraction of 0.4, so top -0.1 becomes
        // top 0 and bottom 0.4.
        if (area.top < 0)
        {
            area.top = 0;
            area.bottom = scale * width / height;
            // When the square is taller than the image (scale 0.6 on 1000x500 gives 1.2), the
            // width fraction shrinks to height/width, here 0.5, so the square fills exactly the
            // full height.
            if (area.bottom > 1)
            {
                area.right = area.left + height * 1.0f / width;
                area.bottom = 1;
            }
        }
        else if (area.top * height + scale * width > height)
        {
            area.top = 1 - scale * width / height;
            // A negative top means the same too-tall case as above, handled the same way.
            if (area.top < 0)
            {
                area.top = 0;
                area.right = area.left + height * 1.0f / width;
                area.bottom = 1;
            }
            else
                area.bottom = 1;
        }
        else
            area.bottom = area.top + scale * width / height;
    }

    private void updateLabelColor()
    {
        if (label == null)
            return;

        // A missing or offline unit leaves the circle unfilled, so only the stroke shows.
        if (item.getUnit() == null || !item.getUnit().isOnline())
            ((GradientDrawable) label.getBackground()).setColor(0);
        else
        {
            // Fill alpha comes from the unit level and RGB from the low 24 bits of getCount();
            // e.g. level 0.5 gives round(127.5)=128, so the top byte is 0x80.
            float alpha = getItemAlpha();
            int alpha_uint = (Math.round(alpha*255) & 0xFF);
            ((GradientDrawable) label.getBackground()).setColor(alpha_uint<<24 | ((item.getUnit().getCount()) & 0xFFFFFF));
        }
        // The stroke color also depends on the online state, so it is refreshed together with the
        // fill.
        updateStroke();
    }

    public void setEnabled(boolean flag)
    {
        // When false, onTouch ignores touches and a tap on the label reaches the host as a tap on
        // the parent.
        enabled = flag;
    }

    private void initGestures()
    {
        // Listening to the image's layout is what creates the label in onLayoutChange once the
        // image has a size.
        imageView = host.getImageView();
        imageView.addOnLayoutChangeListener(this);
        // This object is the listener for both detectors, so their events arrive in onScroll,
        // onScale, onScaleBegin and onScaleEnd here.
        gestureDetector = new GestureDetector(parent.getContext(), this);
        scaleDetector = new ScaleGestureDetector(parent.getContext(), this);
        longPressPending = false;
    }

    public boolean isScaling()
    {
        return scaling;
    }

    public void clearScaling()
    {
        // Only resets the flag; startRect is left as it is.
        scaling = false;
    }


    @Override
    public void onControlMoved(NetworkControl l)
    {
        // Events for other controls, or ones that come before the label exists, are ignored.
        if (l != item || label == null || imageView == null)
            return;

        // Example: image 800x600 and area left 0.25, top 0.5, width 0.1 give offsets 200 and 300
        // and a size of 80 px.
        int offset_x = Math.round(imageView.getWidth() *  item.getArea().left);
        int offset_y = Math.round(imageView.getHeight() * item.getArea().top);
        int size = Math.round(imageView.getWidth() * item.getArea().width());
        if (size != label.getWidth())
        {
            // Resize the label and reposition it once its new layout is done
            label.setWidth(size);
            label.setHeight(size);
            GradientDrawable d = (GradientDrawable) label.getBackground();
            d.setSize(size, size);
            d.setCornerRadius(size / 2);
            parent.removeView(label);
            parent.addView(label, size, size);
            label.addOnLayoutChangeListener(new AnchorLayoutListener(this, offset_x, offset_y));
        }
        else
        {
            // Same size: the label is only moved, relative to the image view's position in the
            // parent.
            label.setX(imageView.getX() + offset_x);
            label.setY(imageView.getY() + offset_y);
        }
        label.invalidate();
    }

    public void setEditMode(boolean b)
    {
        if (editMode != b)
        {
            editMode = b;
            // Leaving edit mode drops any drag or pinch in progress so that later touches do not
            // move the area.
            if (!editMode)
            {
                scaling = false;
                dragging = false;
            }
            // Switches between the dashed edit stroke and the solid one.
            updateStroke();
        }
    }

    @Override
    public void onUnitStateChanged(Unit l)
    {
        // Only changes to this control's own unit recolor the label.
        if (l == item.getUnit())
            updateLabelColor();
    }

    private float getItemAlpha()
    {
        if (item.getUnit() != null)
            return item.getUnit().getLevel();
        return 0;
    }

    private int getStrokeColor()
    {
        // Half-transparent white for a missing or offline unit, opaque black otherwise.
        if (item.getUnit() == null || !item.getUnit().isOnline())
            return 0x80FFFFFF;
        return 0xFF000000;
    }

    private void updateStroke()
    {
        if (label == null)
            return;

        // The drawable is changed in place and set again so the label redraws with it.
        GradientDrawable d = (GradientDrawable) label.getBackground();
        // Edit mode draws the stroke twice as wide and dashed.
        if (editMode)
            d.setStroke(strokeWidth * 2, getStrokeColor(), strokeWidth * 4, strokeWidth * 4); // 4 * strokeWidth = 4dp
        else
            d.setStroke(strokeWidth, getStrokeColor());
        label.setBackground(d);
        label.invalidate();
    }

    public boolean startLongPress(View v)
    {
        // Sets the pending flag first so the check in onLongClick does not reject the call; the
        // result tells whether the device was opened.
        longPressPending = true;
        return onLongClick(v);
    }

    public NetworkControl getItem()
    {
        return item;
    }

    final private NetworkControl item;
    /**
     * enabled gates touch handling; clickable is false while a scroll drives the sheet;
     * longPressPending is set on touch-down and cleared by release, cancel, scroll or a refused
     * long click.
     */
    private boolean enabled, clickable, longPressPending, editMode;
    private final PhotoView host;
    /**
     * Package-visible; label stays null until the image's first layout and becomes null again
     * after release.
     */
    ImageView imageView;
    TextView label;
    private final ViewGroup parent;
    private final int strokeWidth;
    /**
     * The area when a pinch began, null outside a pinch; lastScale holds the last factor that was
     * applied.
     */
    private RectF startRect;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private float lastScale;
    /**
     * While either flag is set, clicks and long clicks are refused.
     */
    private boolean dragging;
    private boolean scaling;

    @Override
    public void onClick(View v)
    {
        // Taps that end a drag, a pinch or a sheet scroll are dropped.
        if (v == label && clickable && !dragging && !scaling)
        {
            // When disabled, the host gets the parent container instead, so the tap counts as one
            // on the background and not on this control.
            if (!enabled)
            {
                host.onClick(parent);
                return;
            }
            host.onClick(v);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if (!editMode || imageView == null)
            return false;

        // Because onScale always returns false, the detector keeps accumulating, so the factor is
        // relative to the pinch start and is applied to startRect, not to the current area.
        float scale = detector.getScaleFactor();
        if (startRect != null && !(Math.abs(scale - lastScale) < 0.005))
        {
            // Ignore scale changes below 0.5%
            lastScale = scale;
            scale = clampScale(startRect.width(), scale);
            // Half the width change comes off each side so the center stays put: width 0.2 and
            // factor 1.5 give scale 0.3 and offset -0.05, and the vertical shift is multiplied by
            // width/height so the rect stays square in pixels.
            float offset = (startRect.width() - scale) / 2;
            RectF area = new RectF(startRect);
            area.offset(offset, offset*imageView.getWidth()/imageView.getHeight());
            area.right = area.left + scale;
            area.bottom = area.top + scale*imageView.getWidth()/imageView.getHeight();
            // clampRect then pulls the result back inside the image before it is stored.
            clampRect(area, imageView.getWidth(), imageView.getHeight());
            item.setArea(area);
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        if (!editMode)
            return false;

        // Returning true starts the pinch; disallowing intercept stops the parent from taking the
        // gesture as its own scroll.
        lastScale = detector.getScaleFactor();
        scaling = true;
        startRect = item.getArea();
        parent.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        if (editMode)
        {
            // Applies the final factor, then clears startRect so no later onScale call can change
            // the area.
            onScale(detector);
            startRect = null;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY)
    {
        // While the UI is busy, scrolls are not handled here.
        if (host.getActivity().getUi().isBusy())
            return false;

        // We should start scrolling...
        if (host.isEditMode() && host.isStandalone() && editMode && e1.getPointerCount() == 1 && e2.getPointerCount() == 1)
        {
            // Only marks the drag; onTouch moves the area on the move events that follow.
            dragging = true;
            longPressPending = false;
        }
        else if (!editMode && item.getUnit() != null && item.getUnit().isOnline())
        {
            // Outside edit mode on an online unit, the scroll is passed to the sheet as its start
            // and current events; clickable false stops the release from counting as a tap and
            // makes onTouch send later moves and the release to the sheet.
            clickable = false;
            longPressPending = false;
            Unit u = item.getUnit();
            host.getActivity().getUi().obtainSheet().handleMotion(u, e1);
            host.getActivity().getUi().obtainSheet().handleMotion(u, e2);
        }
        else
            return super.onScroll(e1,e2,distanceX,distanceY);

        // Both handled cases keep the parent from intercepting the rest of the gesture.
        parent.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning false lets the label's own touch handling, and with it the click listeners, go
        // ahead.
        if (!enabled)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Touch-down arms the long press and clears a scaling flag left over from an earlier
            // gesture.
            parent.requestDisallowInterceptTouchEvent(true);
            longPressPending = true;
            scaling = false;
        }
        // Pinch detection runs only in the host's standalone edit mode while this control is in
        // edit mode.
        if (scaleDetector != null && host.isEditMode() && host.isStandalone() && editMode)
            scaleDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            longPressPending = false;
            // A cancel during a sheet scroll closes the sheet and allows taps again.
            if (!clickable && host.getActivity().getUi().getActiveSheet() != null)
            {
                clickable = true;
                host.getActivity().getUi().closeSheet();
            }
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP)
            longPressPending = false;

        // During a sheet scroll, a release closes the sheet and a move updates it; any other
        // action falls through.
        if (!clickable && host.getActivity().getUi().getActiveSheet() != null)
        {
            // Continue with touch events
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP)
            {
                clickable = true;
                longPressPending = false;
                host.getActivity().getUi().closeSheet();
                return true;
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE && item.getUnit() != null)
            {
                host.getActivity().getUi().obtainSheet().handleMotion(item.getUnit(), event);
                return true;
            }
        }
        // Drag: the area moves so that the label's center follows the finger.
        if (host.isEditMode() && host.isStandalone() && editMode && dragging && !scaling)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (label != null)
                    {
                        // Event coordinates are in the label's own space, so subtracting half the
                        // label size gives the shift of its center; e.g. an 80 px label touched at
                        // x 50 on an 800 px wide image gives relX 10/800 = 0.0125.
                        float relX = ((event.getX() - label.getWidth() / 2) / imageView.getWidth());
                        float relY = (event.getY() - label.getHeight() / 2) / imageView.getHeight();
                        RectF area = new RectF(item.getArea());
                        area.offset(relX, relY);
                        clampRect(area,imageView.getWidth(),imageView.getHeight());
                        item.setArea(area);
                        // Only a full release ends the drag; moves and pointer-up keep it going.
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            dragging = false;
                        return true;
                    }
            }

        }

        // All other events go to the gesture detector, which raises onScroll.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onLongClick(View v)
    {
        NetworkControl n = item;
        Unit u = n.getUnit();

        // Each of these states refuses the long press and also disarms it, so a later call without
        // a new touch-down is refused too.
        if (v != label || !clickable || !longPressPending
          || dragging || scaling || u == null
          || host.getActivity().getUi().getActiveSheet() != null)
        {
            longPressPending = false;
            return false;
        }

        host.getActivity().getUi().openDevice(u, true, null);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (label != null)
        {
            // Once only
            if (v == imageView)
                v.removeOnLayoutChangeListener(this);

            return;
        }

        // Runs on the image's first layout, when its width and height are known, because the
        // label's pixel size and offsets are derived from them.
        RectF area = item.getArea();
        clampRect(area,imageView.getWidth(),imageView.getHeight());
        int width = Math.round(imageView.getWidth() * area.width());
        int offset_x = Math.round(imageView.getWidth() * area.left);
        int offset_y = Math.round(imageView.getHeight() * area.top);
        label = new TextView(host.getActivity());
        // The tag lets code that holds only the view find this ControlView.
        label.setTag(this);
        label.setOnClickListener(this);
        label.setOnLongClickListener(this);
        label.setOnTouchListener(this);

        parent.addView(label, width, width);

        // A rectangle whose corner radius is half its width draws as a circle; it starts unfilled
        // and updateLabelColor sets the fill.
        GradientDrawable d = (GradientDrawable) new GradientDrawable().mutate();
        d.setSize(width, width);
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(0);
        d.setStroke(strokeWidth, getStrokeColor());
        d.setCornerRadius(width/2);
        label.setBackground(d);
        label.setWidth(width);
        label.setHeight(width);

        // Keeps the label above the image and the other children.
        parent.bringChildToFront(label);
        updateLabelColor();

        // The offsets go to an OffsetLayoutListener on the label, which runs after the label's
        // next layout.
        OffsetLayoutListener l=new OffsetLayoutListener(this,offset_x,offset_y);
        label.addOnLayoutChangeListener(l);
    }

    // Unregisters from domain events and removes the label from the parent view.
    public void release()
    {
        host.getActivity().getDomain().cancelEvent(this);

        // Also detaches the image's layout listener in case the label was never built, so no label
        // is created after release.
        if (imageView != null)
            imageView.removeOnLayoutChangeListener(this);

        if (label != null)
        {
            parent.removeView(label);
            parent.invalidate();
            if (imageView != null)
            {
                imageView.invalidate();
            }
            // With label null, getView returns null and later label updates do nothing.
            label = null;
        }
    }

    public ScaleGestureDetector getScaleDetector()
    {
        return scaleDetector;
    }

    public View getView()
    {
        return label;
    }

    @Override
    public String toString()
    {
        return "ControlView: ";
    }
}
