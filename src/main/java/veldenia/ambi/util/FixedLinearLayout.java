/*
 * LinearLayout that hands drag events to the UnitView stored in its tag while it is detached from
 * a window, and uses normal dispatch while attached.
 */
package veldenia.ambi.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.LinearLayout;

import veldenia.ambi.pages.UnitView;

public class FixedLinearLayout extends LinearLayout {
    public FixedLinearLayout(Context context) {
        super(context);
    }

    public FixedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        if(!isAttachedToWindow()) {
            if(getTag() instanceof UnitView) {
                return ((UnitView)getTag()).onDrag(this, event);
            } else {
                // A detached layout without a UnitView tag declines the drag.
                return false;
            }
        } else {
            return super.dispatchDragEvent(event);
        }
    }
}
