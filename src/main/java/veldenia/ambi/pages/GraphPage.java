/*
 * Lets the user edit a working copy of a Graph of control points on a GraphView plot, and on done
 * copies the edits back into the caller's graph and notifies a callback. setData must run before
 * onSetup, which builds the optional cursor, the label, the page's own action bar and the series.
 * Every change to the points or to the graph type goes through refreshSeries, which rebuilds the
 * plotted series from pointModel. onTouch picks a point and drags it within limits set by its
 * neighbours, while onLongClick inserts a new point in x order. toScreenCoords and toDataCoords
 * convert between pixels and values using the viewport bounds and the content area.
 */
package veldenia.ambi.pages;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.model.Graph;
import veldenia.ambi.model.GraphType;
import veldenia.ambi.model.ValueFormat;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import com.jjoe64.graphview.CursorGraphView;
import com.jjoe64.graphview.GraphView;

import java.util.List;
import java.util.Locale;

/**
 * Page for editing a graph of control points.
 *
 *  <p>Inflates graph_page layout.
 */
public class GraphPage extends PopupFragment implements View.OnClickListener, com.jjoe64.graphview.series.OnDataPointTapListener,
        View.OnTouchListener, View.OnLongClickListener {

    /**
     * Vertical cursor line whose top sits on the curve at the cursor's x and whose bottom ends in
     * a handle circle below the plot. Dragging the handle moves the line sideways, and while it is
     * active the label shows the curve value under it.
     */
    private class VerticalCursorMode extends com.jjoe64.graphview.CursorMode {
        private float lastX;

        VerticalCursorMode(GraphView view) {
            super(view);
            mPaintLine.setColor(-16777216);
            mPaintLine.setStrokeWidth(2.0F);
            // -1 means no position has been set yet, and updateCursor does nothing until draw
            // places the cursor.
            mPosX = -1.0F;
        }

        /**
         * Moves the cursor onto the curve. The screen x is clamped and converted to a data x,
         * pointModel.valueAt gives the data y, and that point is converted back so only its screen
         * y is kept. For example, with viewport x 0..100 on content 400 px wide starting at 50, a
         * cursor at screen x 250 maps to data x 50.
         */
        private void updateCursor(boolean showLabel) {
            if (mPosX == -1.0F)
                return;

            // Clamping first keeps the converted x within the viewport's x bounds, so valueAt is
            // only asked about visible x values.
            clampCursor();
            ControlPoint point = new ControlPoint(mPosX, mPosY);
            GraphPage.this.toDataCoords(point);
            point.y = GraphPage.this.pointModel.valueAt(point.x);
            if (showLabel)
                GraphPage.this.updateLabel(point);
            GraphPage.this.toScreenCoords(point);
            mPosY = point.y;
            clampCursor();
        }

        private void clampCursor() {
            // Keeps mPosX between the left and right edges of the content area. Only x is clamped
            // here, because y always comes from the curve.
            mPosX = Math.min(Math.max(mPosX, this.mGraphView.getGraphContentLeft()), this.mGraphView.getGraphContentLeft() + this.mGraphView.getGraphContentWidth());
        }

        @Override
        public void resetStyles() {
        }

        @Override
        public void draw(Canvas canvas) {
            // The content area has its size only once the view is drawn. On the first draw the
            // cursor therefore starts at the horizontal centre and is moved onto the curve without
            // changing the label.
            if (this.mPosX == -1.0F) {
                this.mPosX = GraphPage.this.graphView.getGraphContentLeft()
                    + GraphPage.this.graphView.getGraphContentWidth() / 2;
                mPosY = 0.0F;
                updateCursor(false);
            }

            // The line runs past the content bottom by five times the series' thickness, so the
            // handle circle lands below the plot.
            float y = GraphPage.this.graphView.getGraphContentTop() + GraphPage.this.graphView.getGraphContentHeight()
                + GraphPage.this.pointSeries.getThickness() * 5;
            canvas.drawLine(this.mPosX, mPosY, this.mPosX, y, mPaintLine);

            // The circles are filled while the cursor is active and only outlined otherwise. The
            // small one marks the curve value and the larger one is the handle at the bottom of
            // the line.
            mPaintLine.setStyle(this.mCursorVisible? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(this.mPosX, mPosY, GraphPage.this.pointSeries.getThickness() * 2, mPaintLine);
            canvas.drawCircle(this.mPosX, y, GraphPage.this.pointSeries.getThickness() * 4, mPaintLine);
        }

        @Override
        public void onDown(MotionEvent event) {
            // Only touches outside the content area start a cursor drag, so touches inside are
            // left to point editing in onTouch.
            if (!GraphPage.this.isInGraph(event.getX(), event.getY())) {
                lastX = event.getX();
                // mPosX is saved and put back around the base call so that the touch does not move it.
                // The later moves then shift the cursor by the finger's delta instead.
                float x = mPosX;
                super.onDown(event);
                mPosX = x;
                updateCursor(true);
            }

        }

        @Override
        public void onMove(MotionEvent event) {
            // The cursor moves by the finger's horizontal change since the last event rather than
            // jumping to the finger. It is then snapped onto the curve, and the label is updated
            // only while the cursor is active.
            if (mCursorVisible) {
                float x = mPosX;
                super.onMove(event);
                mPosX = x + (event.getX() - lastX);
                lastX = event.getX();
            }
            updateCursor(mCursorVisible);
        }

        public boolean isActive() {
            return mCursorVisible;
        }

        @Override
        public boolean onUp(MotionEvent event1) {
            // On release the label goes back to the gesture help text.
            GraphPage.this.updateLabel(null);
            return super.onUp(event1);
        }
    }

    // Configuration (set by parent)
    private boolean showCursor;
    private String title;
    /**
     * The caller's graph. Only saveEdits writes to it, so cancelling leaves it unchanged.
     */
    private Graph sourceModel;
    /**
     * Working copy made in setData. Editing, drawing and the cursor all use it.
     */
    private Graph pointModel;
    /**
     * Axis bounds, names, label counts and value formatting. The bounds also limit where points
     * can be dragged and inserted.
     */
    private ValueFormat xRange, yRange;
    private GraphEditCallback changeListener;
    private ScenePage callback;
    /**
     * Screen offset from the finger to the selected point at touch down. It is added to every
     * later event, so the point keeps its distance from the finger instead of jumping under it.
     */
    private float dragOffsetX, dragOffsetY;
    /**
     * Becomes true once the touch has moved 10 px or more from its start on either axis. It is
     * reset on the next ACTION_DOWN.
     */
    private boolean dragging;
    /**
     * When true, the next onHide leaves the screen orientation as it is, and onHide then clears
     * the flag.
     */
    boolean orientationRestorePending;
    /**
     * selectedPoint is the point dragged by the current touch. lastSelectedPoint is the series'
     * selection at touch down or at the last selectPoint call. pressedPoint is the touch-down
     * position in data coordinates, kept only while the touch has not moved, and is used by
     * onLongClick to insert and by onTap to accept a tap.
     */
    private ControlPoint selectedPoint, lastSelectedPoint, pressedPoint;

    // Results and references
    private CursorGraphView graphView;
    private TextView labelView;
    private com.jjoe64.graphview.series.CurveGraphSeries<ControlPoint> pointSeries;
    private PageActionBar actionBar;
    /**
     * Touch-down position, shifted by the drag offset when a point is selected. The 10 px drag
     * threshold is measured against it.
     */
    private float touchStartX, touchStartY;


    private void cancelEdit() {
        UiUtils.closePage(getCasa(), getParentPopup(), this);
    }

    /**
     * Removes the selected point only if at least three points remain before removal and the point
     * is neither the first nor the last, so both endpoints always stay. The index <= 0 check also
     * rejects a point that indexOf reports as -1.
     */
    private void deleteSelectedPoint() {
        if (pointSeries == null)
            return;

        ControlPoint point = pointSeries.getSelectedPoint();
        if (point == null || pointModel.size() <= 2)
            return;

        int index = pointModel.indexOf(point);
        if (index <= 0 || index >= pointModel.size() - 1)
            return;

        pointModel.removePoint(point);
        // Clears the selection so the series, label and trash action no longer refer to the
        // removed point.
        selectPoint(null);
        refreshSeries();
    }

    private void saveEdits() {
        // The edits become visible to the caller only here, when the working copy is copied into
        // the source graph before the listener is told.
        pointModel.copyTo(sourceModel);
        if (changeListener != null)
            changeListener.onGraphEditDone(sourceModel);
        UiUtils.closePage(getCasa(), getParentPopup(), this);
    }

    private void switchGraphMode() {
        // Steps to the GraphType with the next ordinal. What comes after the last type is decided
        // by GraphType.fromOrdinal.
        pointModel.setType(GraphType.fromOrdinal(pointModel.getType().ordinal() + 1));
        refreshSeries();
    }

    /**
     * Converts data values to screen pixels in place. Screen y grows downward, so y is flipped.
     * For example, with viewport y 0..10, content top 20 and height 200, data y 2.5 gives 200 + 20
     * - 200 * 2.5 / 10 = 170.
     */
    private void toScreenCoords(ControlPoint point) {
        double xRange = graphView.getViewport().getMaxX(false) - graphView.getViewport().getMinX(false);
        double gcWidth = graphView.getGraphContentWidth();
        double yRange = graphView.getViewport().getMaxY(false) - graphView.getViewport().getMinY(false);
        double gcHeight = graphView.getGraphContentHeight();

        double x = gcWidth * (point.getX() - graphView.getViewport().getMinX(false)) / xRange + graphView.getGraphContentLeft();
        double y = gcHeight + graphView.getGraphContentTop() - gcHeight * (point.getY() - graphView.getViewport().getMinY(false)) / yRange;

        point.x = (float) (x);
        point.y = (float) (y);
    }

    /**
     * Limits the candidate position out for the given point. The point itself is only used to find
     * its index, so it must already be in pointModel. y is always held within yRange.
     */
    private void clampPoint(ControlPoint point, ControlPoint out) {
        int index = pointModel.indexOf(point);
        int size = pointModel.size();

        float minX = index == 0 ? xRange.minValue : pointModel.getPoint(index - 1).x;
        // The first point's x is pinned to xRange.minValue. Other points stay between their neighbours,
        // and the last point can go up to xRange.maxValue.
        float maxX = index == 0 ? xRange.minValue : (index == size - 1 ? xRange.maxValue : pointModel.getPoint(index + 1).x);
        float minY = yRange.minValue;
        float maxY = yRange.maxValue;

        out.x = Math.max(Math.min(out.x, maxX), minX);
        out.y = Math.max(Math.min(out.y, maxY), minY);
    }

    /**
     * Inclusive test against the content area, in screen pixels.
     */
    private boolean isInGraph(double x, double y) {
        double gcLeft = graphView.getGraphContentLeft();
        double gcRight = gcLeft + graphView.getGraphContentWidth();
        double gcTop = graphView.getGraphContentTop();
        double gcBottom = gcTop + graphView.getGraphContentHeight();

        return x >= gcLeft && x <= gcRight && y >= gcTop && y <= gcBottom;
    }

    /**
     * Moves the cursor onto the curve, which may have changed, then replaces the series data with
     * the points from pointModel and adds the series back to the view.
     */
    private void refreshSeries() {
        VerticalCursorMode cursor = (VerticalCursorMode) graphView.getCursorMode();
        if (cursor != null)
            cursor.updateCursor(cursor.isActive());

        graphView.removeAllSeries();
        List<ControlPoint> points = pointModel.getPoints();
        if (points.size() > 0) {
            // For example, with xRange.maxValue 100 and a last point (80, 5), the point (101, 5)
            // is appended. If the last point already sits at x 100, nothing is added.
            PointF lastPoint = pointModel.lastPoint();
            // An extra point past xRange.maxValue with the last value carries the curve to the right
            // edge of the plot.
            if (lastPoint.x != xRange.maxValue)
                points.add(new ControlPoint(xRange.maxValue + 1, lastPoint.y));
        }
        pointSeries.setGraphType(pointModel.getType());
        pointSeries.resetData(points.toArray(new ControlPoint[0]));
        graphView.addSeries(pointSeries);
    }

    /**
     * The series may not accept the given point, so lastSelectedPoint is taken from what the
     * series reports back. Passing null clears the selection, the label and the trash action.
     */
    private void selectPoint(ControlPoint point) {
        pointSeries.setSelectedPoint(point);
        this.lastSelectedPoint = pointSeries.getSelectedPoint();
        updateLabel(lastSelectedPoint);
        graphView.invalidate();
    }

    /** Create and set up actions and text for Android action bar <b>in the edit mode</b> */
    private void updateEditActions() {
        // This bar comes from the parent popup. When there is none, nothing is changed.
        PageActionBar bar = getActionBarHelper();

        if (bar == null)
            return;

        bar.clearAll(false);
        // On tablets the cancel action has empty text.
        bar.setLeft(getCasa().isTablet()? "" : UiUtils.getString(getCasa(), R.string.btn_cancel), "cancel", null, this, true);
        bar.setRight(UiUtils.getString(getCasa(), R.string.btn_done_android), "done", null, this, true);
        bar.setTitleText(title);
    }

    /** Set up the page's own action bar with the action that switches the graph form */
    private void updateConfigActions() {
        // The left slot of this bar is filled by updateTrashAction.
        actionBar.clearAll(false);
        actionBar.setRight(UiUtils.getString(getCasa(), R.string.graph_switchForm), "config", null, this, true);
        actionBar.setTitleText((String) null);
    }

    /**
     * Inverse of toScreenCoords, done in place. For example, with content left 50 and width 400
     * and viewport x 0..100, screen x 150 gives (150 - 50) * 100 / 400 = 25.
     */
    private void toDataCoords(ControlPoint point) {
        double xMin = graphView.getViewport().getMinX(false);
        double xMax = graphView.getViewport().getMaxX(false);
        double yMin = graphView.getViewport().getMinY(false);
        double yMax = graphView.getViewport().getMaxY(false);
        double gcWidth = graphView.getGraphContentWidth();
        double gcHeight = graphView.getGraphContentHeight();

        point.x = (float) ((point.getX() - graphView.getGraphContentLeft()) * (xMax - xMin) / gcWidth + graphView.getViewport().getMinX(false));
        point.y = (float) ((graphView.getGraphContentTop() + gcHeight - point.getY()) * (yMax - yMin) / gcHeight + graphView.getViewport().getMinY(false));
    }

    private void setupGraph() {
        graphView.setOnLongClickListener(this);

        com.jjoe64.graphview.Viewport viewport = graphView.getViewport();

        ((LinearLayout) graphView.getParent()).setClipChildren(false);

        // The axes are pinned exactly to xRange and yRange, with human rounding turned off. Each
        // range's precision sets how many labels its axis shows.
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        viewport.setMinY(yRange.minValue);
        viewport.setMaxY(yRange.maxValue);
        viewport.setMinX(xRange.minValue);
        viewport.setMaxX(xRange.maxValue);

        com.jjoe64.graphview.GridLabelRenderer renderer = graphView.getGridLabelRenderer();
        renderer.setHorizontalAxisTitle(xRange.name);
        renderer.setVerticalAxisTitle(yRange.name);
        renderer.setHorizontalLabelsVisible(true);
        renderer.setVerticalLabelsVisible(true);
        renderer.setNumHorizontalLabels(xRange.precision);
        renderer.setNumVerticalLabels(yRange.precision);
        renderer.setVerticalAxisTitleColor(-16777216);
        renderer.setVerticalLabelsColor(-16777216);
        renderer.setHorizontalLabelsColor(-16777216);
        renderer.setHorizontalAxisTitleColor(-16777216);
        renderer.setHumanRounding(false);

        graphView.setOnTouchListener(this);

        // Set up series
        pointSeries = new com.jjoe64.graphview.series.CurveGraphSeries<>();

        // The series is 2 dp thick, rounded to pixels, and its points are drawn with three times
        // that radius. At density 1.5 this gives 3 px and 9 px.
        int smallSize = Math.round(2 * UiUtils.getResources(getCasa()).getDisplayMetrics().density);
        pointSeries.setThickness(smallSize);
        pointSeries.setDataPointsRadius((float) (smallSize * 3.0));
        pointSeries.setDrawDataPoints(true);
        pointSeries.setColor(UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight));
        pointSeries.setGraphType(pointModel.getType());
        pointSeries.setOnDataPointTapListener(this);
        pointSeries.setDataPointsStyle(Paint.Style.STROKE);

        // refreshSeries needs pointSeries, so the series is built before this call.
        refreshSeries();

        // A remembered selection that no longer exists in the model is dropped. One that still
        // exists is selected again on the new series.
        if (lastSelectedPoint != null && pointModel.indexOf(lastSelectedPoint) == -1)
            lastSelectedPoint = null;
        if (lastSelectedPoint != null)
            selectPoint(lastSelectedPoint);
    }

    private void updateLabel(ControlPoint point) {
        if (point != null) {
            labelView.setTextColor(-16777216);

            // Shows both axis names with their values formatted by each ValueFormat, on two lines.
            labelView.setText(String.format(Locale.US, "%s: %s\n%s: %s", xRange.name,
                xRange.format(point.x),
                yRange.name, yRange.format(point.y)));
        } else {
            // With no point, the help text is shown in gray.
            labelView.setTextColor(UiUtils.getResources(getCasa()).getColor(R.color.lightgray));
            labelView.setText(R.string.graph_gestureHelp);
        }

        updateTrashAction();
    }

    private void updateTrashAction() {
        // The trash action is enabled only when the series has a selection and the current touch
        // is not dragging some other point.
        actionBar.setLeft("", "trash", UiUtils.getDrawable(getCasa(), R.drawable.icon_trash), this,
            pointSeries.getSelectedPoint() != null && (selectedPoint == null || selectedPoint == pointSeries.getSelectedPoint()));
    }

    @Override
    void onSetup() {
        // Lets the screen follow the sensor while the page is open. onHide puts portrait back on
        // phones.
        getCasa().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        View view = getView();
        if (view == null)
            return;

        // Matched by unregisterComponentCallbacks in onStop.
        getCasa().registerComponentCallbacks(this);

        // Get graph view references
        graphView = view.findViewById(R.id.graph_page_graph);

        // Set up cursor if necessary
        if (showCursor) {
            // The cursor mode is set before setupGraph so that refreshSeries finds it.
            VerticalCursorMode cursor = new VerticalCursorMode(graphView);
            graphView.setCursorMode(cursor);
        }

        labelView = view.findViewById(R.id.graph_page_label);

        // Init and attach action bar
        actionBar = new PageActionBar(getCasa(), null, true);
        // The action bar and labelView must exist before setupGraph, because restoring a selection
        // calls updateLabel and updateTrashAction.
        actionBar.attachToContainer(view.findViewById(R.id.graph_page_actionbar));

        setupGraph();
    }

    @Override
    public String toString() {
        return "GraphPage: ";
    }

    /** Sets input data for edit curve.
     *
     * @param title - title of the page
     * @param model - source {@link Graph} model
     * @param xRange - x axis semantics to use on x axis of pop-up graph
     * @param yRange - y axis semantics to use on y axis of pop-up graph
     * @param callback - GraphEditCallback
     * @param pageCallback - ScenePage
     * @param showCursor - whether a vertical cursor is shown on the graph
     */
    public void setData(String title, Graph model, ValueFormat xRange, ValueFormat yRange, GraphEditCallback callback,
            ScenePage pageCallback, boolean showCursor) {
        this.title = title;
        this.sourceModel = model;
        // Edits go to this copy, so the caller's graph stays as it was until saveEdits.
        this.pointModel = model.copy();
        this.xRange = xRange;
        this.yRange = yRange;
        this.changeListener = callback;
        this.callback = pageCallback;
        this.showCursor = showCursor;
    }

    /** Inflates graph_page layout */
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView");
        View view = inflater.inflate(R.layout.graph_page, container, false);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        getCasa().unregisterComponentCallbacks(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean updateNavigation(boolean manual) {
        // When the base class accepts the update, both action bars and the label are refreshed.
        // pointSeries is null before setupGraph.
        if (super.updateNavigation(manual)) {
            updateEditActions();
            if (pointSeries != null)
                updateLabel(pointSeries.getSelectedPoint());
            updateConfigActions();

            return true;
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void onHide() {
        super.onHide();
        // On phones portrait is restored on hide unless orientationRestorePending is set. The flag
        // is cleared on every hide.
        if (!getCasa().isTablet() && !orientationRestorePending)
            getCasa().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        orientationRestorePending = false;
    }

    /*------------
     * Listeners
     */

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        // Dispatches on the names given to the actions in updateEditActions, updateConfigActions
        // and updateTrashAction.
        if (view.getTag() == "cancel") {
            cancelEdit();
        } else if (view.getTag() == "done") {
            saveEdits();
        } else if (view.getTag() == "config") {
            switchGraphMode();
        } else if (view.getTag() == "trash") {
            deleteSelectedPoint();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // A null configuration skips the base class call but still runs the task.
        if (configuration != null)
            super.onConfigurationChanged(configuration);

        if (!isVisible())
            return;
        // The task runs on a new thread, and only while the page is visible.
        Thread thread = new Thread(new ConfigurationChangeTask(this));
        thread.start();
    }

    @Override
    public void onTap(com.jjoe64.graphview.series.Series series, com.jjoe64.graphview.series.DataPointInterface dataPoint) {
        CasaLog.info(this + " onTap: series=" + series + " dataPoint=" + dataPoint);
        // Taps are ignored whenever onTouch has cleared pressedPoint, for example after the touch
        // moved 10 px or more or started outside the content area.
        if (pressedPoint == null) {
            CasaLog.info("tap cancelled ");
            return;
        }
        if (pointSeries == series)
            selectPoint((ControlPoint) dataPoint);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onLongClick(View view) {
        // A long press with a touch that has not moved inserts a point at the press position.
        // pressedPoint and selectedPoint are cleared so the same touch neither drags nor taps
        // afterwards.
        if (view == graphView && pressedPoint != null) {
            ControlPoint point = pressedPoint;
            pressedPoint = selectedPoint = null;
            float last = xRange.minValue;
            int count = pointModel.size();
            int i;
            // For example, with points at x 0, 20 and 50 and a press at x 30, the test fails for 0
            // and 20 and passes for 50, so the point is inserted at index 2. A press at x 60
            // matches nothing and is appended.
            for (i = 0; i < count; i++) {
                PointF nextPoint = pointModel.getPoint(i);
                // Inserts in x order. A point left of xRange.minValue is never added, and a point right
                // of every existing point is appended.
                if (last <= point.x && point.x < nextPoint.x) {
                    pointModel.insertPoint(point, i);
                    break;
                }
                last = nextPoint.x;
            }
            if (i == count && point.x >= xRange.minValue)
                pointModel.addPoint(point);

            refreshSeries();
            // Selecting after refreshSeries makes the selection refer to the rebuilt series.
            selectPoint(point);

            return true;
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always returns false so GraphView still receives the event for its own tap and
        // long-click handling.
        if (pointSeries == null)
            return false;

        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch outside the content area clears the selection and any pending press or drag.
            if (!isInGraph(x, y)) {
                pressedPoint = selectedPoint = null;
                selectPoint(null);
                return false;
            }
            pressedPoint = new ControlPoint(x, y);
            toDataCoords(pressedPoint);
            // A point under the finger takes over the selection. Otherwise the existing selection
            // is kept, so dragging anywhere in the plot moves the already selected point.
            ControlPoint current = pointSeries.findDataPoint(x, y);
            selectedPoint = this.lastSelectedPoint = pointSeries.getSelectedPoint();
            if (current != null && selectedPoint != current) {
                selectedPoint = current;
                selectPoint(selectedPoint);
            }
            if (selectedPoint != null) {
                ControlPoint screenPoint = selectedPoint.copy();
                toScreenCoords(screenPoint);
                // For example, with the selected point at screen (100, 200) and the finger at
                // (110, 230), the offset is (-10, -30). A later finger position of (150, 230) then
                // puts the point at (140, 200).
                dragOffsetX = (screenPoint.x - x);
                dragOffsetY = (screenPoint.y - y);
                touchStartX = x + dragOffsetX;
                y += dragOffsetY;
            } else {
                dragOffsetX = 0.0F;
                dragOffsetY = 0.0F;
                touchStartX = x;
            }
            touchStartY = y;
            dragging = false;

            return false;
        }

        x += dragOffsetX;
        y += dragOffsetY;
        if ((Math.abs(touchStartX - x) < 10.0F) && (Math.abs(touchStartY - y) < 10.0F)) {
            // A short touch that ends without dragging clears both the drag target and the press.
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) &&
                !dragging) {
                selectedPoint = null;
                pressedPoint = null;
            }
        } else {
            dragging = true;
            pressedPoint = null;
        }

        if (selectedPoint != null && dragging) {
            ControlPoint point = new ControlPoint(x, y);
            toDataCoords(point);
            // The dragged position is converted to data values and clamped before it is written
            // into the model's point.
            clampPoint(selectedPoint, point);
            selectedPoint.set(point);
            // The last point needs a full rebuild because refreshSeries copies its y into the
            // extra point past xRange.maxValue. Any other point needs only a redraw.
            if (selectedPoint == pointModel.lastPoint())
                refreshSeries();
            else
                graphView.invalidate();

            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                // When the touch ends, a point that was not already selected at touch down is
                // deselected after its drag. The point that was selected stays selected.
                if (selectedPoint != lastSelectedPoint) {
                    selectPoint(null);
                    selectedPoint = null;
                } else {
                    selectedPoint = lastSelectedPoint;
                }
            }

            updateLabel(selectedPoint);
        }

        return false;
    }
}
