package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.GraphType;
import veldenia.ambi.model.Network2;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * The curve editor of a circadian profile, opened as the profile list opens it: hours across and
 * colour temperatures in 50 K steps; Done makes the edited curve a new revision of the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class CircadianEditPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void doneMakesTheEditedCurveANewRevisionOfTheProfile() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        CircadianProfile profile = new CircadianProfile(demo);
        demo.addCircadianProfile(profile);
        int points = profile.getGraph().size();
        GraphType form = profile.getGraph().getType();
        int revision = profile.getRevision();

        CircadianEditPage page = (CircadianEditPage) casa.getUi().showPage("CircadianEditPage", CircadianEditPage.class, true, true, null, null, PopupFragment.createRect(800, 600));
        page.setProfile(demo, profile);
        ShadowLooper.idleMainLooper();
        View plot = casa.findViewById(R.id.graph_page_graph);
        long now = SystemClock.uptimeMillis();
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, plot.getWidth() / 2f, plot.getHeight() / 2f, 0));
        plot.performLongClick();
        String label = ((TextView) casa.findViewById(R.id.graph_page_label)).getText().toString();
        assertTrue(label, label.matches("(?s).+: \\d+:\\d\\d\n.+: \\d+[05]0 K"));
        tap(casa, "config");

        tap(casa, "done");
        assertEquals(points + 1, profile.getGraph().size());
        assertNotEquals(form, profile.getGraph().getType());
        assertEquals(revision + 1, profile.getRevision());
    }
}
