package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkSettings2;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * More, Network setup, Security: each switch shows one of the network's security flags, and
 * turning it writes the flag to the network settings and bumps their revision.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityAndPerformancePageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void aSwitchWritesItsFlagToTheNetworkSettings() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_network_setup);
        tap(casa, R.id.more_network_setup_performance);
        PopupFragment page = casa.getUi().getCurrentPage();
        assertTrue(page instanceof SecurityAndPerformancePage);

        NetworkSettings2 settings = demo.getSettings();
        int revision = settings.getRevision();
        LinearLayout rows = (LinearLayout) ((ScrollView) page.getView()).getChildAt(0);
        assertEquals(5, rows.getChildCount());
        // Row 3 allows firmware updates.
        CompoundButton updates = (CompoundButton) rows.getChildAt(3);
        boolean allowed = settings.isAllowUpdates();
        boolean unpair = settings.isAllowUnpair();
        assertEquals(allowed, updates.isChecked());

        tap(updates);

        assertEquals(!allowed, settings.isAllowUpdates());
        assertEquals(unpair, settings.isAllowUnpair());
        assertEquals(revision + 1, settings.getRevision());
    }
}
