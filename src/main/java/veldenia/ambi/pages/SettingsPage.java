/*
 * Shows the app settings popup and writes each change straight to the domain object. onSetup fills
 * the view: the theme, language and server rows, one toggle per flag, the admin utility rows and
 * the version section. Toggles and their whole rows feed onCheckedChanged through bindToggle, and
 * a row tap flips its toggle. onClick opens list pickers and dialogs, and their listener objects
 * call back into resetApp, loginAdmin and enterDiagnosticId. settingsLoaded is false after
 * onCreate and onDestroyView, which lets the next setup start the app version check.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.BuildConfig;
import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsPage extends PopupFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private LinearLayout themeRow;
    private ToggleButton bluetoothToggle;
    private ToggleButton hueToggle;
    private ToggleButton helpToggle;
    private ToggleButton notifyNewDevicesToggle;
    private ToggleButton siteToggle;
    private ToggleButton preferPreviousNetworkToggle;
    private ToggleButton helpLinkToggle;
    private LinearLayout serverRow;
    private LinearLayout languageRow;

    /**
     * onSetup starts the cloud version check only while this is false.
     */
    boolean settingsLoaded;

    @Override
    public String toString() { return "SettingsPage: "; }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CasaLog.info(this + "onCreateView ");

        View view = inflater.inflate(R.layout.settings, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(null);

        // Reset so the first setup after creation runs the version check.
        settingsLoaded = false;
    }

    @Override
    public boolean updateNavigation(boolean updateConnectionView)
    {
        // The action bar is only configured when the base class accepts the update. The back
        // button's "back" tag is what onClick matches to close the page.
        if (super.updateNavigation(updateConnectionView)) {
            PageActionBar pageActionBar = getActionBarHelper();
            if (pageActionBar != null) {
                pageActionBar.setTitle(R.string.more_settings_app);
                pageActionBar.clearAll(false);
                pageActionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // A recreated view runs the version check again, because its version views start out
        // hidden and showing a spinner.
        settingsLoaded = false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    void onSetup()
    {
        // Read once here; it decides whether the version check and server row appear or the whole
        // version block is hidden.
        boolean cloudEnabled = CasaLog.enabled;

        View view = getView();
        if (view == null) return;

        view.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

        themeRow = view.findViewById(R.id.select_theme);

        // Hiding uses fixed offsets from the theme row, so the layout must place at least two
        // children before it and one after in the same LinearLayout.
        if(!getCasa().getClientInfo().isMultiVendor()) {
            themeRow.setVisibility(View.GONE);

            // Also hide the rows around the theme row
            LinearLayout parent = (LinearLayout) themeRow.getParent();
            int i = parent.indexOfChild(themeRow);
            parent.getChildAt(i - 2).setVisibility(View.GONE);
            parent.getChildAt(i - 1).setVisibility(View.GONE);
            parent.getChildAt(i + 1).setVisibility(View.GONE);
        }
        else {
            themeRow.setOnClickListener(this);
        }

        TextView styleText = view.findViewById(R.id.style_text);

        int themeIndex = getCasa().getDomain().getVendorId();
        styleText.setText(getCasa().getAppInfo().getConfigById(themeIndex).getName());

        languageRow = view.findViewById(R.id.select_language);
        languageRow.setOnClickListener(this);

        TextView languageText = view.findViewById(R.id.languge_text);

        // With no language set, the label keeps its layout text. Otherwise the name is written in
        // that language itself and its first letter capitalised.
        String language = getCasa().getDomain().getUiLanguage();
        if (language != null) {
            Locale locale = new Locale(language);
            String name = locale.getDisplayLanguage(locale);
            languageText.setText(UiUtils.capitalize(locale, name, 1));
        }

        this.bluetoothToggle = view.findViewById(R.id.setting_bluetooth);
        // Several settings are stored as "disabled" flags while their toggles show "enabled", so
        // the value is negated here and again in onCheckedChanged.
        bindToggle(bluetoothToggle, !getCasa().getDomain().isBluetoothDisabled());

        this.notifyNewDevicesToggle = view.findViewById(R.id.setting_notifyNewDevices);
        bindToggle(notifyNewDevicesToggle, !getCasa().getDomain().isDeviceNotificationDisabled());

        this.preferPreviousNetworkToggle = view.findViewById(R.id.setting_preferPreviousNetwork);
        bindToggle(preferPreviousNetworkToggle, getCasa().getDomain().isPreferPreviousNetwork());

        this.hueToggle = view.findViewById(R.id.setting_hue);
        // With discovery off, the Hue row is hidden and its toggle is never bound, so it never
        // reaches onCheckedChanged.
        if (getCasa().getHueConnector().isDiscoveryEnabled())
            bindToggle(hueToggle, !getCasa().getDomain().isHueBlocked());
        else
            MorePage.setRowVisibility((View) hueToggle.getParent(), false, 0);

        helpToggle = view.findViewById(R.id.setting_help);
        bindToggle(helpToggle, !getCasa().getDomain().isHelpDisabled());

        this.siteToggle = view.findViewById(R.id.setting_site);
        bindToggle(siteToggle, getCasa().getDomain().isSiteEnabled());

        this.helpLinkToggle = view.findViewById(R.id.setting_helpLink);
        if (getCasa().getPlatform() == DeviceVariants.Variant.Occhio)
            bindToggle(helpLinkToggle, getCasa().getDomain().isHelpLinkEnabled());
        else
            MorePage.setRowVisibility((View) helpLinkToggle.getParent(), false, 0);

        LinearLayout utilityGroup = view.findViewById(R.id.setting_utility);
        if (getCasa().getDomain().isUtilityEnabled())
        {
            utilityGroup.setVisibility(View.VISIBLE);

            View usernameRow = view.findViewById(R.id.setting_admin_username);
            View loginRow = view.findViewById(R.id.setting_admin_login);
            View logoutRow = view.findViewById(R.id.setting_admin_logout);
            View diagnosticRow = view.findViewById(R.id.setting_diagnostic);

            // A stored admin session makes the logout and diagnostic rows clickable and shows the
            // username. Without one, only the login row listens. The other rows get null
            // listeners, so taps on them do nothing.
            if (getCasa().getDomain().getAdminSession() != null)
            {
                MorePage.setRowVisibility(usernameRow, true, 4);
                MorePage.setRowVisibility(loginRow, false, 1);

                loginRow.setOnClickListener(null);
                logoutRow.setOnClickListener(this);
                diagnosticRow.setOnClickListener(this);

                TextView usernameText = usernameRow.findViewById(R.id.setting_admin_username_text);

                usernameText.setText(getCasa().getDomain().getAdminUsername());
            }
            else
            {
                MorePage.setRowVisibility(usernameRow, false, 4);
                MorePage.setRowVisibility(loginRow, true, 1);

                loginRow.setOnClickListener(this);
                logoutRow.setOnClickListener(null);
                diagnosticRow.setOnClickListener(null);
            }
        }
        else
            utilityGroup.setVisibility(View.GONE);

        TextView feedback = view.findViewById(R.id.setting_feedback);
        feedback.setOnClickListener(this);

        TextView reset = view.findViewById(R.id.setting_reset);
        reset.setOnClickListener(this);

        TextView versionCurrent = view.findViewById(R.id.version_current_value);
        String versionName = getCasa().getAppVersion();
        versionName = UiUtils.formatVersion(versionName);
        versionCurrent.setText(versionName);

        TextView latestVersionValue = view.findViewById(R.id.version_latest_value);
        // The latest-version value and footer start hidden with the spinner shown; all three views
        // are handed to ProgressCallback2.
        latestVersionValue.setVisibility(View.INVISIBLE);

        TextView versionFooter = view.findViewById(R.id.version_footer);
        versionFooter.setVisibility(View.INVISIBLE);

        ProgressBar versionIndicator = view.findViewById(R.id.version_indicator);
        versionIndicator.setVisibility(View.VISIBLE);

        if (cloudEnabled)
        {
            if (settingsLoaded == false)
                getCasa().getCloudConnector().checkAppVersion(new ProgressCallback2(this, versionIndicator, latestVersionValue, versionFooter));

            serverRow = view.findViewById(R.id.select_server);
            serverRow.setOnClickListener(this);

            TextView serverText = view.findViewById(R.id.server_text);

            int selectedServer = getCasa().getCloudConnector().getUrlIndex();
            CasaLog.info(this + " server " + selectedServer);

            String[] serverStrings = UiUtils.getResources(getCasa()).getStringArray(R.array.servers);
            // The array is checked first, and the index must be inside it. Example: index 1 of 3
            // entries shows "<entry 1>: <base url>", while -1 or 3 shows an empty string.
            String serverUri = (serverStrings != null && selectedServer >= 0 && selectedServer < serverStrings.length)
                    ? (serverStrings[selectedServer] + ": " + getCasa().getCloudConnector().getBaseUrl())
                    : "";
            serverText.setText(serverUri);
        }
        else
            view.findViewById(R.id.version).setVisibility(View.GONE);

        TextView appVersionFooter = view.findViewById(R.id.app_version_footer);
        appVersionFooter.setText(UiUtils.formatString(getCasa(), R.string.settings_version_build, new Object[]{getCasa().getAppVersion(), UiUtils.getBuildNumber(getCasa())}));

        // Font
        {
            // Each id is looked up in this view. An id absent from the layout puts null into the
            // array handed to tintViews.
            final int fontRes[] = {
                    R.id.style_label,

                    R.id.setting_notifyNewDevices_label,

                    R.id.setting_bluetooth_label,
                    R.id.setting_hue_label,
                    R.id.setting_site_label,
                    R.id.setting_helpLink_label,
                    R.id.setting_help_label,

                    R.id.setting_feedback,
                    R.id.setting_reset,
                    R.id.server_label,

                    R.id.version_current_label,
                    R.id.version_latest_label,

                    R.id.setting_diagnostic,
                    R.id.select_language,
                    R.id.setting_preferPreviousNetwork_label,
                    R.id.setting_admin_login,
                    R.id.setting_admin_logout,
                    R.id.setting_admin_username_label
            };
            // findViewById returns null for an id not found under this view, so tintViews may get
            // null slots.
            View settingsViews[] = new View[fontRes.length];
            int count = 0;
            for (int id : fontRes)
                settingsViews[count++] = view.findViewById(id);

            getCasa().getUi().tintViews(settingsViews, true);
        }

    }

    /**
     * The state is set before the listener is attached, so the initial value does not fire
     * onCheckedChanged and write back to the domain. The parent row's click listener lets onClick
     * flip the toggle from anywhere on the row.
     */
    private void bindToggle(ToggleButton toggleButton, boolean toggleState)
    {
        toggleButton.setChecked(toggleState);
        toggleButton.setOnCheckedChangeListener(this);
        ((View) toggleButton.getParent()).setOnClickListener(this);
    }

    // When clicking a toggle button, this code is run
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Only toggles bound through bindToggle arrive here. The negated branches turn the shown
        // "enabled" state back into the stored "disabled" flag.
        if (buttonView == bluetoothToggle)
            getCasa().getDomain().setBluetoothDisabled(!isChecked);
        else if (buttonView == hueToggle)
                getCasa().getDomain().setHueDisabled(!isChecked);
        else if (buttonView == helpToggle)
            getCasa().getDomain().setHelpDisabled(!isChecked);
        else if (buttonView == siteToggle)
            getCasa().getDomain().setSiteEnabled(isChecked);
        else if (buttonView == helpLinkToggle)
            getCasa().getDomain().setHelpLinkEnabled(isChecked);
        else if (buttonView == notifyNewDevicesToggle)
            getCasa().getDomain().setDeviceNotificationDisabled(!isChecked);
        else if (buttonView == preferPreviousNetworkToggle)
            getCasa().getDomain().setPreferPreviousNetwork(isChecked);
    }

    // When clicking anywhere, this code is run
    @Override
    public void onClick(View view)
    {
        // A row that is a LinearLayout with exactly two children and a ToggleButton second counts
        // as a toggle row. Flipping the toggle fires onCheckedChanged, which saves the value.
        LinearLayout parent = view instanceof LinearLayout ? (LinearLayout) view : null;
        if (parent != null && parent.getChildCount() == 2 && parent.getChildAt(1) instanceof ToggleButton)
        {
            ToggleButton toggleButton = (ToggleButton) parent.getChildAt(1);
            toggleButton.setChecked(!toggleButton.isChecked());
        }
        else if (view.getTag() == "back")
            UiUtils.closePage(getCasa(), getParentPopup(), this);
        else if (view == themeRow)
        {
            // Show theme choices
            getCasa().getUi().showPage("ThemeSelectPage", ListSelectPage.class, true, true, this, view.findViewById(R.id.style_text), PopupFragment.createRect(250, 51*getCasa().getDomain().getEnabledVendorNames().size() + 120));
        }
        else if (view == languageRow)
        {
            // Show language choices
            List<String> languageCodes = Arrays.asList(BuildConfig.LANGUAGES);
            // Index 0 is the "use default" entry, so a code found in the list is shifted by one.
            // Example: codes [en, de, fr] with "de" selected gives 1 + 1 = 2. A null or unknown
            // code selects the default.
            int selectedIndex = 0;
            String selectedCode = getCasa().getDomain().getUiLanguage();
            if (selectedCode != null)
            {
                int index = languageCodes.indexOf(selectedCode);
                if (index != -1)
                    selectedIndex = index + 1;
            }

            List<String> languageNames = new ArrayList<>();
            languageNames.add(UiUtils.getString(getCasa(), R.string.btn_useDefault));
            for (String code : languageCodes)
            {
                Locale locale = new Locale(code);
                String displayName = locale.getDisplayLanguage(locale);
                languageNames.add(UiUtils.capitalize(locale, displayName, 1));
            }

            // Languages plus the default entry
            ((ListSelectPage) getCasa().getUi().showPage("LanguageSelectPage", ListSelectPage.class, true, true, this, view.findViewById(R.id.languge_text), PopupFragment.createRect(250, 51 * (languageCodes.size() + 1) + 120)))
                    .setItems(R.string.settings_language, languageNames, new LanguageClickListener(this, languageCodes), selectedIndex);
        }
        // This is a separate if chain, so it is tested after the branches above too, matching
        // serverRow or the clicked view's id.
        if (view == serverRow)
        {
            ((ListSelectPage) getCasa().getUi().showPage("ServerSelectPage", ListSelectPage.class, true, true, this, view.findViewById(R.id.server_text), PopupFragment.createRect(250, 273)))
                    .setItemArray(R.string.settings_servers, R.array.servers, new SelectClickListener(this));
        }
        else if (view.getId() == R.id.setting_feedback)
            getCasa().getCloudConnector().runAction(new FeedbackOpenCallback(this, view));
        else if (view.getId() == R.id.setting_diagnostic)
            showDiagnosticDialog();
        else if (view.getId() == R.id.setting_admin_login)
            showAdminLoginDialog("");
        else if (view.getId() == R.id.setting_admin_logout)
            logoutAdmin();
        else if (view.getId() == R.id.setting_reset)
        {
            CasaLog.info(this + "reset");

            // The confirm dialog's OK button goes to a PageCancelClickListener bound to this page.
            // Cancel has no listener, so it only dismisses.
            UiUtils.showConfirmDialog(getCasa(), "resetCache", R.string.settings_resetDataInfo, R.string.btn_ok, new PageCancelClickListener(this), R.string.btn_cancel, null);
        }
    }

    /**
     * Clears the account held by the domain object.
     */
    final void resetApp()
    {
        CasaLog.info(this + "resetApp");
        getCasa().getDomain().clearAccount();
    }

    /**
     * message is shown in the dialog body. The login row passes an empty string and the diagnostic
     * row passes null. The username field is filled with the last stored admin username, and OK
     * hands both fields to a RenameDialogClickListener.
     */
    void showAdminLoginDialog(String message)
    {
        View dialogView = getCasa().getLayoutInflater().inflate(R.layout.dialog_email_password, null);

        EditText emailText = dialogView.findViewById(R.id.email);
        emailText.setHint("username or email");
        emailText.setText(getCasa().getDomain().getAdminUsername());
        UiUtils.styleView(getCasa(), emailText);

        EditText passwordText = dialogView.findViewById(R.id.epassword);
        passwordText.setHint("password");
        UiUtils.styleView(getCasa(), passwordText);

        AlertDialog.Builder alertDialog = UiUtils.createDialog(getCasa(), -1, "Login to admin", -1, message, R.string.btn_ok, new RenameDialogClickListener(this, emailText, passwordText), R.string.btn_cancel, null);
        alertDialog.setView(dialogView);
        UiUtils.showDialog(getCasa(), "adminLogin", alertDialog, true);
    }

    void loginAdmin(String username, String password)
    {
        // The username is saved before the cloud login finishes, so the next login dialog shows it
        // even if this attempt fails.
        getCasa().getDomain().setAdminUsername(username);

        getCasa().getCloudConnector().login(username, password, new CloudCallback(this, username));
    }

    private void logoutAdmin()
    {
        // The session is cleared first and the page is then taken out of navigation.
        getCasa().getDomain().setAdminSession((String) null);

        removeFromNavigation();
    }

    private void showDiagnosticDialog()
    {
        // Diagnostics need an admin session; without one, the login dialog opens instead.
        if (getCasa().getDomain().getAdminSession() != null)
            showDiagnosticIdDialog(null);
        else
            showAdminLoginDialog(null);
    }

    private void showDiagnosticIdDialog(String message)
    {
        View dialogView = getCasa().getLayoutInflater().inflate(R.layout.dialog_scene_name, null);

        EditText nameEdit = dialogView.findViewById(R.id.scene_name);
        UiUtils.styleView(getCasa(), nameEdit);
        nameEdit.setHint("identifier");
        // Number input only, for DiagnosticIdDialogListener to read as an id.
        nameEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        nameEdit.setText("");

        // The positive button is left out (-1 with no listener). OK is added as the neutral button
        // below, so it has its own listener apart from Cancel.
        AlertDialog.Builder alertDialog = UiUtils.createDialog(getCasa(), -1, "Enter diagnostic identifier", -1, message != null ? message : "After the diagnostics has been opened, force quit application to restore normal operation.", -1, null, R.string.btn_cancel, null);
        alertDialog.setNeutralButton(R.string.btn_ok, new DiagnosticIdDialogListener(this, nameEdit));
        alertDialog.setView(dialogView);

        UiUtils.showDialog(getCasa(), "enterDiagnosticId", alertDialog, true);
    }

    void enterDiagnosticId(int diagnosticId)
    {
        // The diagnostic is loaded through the cloud connector, and the reply goes to a
        // CloudResponseHandler bound to this page.
        getCasa().getCloudConnector().loadDiagnostic(diagnosticId, new CloudResponseHandler(this));
    }
}
