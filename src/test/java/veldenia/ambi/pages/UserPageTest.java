package veldenia.ambi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static veldenia.ambi.TestApp.tap;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.TestApp;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.ui.Casa;
import veldenia.regent.R;

/**
 * Account, from the scanner page against the cloud stand-in: Create makes the account in the
 * cloud and Log in reads it back; either way the app keeps the account and the page shows it.
 * An e-mail the cloud already holds is refused with its alert.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

    private Casa casa;

    @After
    public void closeApp() {
        TestApp.close();
    }

    private void type(int id, String text) {
        ((EditText) casa.findViewById(id)).setText(text);
    }

    /** The account page, with no account: Create with e-mail, password and first name. */
    private void create(String password) {
        tap(casa, R.id.user_page_create);
        type(R.id.user_page_email, "ada@example.org");
        type(R.id.user_page_password, password);
        type(R.id.user_page_first, "Ada");
        tap(casa, "save");
    }

    /** Starts the app, opens Account from the scanner page and creates the account. */
    private UserAccount startAndCreate() throws InterruptedException {
        casa = TestApp.startWithHosts();
        tap(casa, R.id.account);
        create("secret");
        return awaitAccount();
    }

    private UserAccount awaitAccount() throws InterruptedException {
        TestApp.await(() -> casa.getDomain().getUser() != null && casa.findViewById(R.id.user_page_buttons).isShown());
        return casa.getDomain().getUser();
    }

    private void assertShown(UserAccount user) {
        assertEquals("ada@example.org", user.getEmail());
        assertEquals("Ada", user.getFirstName());
        assertNotNull(user.getUuid());
        assertNotNull(user.getSession());
        assertEquals("ada@example.org", ((EditText) casa.findViewById(R.id.user_page_email)).getText().toString());
        assertEquals(View.VISIBLE, casa.findViewById(R.id.user_page_buttons).getVisibility());
    }

    @Test
    public void createMakesTheAccountInTheCloud() throws Exception {
        assertShown(startAndCreate());
    }

    @Test
    public void logInReadsTheAccountFromTheCloud() throws Exception {
        String uuid = startAndCreate().getUuid();
        tap(casa, R.id.user_page_logout);
        type(R.id.user_page_email, "ada@example.org");
        type(R.id.user_page_password, "secret");
        tap(casa, "save");

        assertShown(awaitAccount());
        assertEquals(uuid, casa.getDomain().getUser().getUuid());
    }

    @Test
    public void creatingAnAccountTheCloudHoldsAlertsThatItExists() throws Exception {
        startAndCreate();
        tap(casa, R.id.user_page_logout);
        create("other");
        TestApp.await(() -> casa.getSupportFragmentManager().findFragmentByTag("UserPageAlert") != null);

        Dialog alert = ((DialogFragment) casa.getSupportFragmentManager().findFragmentByTag("UserPageAlert")).getDialog();
        assertEquals(casa.getString(R.string.user_create_failed_exists), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(casa.getDomain().getUser());
    }

    /** Create is offered only once the password it marks as required is typed. */
    @Test
    public void createWithoutAPasswordIsNotOffered() {
        casa = TestApp.start();
        tap(casa, R.id.account);
        tap(casa, R.id.user_page_create);
        type(R.id.user_page_email, "ada@example.org");
        type(R.id.user_page_first, "Ada");

        assertFalse(casa.getWindow().getDecorView().findViewWithTag("save").isEnabled());
    }
}
