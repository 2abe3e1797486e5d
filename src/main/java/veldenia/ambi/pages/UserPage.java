/*
 * Popup page for logging in, creating an account, or editing and saving the signed-in account,
 * with logout, delete, password reset and privileges actions. createChildView picks the account
 * through setUser, which first wipes all cached state with reset. onSetup then binds the six text
 * fields and five buttons to the view and shows sections based on whether an account exists and is
 * being created. Text edits set the edited flag and refresh the action bar's "save" button, whose
 * click saves, creates or logs in through the cloud connector with callback objects built around
 * this page.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Acts as the TextWatcher for every bound field, and as a Refreshable whose refresh shows a help
 * sheet suited to the current mode.
 */
public class UserPage extends PopupFragment implements TextWatcher, Refreshable {

    /**
     * Null means nobody is signed in, so the entry section is shown and the save button logs in;
     * with isCreating set it is a new, unsaved account.
     */
    UserAccount user;
    /**
     * Cached inflated layout; reset and removeFromNavigation clear it so the next createChildView
     * inflates a new one.
     */
    private View rootView;
    private EditText emailField;
    private EditText passwordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText companyField;
    private EditText mobileField;
    private boolean isCreating;
    /**
     * Set by any text change and cleared by a save click or reset; the save button stays disabled
     * while it is false.
     */
    private boolean edited;

    /**
     * Each field gets the optional hint, shared setup and empty text, then the switch stores it,
     * fills it from the account and overrides the hint where needed.
     */
    private void bindFields(View v, int[] ids) {
        for (int i : ids) {
            EditText t = v.findViewById(i);

            t.setHint(R.string.placeholder_optional);
            UiUtils.setupEditText(getCasa(), t);
            t.setText("");

            switch (i) {
                case R.id.user_page_email:
                    emailField = t;

                    if (user != null) {
                        emailField.setText(user.getEmail());
                    }

                    // The email field is marked required in every mode.
                    emailField.setHint(R.string.placeholder_required);
                    break;
                case R.id.user_page_password:
                    passwordField = t;

                    // A password is only required when logging in or creating a user
                    passwordField.setHint((user == null || isCreating) ? R.string.placeholder_required : R.string.placeholder_optional);
                    break;
                case R.id.user_page_first:
                    firstNameField = t;

                    if (user != null) {
                        firstNameField.setText(user.getFirstName());
                    }
                    break;
                case R.id.user_page_last:
                    lastNameField = t;

                    if (user != null) {
                        lastNameField.setText(user.getLastName());
                    }
                    break;
                case R.id.user_page_company:
                    companyField = t;

                    if (user != null) {
                        companyField.setText(user.getCompany());
                    }
                    break;
                case R.id.user_page_mobile:
                    mobileField = t;

                    if (user != null) {
                        mobileField.setText(user.getMobile());
                    }
                    break;
            }

            // Listeners are attached only after the field has been filled, so loading the
            // account's values does not set edited or enable saving.
            t.addTextChangedListener(this);
            // onEditorAction returns false, so the keyboard's default action still runs after the
            // save button is refreshed.
            t.setOnEditorActionListener(this);
        }
    }

    private void bindButtons(View v, int[] ids) {
        for (int i : ids) {
            TextView b = v.findViewById(i);

            b.setOnClickListener(this);

            getCasa().getUi().tintView(b, true);
        }
    }

    @Override
    void onSetup() {
        View v = getView();

        if (v == null) {
            return;
        }

        // Fields and buttons are bound once per created view
        if (emailField == null) {
            // emailField is null after reset, so binding also repeats whenever setUser has swapped
            // the account.
            bindFields(v, new int[] {R.id.user_page_email, R.id.user_page_password,
                R.id.user_page_first, R.id.user_page_last, R.id.user_page_company,
                R.id.user_page_mobile});

            bindButtons(v, new int[] {R.id.user_page_privileges, R.id.user_page_delete,
                    R.id.user_page_logout, R.id.user_page_forgot, R.id.user_page_create});
        }

        // With a signed-in account the info and buttons sections show; while creating only info
        // shows; with no account only the entry section shows.
        v.findViewById(R.id.user_page_info).setVisibility(user != null ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.user_page_buttons).setVisibility(user != null && !isCreating ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.user_page_entry).setVisibility(user == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears every field, including the account, so callers must set the account again afterwards,
     * as setUser does.
     */
    private void reset() {
        user = null;
        rootView = null;
        emailField = null;
        passwordField = null;
        firstNameField = null;
        lastNameField = null;
        companyField = null;
        mobileField = null;
        edited = false;
        isCreating = false;
    }

    @Override
    public void removeFromNavigation() {
        // Dropping the cached layout makes the page inflate a new one when it is next shown.
        rootView = null;

        super.removeFromNavigation();
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        edited = true;

        updateSaveButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * passwordField is bound in the same pass as emailField, so the single null check covers both
     * fields.
     */
    private void login() {
        if (emailField == null) {
            return;
        }

        String e = emailField.getText().toString();
        String p = passwordField.getText().toString();

        // Nothing happens and no alert is shown unless both email and password pass
        // UiUtils.isValid.
        if (UiUtils.isValid(e) && UiUtils.isValid(p)) {
            getCasa().getCloudConnector().loginUser(e, p, new LoginResultCallback(this));
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView");

        // An account under creation is kept; otherwise the domain's current user is reloaded.
        // Either way setUser resets the page, so fields are rebuilt from that account.
        setUser(isCreating ? user : getCasa().getDomain().getUser(), isCreating);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.user_page, container, false);

            UiUtils.setupView(getCasa(), rootView, this);
        }

        return rootView;
    }

    /**
     * reset runs first so no field reference or edited flag from the previous account survives.
     */
    void setUser(UserAccount user, boolean creating) {
        reset();

        this.user = user;
        isCreating = creating;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Detaching clears the account and views so a later attach starts from the domain's state.
        reset();
    }

    @Override
    public boolean updateNavigation(boolean active) {
        if (super.updateNavigation(active)) {
            PageActionBar bar = getActionBarHelper();

            if (bar != null) {
                bar.clearAll(false);

                // The title depends only on isCreating: the add-user title while creating, the
                // user tab title otherwise.
                bar.setBackgroundRes(isCreating ? R.string.user_addTitle : R.string.tab_user_title);
                bar.setLeft(
                        UiUtils.getString(getCasa(), R.string.btn_back),
                        "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            }

            // Navigation setup also places the right-hand save button, so its label and state are
            // set each time the page becomes active.
            updateSaveButton();

            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());
    }

    @Override
    public void onClick(View v) {
        UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());

        // Tags are compared by identity against the same string literals given to the action bar,
        // which Java interns as one shared object.
        if (v.getTag() == "back") {
            UiUtils.goBack(getCasa(), getParentPopup(), this);
        } else if (v.getTag() == "save") {
            // Clearing edited before submitting disables the button until the next text change, so
            // one tap sends one request.
            edited = false;

            updateSaveButton();

            if (user != null) {
                saveUser();
            } else {
                login();
            }
        } else if (v.getId() == R.id.user_page_create) {
            // The domain supplies a blank account, and the page switches into creating mode with
            // it.
            UserAccount account = getCasa().getDomain().createUser();

            setUser(account, true);

            removeFromNavigation();
        } else if (v.getId() == R.id.user_page_logout) {
            // Logout clears the page and the domain user; if a network is selected the UI
            // deselects it, otherwise the page leaves navigation.
            setUser(null, false);

            getCasa().getDomain().setUser((UserAccount)null);

            if (getCasa().getDomain().getSelectedNetwork() != null) {
                getCasa().getUi().selectNetwork((Network2)null, true);
            } else {
                removeFromNavigation();
            }
        } else if (v.getId() == R.id.user_page_delete) {
            showDeleteDialog();
        } else if (v.getId() == R.id.user_page_forgot) {
            sendPasswordReset();
        } else if (v.getId() == R.id.user_page_privileges) {
            getCasa().getUi().showPage("UserPrivilegesPage", UserPrivilegesPage.class, true, true, getParentPopup(), null, null);
        }
    }

    void showAlert(int textId) {
        // Any progress indicator is dismissed first so the alert is not left behind it.
        UiUtils.hideProgress();

        UiUtils.showAlertDialog(getCasa(), "UserPageAlert", textId, R.string.btn_ok, null, -1, null);
    }

    private void sendPasswordReset() {
        if (emailField == null) {
            return;
        }

        String e = emailField.getText().toString();

        // A reset needs only the email; an invalid one gets the email-required alert instead.
        if (UiUtils.isValid(e)) {
            getCasa().getCloudConnector().resetPassword(e, new PasswordResetCallback(this));
        } else {
            showAlert(R.string.user_email_required);
        }
    }

    private void saveUser() {
        if (emailField == null) {
            return;
        }

        String e = emailField.getText().toString();
        String p = passwordField.getText().toString();
        String f = firstNameField.getText().toString();
        String l = lastNameField.getText().toString();
        String c = companyField.getText().toString();
        String m = mobileField.getText().toString();

        // Only the email is validated; an empty password is still written to the account, which
        // suits editing without changing the password.
        if (UiUtils.isValid(e)) {
            user.setEmail(e);
            user.setPassword(p);
            user.setLastName(l);
            user.setFirstName(f);
            user.setCompany(c);
            user.setMobile(m);

            // The same field values go to createUser for a new account or modifyUser for an
            // existing one.
            if (isCreating) {
                getCasa().getCloudConnector().createUser(user, new UserCreateCallback(this));
            } else {
                getCasa().getCloudConnector().modifyUser(user, new CloudModifyCallback(this));
            }
        }
    }

    private void showDeleteDialog() {
        // Deleting is only offered for an existing account, so there is no email to show without
        // one.
        if (user == null) {
            return;
        }

        LayoutInflater li = getCasa().getLayoutInflater();
        View layout = li.inflate(R.layout.dialog_password, null);
        EditText input = layout.findViewById(R.id.password);

        UiUtils.setupEditText(getCasa(), input);

        input.setHint(R.string.placeholder_requiredPassword);

        // The entered password field is handed to the OK listener together with this page, and the
        // message includes the account's email.
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(
                getCasa(), -1,
                UiUtils.getFormattedString(getCasa(), R.string.msg_deleteUser, new Object[]{user.getEmail()}),
                R.string.msg_enterUserPassword,
                null, R.string.btn_ok, new PasswordResetClickListener(this, input),
                R.string.btn_cancel, null);

        builder.setView(layout);

        UiUtils.showDialog(getCasa(), "DeleteUser", builder, true);
    }

    private void updateSaveButton() {
        // The action bar is touched only once the page is ready and its fields are bound.
        if (!isReady() || emailField == null) {
            return;
        }

        // For example, no account and not creating gives the login label, while any existing
        // account gives the save label.
        int r = user != null? R.string.btn_save : (isCreating ? R.string.btn_create : R.string.btn_login);
        // Email must be non-empty; the password may stay empty for an existing user being edited,
        // and is needed for login and for creating a user.
        boolean enabled = edited && emailField.length() > 0 && ((user != null && !isCreating) || passwordField.length() > 0);

        PageActionBar bar = getActionBarHelper();

        if (bar != null) {
            bar.setRight(UiUtils.getString(getCasa(), r), "save", null, this, enabled);
        }
    }

    @Override
    public boolean onEditorAction(TextView title, int type, KeyEvent event) {
        // Refreshes the button when the user presses the keyboard's action key.
        updateSaveButton();

        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void refresh() {
        // Creating lists the create item; an existing account adds privileges, delete and logout;
        // no account adds forgot-password and create instead.
        HelpFragment h = HelpFragment.newInstance(getCasa(), getParentPopup());

        if (isCreating) {
            h.addTextItem(R.string.btn_create, R.string.help_user_create);
        } else {
            if (user != null) {
                h.addTextItem(R.string.btn_save, R.string.help_user_save);
            } else {
                h.addTextItem(R.string.btn_login, R.string.help_user_login);
            }
        }

        h.addIconItem(R.drawable.icon_email, R.string.help_user_email, UiUtils.iconColor);
        h.addIconItem(R.drawable.icon_password, R.string.help_user_password, UiUtils.iconColor);

        if (user != null) {
            if (!isCreating) {
                h.addIconItem(R.drawable.icon_privileges, R.string.help_user_privileges, UiUtils.iconColor);
                h.addIconItem(R.drawable.icon_delete_round, R.string.help_user_delete, UiUtils.iconColor);
                h.addIconItem(R.drawable.icon_delete, R.string.help_user_logout, UiUtils.iconColor);
            }
        } else {
            h.addIconItem(R.drawable.icon_password, R.string.help_user_forgot_password, UiUtils.iconColor);
            h.addIconItem(R.drawable.icon_plus, R.string.help_user_create, UiUtils.iconColor);
        }

        h.show(getCasa().getSupportFragmentManager(), "UserPageHelp");
    }

    @Override
    public String toString() {
        // Used as a prefix in log messages such as the one in createChildView.
        return "UserPage(" + user +"): ";
    }
}
