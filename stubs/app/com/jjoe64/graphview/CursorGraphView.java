// Stand-in for the cursor-mode setter of the GraphView build the code was written for (graphview
// 4.2.2 has only setCursorMode(boolean)): a GraphView that takes a CursorMode of the caller's own.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Graph view that takes a cursor mode of the caller's own: the viewport hands it the touches and it
 * is drawn over the series.
 */
public class CursorGraphView extends GraphView {
    private CursorMode cursorMode;

    public CursorGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCursorMode(CursorMode cursorMode) {
        this.cursorMode = cursorMode;
        invalidate();
    }

    @Override
    public CursorMode getCursorMode() {
        return cursorMode;
    }

    @Override
    public boolean isCursorMode() {
        return cursorMode != null;
    }

    @Override
    protected void drawGraphElements(Canvas canvas) {
        super.drawGraphElements(canvas);
        if (cursorMode != null) {
            cursorMode.draw(canvas);
        }
    }
}
