package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static veldenia.ambi.TestApp.tap;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Network2;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * More, Network setup, Settings: the network page edits the open network's settings, and Save
 * stores them on the network.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void saveRenamesTheNetwork() {
        Casa casa = TestApp.start();
        Network2 demo = TestApp.openDemo(casa);
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_network_setup);
        tap(casa, R.id.more_network_setup_settings);
        EditText name = casa.findViewById(R.id.network_page_name);
        assertEquals("Demo", name.getText().toString());

        name.setText("Cottage");
        assertEquals("Demo", demo.name());
        tap(casa, "save");

        assertEquals("Cottage", demo.name());
    }
}
