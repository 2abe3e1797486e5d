package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.TestApp.tap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.Site;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Sites, from the scanner page (sites switched on in the settings) against the cloud stand-in:
 * without an account the Site row asks to log in; a site made and then edited is deleted in the
 * cloud and the app forgets it.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteListPageTest {

    private Casa casa;

    @After
    public void closeApp() {
        TestApp.close();
    }

    /** The app with sites switched on in the settings, back on the scanner page. */
    private void startWithSites() {
        casa = TestApp.startWithHosts();
        tap(casa, R.id.app_settings_button);
        tap((View) casa.findViewById(R.id.setting_site).getParent());
        back();
    }

    private void back() {
        casa.onBackPressed();
        TestApp.idle(casa);
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((UiUtils.DialogHandle) casa.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void type(int id, String text) {
        ((EditText) casa.findViewById(id)).setText(text);
    }

    @Test
    public void theSiteRowWithoutAnAccountAsksToLogIn() {
        startWithSites();
        tap(casa, R.id.site);

        TextView message = dialog("SitesLogin").findViewById(android.R.id.message);
        assertEquals(casa.getString(R.string.sites_loginNeeded), message.getText().toString());
    }

    @Test
    public void anEditedSiteIsDeletedInTheCloud() throws Exception {
        startWithSites();
        tap(casa, R.id.account);
        tap(casa, R.id.user_page_create);
        type(R.id.user_page_email, "ada@example.org");
        type(R.id.user_page_password, "secret");
        tap(casa, "save");
        TestApp.await(() -> casa.getDomain().getUser() != null);
        back();
        tap(casa, R.id.site);
        // The list reads the account from the cloud and is then built anew: a row tapped before
        // that would open the site page under the rebuilt list, which then never shows the new site.
        TestApp.idle(casa);
        ArrayList<View> add = new ArrayList<>();
        casa.getWindow().getDecorView().findViewsWithText(add, casa.getString(R.string.site_addTitle), View.FIND_VIEWS_WITH_TEXT);
        View row = add.get(0);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        tap(row);
        type(R.id.site_page_name, "Home");
        tap(casa, "save");
        TestApp.await(() -> casa.getDomain().getSiteProfiles().size() == 1);
        Site made = casa.getDomain().getSiteProfiles().get(0);

        // The site opens; More > Site: the name is edited, and the account read again.
        TestApp.await(() -> casa.getWindow().getDecorView().findViewWithTag(made) != null);
        tap(casa, made);
        TestApp.await(() -> casa.findViewById(R.id.tab_more) != null && casa.findViewById(R.id.tab_more).isShown());
        tap(casa, R.id.tab_more);
        tap(casa, R.id.more_site_setup);
        type(R.id.site_page_name, "Home 2");
        tap(casa, "save");
        TestApp.await(() -> casa.getDomain().getSiteProfiles().get(0) != made);
        assertNotSame(made, casa.getDomain().getSiteProfiles().get(0));

        tap(casa, R.id.more_site_setup);
        tap(casa, R.id.site_page_delete);
        ((EditText) dialog("DeleteSite").findViewById(R.id.password)).setText("secret");
        dialog("DeleteSite").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> casa.getDomain().getSiteProfiles().isEmpty());

        assertTrue(casa.getDomain().getSiteProfiles().isEmpty());
        assertNull(casa.getSupportFragmentManager().findFragmentByTag("SitePageAlert"));
    }
}
