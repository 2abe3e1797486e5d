// Stand-in for the editable curve series of the GraphView build the code was written for (not in the
// served graphview 4.2.2): a LineGraphSeries drawn as polyline or steps, with a selected point.
package com.jjoe64.graphview.series;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;

import veldenia.ambi.model.GraphType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Line series of an editable curve: drawn as a polyline or as steps (each value held until the next
 * point), with data points in a set paint style and one selected point drawn filled.
 */
public class CurveGraphSeries<E extends DataPointInterface> extends LineGraphSeries<E> {
    private GraphType graphType = GraphType.GraphTypePolyline;
    private Paint.Style dataPointsStyle = Paint.Style.FILL;
    private E selectedPoint;

    public CurveGraphSeries() {
    }

    public CurveGraphSeries(E[] data) {
        super(data);
    }

    public void setGraphType(GraphType graphType) {
        this.graphType = graphType;
    }

    public void setDataPointsStyle(Paint.Style style) {
        this.dataPointsStyle = style;
    }

    public E getSelectedPoint() {
        return selectedPoint;
    }

    public void setSelectedPoint(E point) {
        this.selectedPoint = point;
    }

    /**
     * @return the drawn data point nearest to the pixel position, or null if none is close
     */
    @Override
    public E findDataPoint(float x, float y) {
        return super.findDataPoint(x, y);
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale) {
        resetDataPoints();
        Viewport viewport = graphView.getViewport();
        double minX = viewport.getMinX(false), maxX = viewport.getMaxX(false);
        double minY = viewport.getMinY(false), maxY = viewport.getMaxY(false);
        float left = graphView.getGraphContentLeft(), top = graphView.getGraphContentTop();
        float width = graphView.getGraphContentWidth(), height = graphView.getGraphContentHeight();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getColor());
        paint.setStrokeWidth(getThickness());
        Path path = new Path();
        List<float[]> points = new ArrayList<>();
        float lastY = 0;
        for (Iterator<E> values = getValues(minX, maxX); values.hasNext(); ) {
            E value = values.next();
            float x = left + (float) ((value.getX() - minX) / (maxX - minX) * width);
            float y = top + height - (float) ((value.getY() - minY) / (maxY - minY) * height);
            if (points.isEmpty()) {
                path.moveTo(x, y);
            } else {
                if (graphType == GraphType.GraphTypeSteps) {
                    path.lineTo(x, lastY);
                }
                path.lineTo(x, y);
            }
            lastY = y;
            points.add(new float[] { x, y, value == selectedPoint ? 1 : 0 });
            registerDataPoint(x, y, value);
        }

        // The curve runs one point past the viewport; it is cut at the content edge.
        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        for (float[] p : points) {
            if (p[2] != 0) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else if (isDrawDataPoints()) {
                paint.setStyle(dataPointsStyle);
            } else {
                continue;
            }
            canvas.drawCircle(p[0], p[1], getDataPointsRadius(), paint);
        }
        canvas.restore();
    }
}
