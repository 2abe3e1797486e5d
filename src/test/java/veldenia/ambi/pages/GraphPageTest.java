package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.model.Graph;
import veldenia.ambi.model.GraphType;
import veldenia.ambi.model.ValueFormat;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The curve editor, opened as a daylight scene opens it for its lux curve: edits work on a copy
 * that Done writes into the curve, and hands to the caller, and Cancel drops.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    private final List<Graph> results = new ArrayList<>();
    private Casa casa;
    private Graph curve;

    @Before
    public void openEditor() {
        casa = TestApp.start();
        curve = new Graph();
        curve.addPoint(new ControlPoint(0, 100));
        curve.addPoint(new ControlPoint(1500, 0));
        ValueFormat lux = new ValueFormat();
        lux.name = "lux";
        lux.pattern = "%.0f lux";
        lux.maxValue = 1500;
        lux.precision = 6;
        ValueFormat dim = new ValueFormat();
        dim.name = "dim";
        dim.pattern = "%.1f %%";
        dim.maxValue = 100;
        dim.precision = 11;
        GraphPage page = (GraphPage) PopupFragment.create(casa, GraphPage.class.getName(), null, new View(casa), PopupFragment.createRect(800, 600));
        page.setData("Evening", curve, lux, dim, results::add, null, false);
        casa.getUi().showFragment(page, "GraphPage", true, true);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLongPressAddsAPointThatDoneWritesIntoTheCurve() {
        View plot = casa.findViewById(R.id.graph_page_graph);
        long now = SystemClock.uptimeMillis();
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, plot.getWidth() / 2f, plot.getHeight() / 2f, 0));
        plot.performLongClick();
        assertEquals(2, curve.size());

        tap(casa, "done");
        assertEquals(3, curve.size());
        float x = curve.getPoint(1).x;
        assertTrue(x > 0 && x < 1500);
        assertEquals(1, results.size());
        assertSame(curve, results.get(0));
    }

    @Test
    public void cancelDropsTheEdits() {
        GraphType before = curve.getType();
        tap(casa, "config");
        tap(casa, "cancel");
        assertEquals(before, curve.getType());
        assertTrue(results.isEmpty());
        assertFalse(casa.getUi().getCurrentPage() instanceof GraphPage);
    }
}
