package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.view.View;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * More, App settings: a tap anywhere on a toggle row flips its switch and the app setting behind
 * it; a "disabled" setting shows as the inverse (checked means enabled).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @After
    public void closeApp() {
        TestApp.close();
    }

    @Test
    public void aToggleRowChangesItsAppSetting() {
        Casa casa = TestApp.start();
        TestApp.openDemo(casa);
        Domain domain = casa.getDomain();
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_app_settings);
        assertTrue(casa.getUi().getCurrentPage() instanceof SettingsPage);

        ToggleButton help = casa.findViewById(R.id.setting_help);
        boolean disabled = domain.isHelpDisabled();
        assertEquals(!disabled, help.isChecked());

        tap((View) help.getParent());

        assertEquals(!disabled, domain.isHelpDisabled());
        assertEquals(disabled, help.isChecked());
    }
}
