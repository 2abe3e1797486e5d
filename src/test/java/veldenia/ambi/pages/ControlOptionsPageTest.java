package veldenia.ambi.pages;

import static org.junit.Assert.assertFalse;
import static veldenia.ambi.TestApp.tap;

import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * More, Network setup, Control: the rows switch the network's manual-control flags, which Done
 * stores on the network.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlOptionsPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void theUseLastLevelsRowSwitchesItOff() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_network_setup);
        tap(casa, R.id.more_network_setup_control);
        tap(casa, R.id.control_options_enabled);

        tap(casa, R.id.control_options_useLastLevels);

        assertFalse(((ToggleButton) casa.findViewById(R.id.control_options_useLastLevels_toggle)).isChecked());
        tap(casa, "done");
        assertFalse(demo.getOrCreateSettings().getControl().getUseLastLevels());
    }
}
