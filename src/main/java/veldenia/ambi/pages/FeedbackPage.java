/*
 * Collects an email address and a message and sends them to the cloud as a JSON feedback record,
 * optionally with device diagnostics, recent logcat lines and gateway details. onSetup makes this
 * page the TextWatcher for both text fields, so afterTextChanged and updateNavigation keep the
 * send button enabled only while either field has text. A send click does one of three things: it
 * runs a command when the message starts with #, asks for confirmation when the email is empty, or
 * calls send. send dims the form through showStatus and hands the work to a gateway diagnostics
 * retriever or to a runnable on a new thread. onResume calls restoreForm to undo the dimming.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import veldenia.ambi.gateway.bluetooth.DiagnosticsRetriever;
import veldenia.ambi.gcm.GcmListenerService;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page for sending user feedback, optionally with diagnostics.
 */
public class FeedbackPage extends PopupFragment implements View.OnClickListener, TextWatcher {

    private EditText emailField;
    private EditText messageField;
    private ToggleButton diagnosticToggle;
    /**
     * Off by default; when checked, send first retrieves gateway diagnostics for the selected
     * network before sending.
     */
    ToggleButton detailToggle;
    /**
     * Selected network captured in onSetup. When it is null, the gateway step and #refresh do
     * nothing and the email prefill falls back to the user account.
     */
    private veldenia.ambi.model.Network2 network;

    @Override
    void onSetup() {
        View parent = getView();
        if (parent == null)
            return;
        network = getCasa().getDomain().getSelectedNetwork();

        parent.setBackgroundColor(UiUtils.themeContext(getCasa()).getColor(R.color.lightbackground));
        emailField = (EditText) parent.findViewById(R.id.feedback_email);
        // Every edit in either field comes back to this page, which recomputes the send button
        // state.
        emailField.addTextChangedListener(this);

        messageField = (EditText) parent.findViewById(R.id.feedback_message);
        messageField.addTextChangedListener(this);

        // Default for diagnostic toggle
        diagnosticToggle = (ToggleButton) parent.findViewById(R.id.feedback_diagnostic);
        diagnosticToggle.setChecked(true);

        detailToggle = (ToggleButton) parent.findViewById(R.id.feedback_detail_diagnostic);
        // The detail toggle is passed to send as its gatewayInfo flag.
        detailToggle.setChecked(false);

        emailField.setHint(R.string.placeholder_requiredEmail);
        // Prefill the email from the network first, then from the user account; if neither has text
        // the field stays empty and shows the required-email hint.
        if (network != null && UiUtils.hasText(network.getEmail())) {
            emailField.setText(network.getEmail());
        } else if (getCasa().getDomain().getUser() != null && UiUtils.hasText(getCasa().getDomain().getUser().getEmail())) {
            emailField.setText(getCasa().getDomain().getUser().getEmail());
        }

        UiUtils.prepareInput(getCasa(), emailField);
        UiUtils.prepareInput(getCasa(), messageField);
    }

    /**
     * @return Whether form contains content.
     */
    private boolean hasContent() {
        // Any character counts, including whitespace, so a single space in either field enables
        // send, and an email alone is enough.
        if (emailField != null && (emailField.getText().length() > 0))
            return true;
        if (messageField != null && (messageField.getText().length() > 0))
            return true;
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // enable button
        PageActionBar bar = getActionBarHelper();
        // The bar may be absent; when present, the send button's enabled state is recomputed from
        // hasContent on every edit.
        if (bar != null)
            bar.setRight(UiUtils.getString(getCasa(), R.string.btn_send), "send", null, this, hasContent());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not needed
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView ");
        return inflater.inflate(R.layout.feedback, container, false);
    }

    @Override
    public boolean updateNavigation(boolean enforce) {
        // The bar is decorated only when the base class reports that navigation was updated; the
        // send button starts in the same enabled state that afterTextChanged would give it.
        if (super.updateNavigation(enforce)) {
            PageActionBar bar = getActionBarHelper();
            if (bar != null) {
                bar.setBackgroundRes(R.string.settings_feedback);
                bar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
                bar.setRight(UiUtils.getString(getCasa(), R.string.btn_send), "send", null, this, hasContent());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes any dimming left by showStatus, for example when the page is shown again after a
        // send.
        restoreForm();
    }

    /** show form */
    final void restoreForm() {
        ViewGroup container = (ViewGroup) getView();
        if (container != null) {
            // The status message is hidden after 2000 ms, while the form becomes fully visible at
            // once.
            getCasa().getUi().getSyncFeedback().hideAfter(2000, null);
            container.setAlpha(1f);
            // showStatus fades the message field separately to 0, so its own alpha must be
            // restored as well as the container's.
            messageField.setAlpha(1f);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());
            UiUtils.navigateBack(getCasa(), getParentPopup(), this);
            return;
        }
        if (view.getTag() == "send") {
            UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());
            // The values are read before any branch so that the command check and the send path
            // see the same text.
            final String email = emailField.getText().toString();
            final boolean diagnostic = diagnosticToggle.isChecked();
            final String message = messageField.getText().toString();
            if (message != null) {
                // Commands are matched on the trimmed, lowercased text by prefix, so "  #LOG
                // please" toggles logging; such messages are never sent.
                String tmp = message.trim().toLowerCase();
                if (tmp.startsWith("#refresh")) {
                    refreshNetwork();
                    Toast.makeText(getCasa(), "network refreshed", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tmp.startsWith("#log")) {
                    CasaLog.enabled = !CasaLog.enabled;
                    Toast.makeText(getCasa(), CasaLog.enabled ? "logging on" : "logging off", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tmp.startsWith("#beacon") || tmp.startsWith("#ibeacon")) {
                    getCasa().getDomain().setBeaconEnabled(!getCasa().getDomain().isBeaconEnabled());
                    Toast.makeText(getCasa(), getCasa().getDomain().isBeaconEnabled() ? "beacon on" : "beacon off", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tmp.startsWith("#site")) {
                    getCasa().getDomain().setSiteEnabled(!getCasa().getDomain().isSiteEnabled());
                    Toast.makeText(getCasa(), getCasa().getDomain().isSiteEnabled() ? "site enabled" : "site disabled", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tmp.startsWith("#multi")) {
                    getCasa().getDomain().setMulti(!getCasa().getDomain().isMulti());
                    Toast.makeText(getCasa(), getCasa().getDomain().isMulti() ? "multi bt enabled" : "multi bt disabled", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tmp.startsWith("#gwrestart")) {
                    // Unlike the other toggles, this flag is a static field on GcmListenerService,
                    // and the domain's fire is called after it is flipped.
                    GcmListenerService.closedAlerts = !GcmListenerService.closedAlerts;
                    getCasa().getDomain().fire();
                    Toast.makeText(getCasa(), GcmListenerService.closedAlerts ? "gw restart on close enabled" : "gw restart on close disabled", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tmp.startsWith("#utility")) {
                    getCasa().getDomain().setUtilityEnabled(!getCasa().getDomain().isUtilityEnabled());
                    Toast.makeText(getCasa(), getCasa().getDomain().isUtilityEnabled() ? "Utility features enabled." : "Utility features disabled." , Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tmp.startsWith("#extgw")) {
                    getCasa().getDomain().setExtGatewayEnabled(!getCasa().getDomain().isExtGatewayEnabled());
                    Toast.makeText(getCasa(), getCasa().getDomain().isExtGatewayEnabled() ? "Extended gateway enabled." : "Extended gateway disabled." , Toast.LENGTH_SHORT).show();
                    return;

                }
                // Any other text starting with # is treated as an unknown command and only shows a
                // toast.
                if (tmp.startsWith("#")) {
                    Toast.makeText(getCasa(), "Unregonized command, available commands:\n#beacon\n#gateway\n#site", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // An empty email does not block sending; the user confirms in a dialog whose listener
            // receives the diagnostic flag, the email and the message.
            if (!UiUtils.hasText(email)) {
                UiUtils.showDialog(getCasa(), "NoEmailWarning", R.string.placeholder_requiredEmail, R.string.feedback_emailInfo, R.string.btn_send, new SaveConfirmClickListener(this, diagnostic, email, message), R.string.btn_cancel, null);
            } else {
                send(diagnostic, detailToggle.isChecked(), email, message);
            }
        }
    }

    private void refreshNetwork() {
        // Only manager networks are bumped; otherwise #refresh still shows its toast but changes
        // nothing.
        if (network != null && network.isManager())
            network.bumpGeneration();
    }

    /** send feedback
     * 
     * @param email user provided email address
     * @param message user provided message
     * @param diagnostic collect diagnostics information
     * @param gateway gateway information, added if not null */
    void sendFeedback(String email, String message, boolean diagnostic, JSONObject gateway) {
        // Builds an object with variant, email, message and diagnostics, where diagnostics stays
        // an empty object unless diagnostics or gateway info is requested.
        JSONObject data = new JSONObject();
        try {
            data.put("variant", getCasa().getPlatform().name());
            data.put("email", email);
            data.put("message", message);
            JSONObject info = new JSONObject();
            if (diagnostic) {
                // buildDiagnostics fills info first; devicelog is then added under its own key.
                getCasa().buildDiagnostics(info);
                int lines = 0;
                Process process = null;
                try {
                    // Reads at most the last 1000 logcat lines in time format, one array entry per
                    // line, and blocks until the process output ends.
                    process = Runtime.getRuntime().exec("logcat -t 1000 -v time");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    JSONArray array = new JSONArray();
                    while ((line = bufferedReader.readLine()) != null) {
                        array.put(line);
                        lines++;
                    }
                    bufferedReader.close();
                    info.put("devicelog",array);
                } catch (Exception e) {
                    CasaLog.error("add device log " + e, e);
                } finally {
                    // The logcat process is destroyed even when reading fails.
                    if (process != null)
                        process.destroy();
                }
                CasaLog.info("log lines " + lines);
            }
            if (gateway != null) {
                // Gateway details are keyed by the selected network as "network-" followed by its
                // UUID value.
                info.put("network-" + network.getUuidValue(), gateway);
            }
            data.put("diagnostics", info);
        } catch (JSONException e) {
            // A JSON error is logged, and whatever was already put into data is still sent.
            CasaLog.error(this + "sendFeedback " + e, e);
        }
        getCasa().getCloudConnector().sendFeedback(data, new CloudUiCallback(this));
    }

    void send(boolean diagnostic, boolean gatewayInfo, String email, String message) {
        CasaLog.info(this + "onClick send " + diagnostic + " m=" + message);
        if (gatewayInfo && network != null) {
            // Shows the retrieving status with 0 as its format argument, then lets
            // DiagnosticsRetriever gather gateway data and report to GatewayInfoCallback.
            showStatus(UiUtils.formatString(getCasa(), R.string.feedback_retrievingInfo, 0));
            new DiagnosticsRetriever(network, new GatewayInfoCallback(this, email, message, diagnostic)).start();
        } else {
            showStatus(UiUtils.getString(getCasa(), R.string.feedback_sending));
            // Without gateway info, or without a network, the work runs on a new thread through
            // HubCallRunnable.
            new Thread(new HubCallRunnable(this, email, message, diagnostic)).start();
        }
    }

    /** dim form and show status message
     * 
     * @param status Status message */
    void showStatus(String status) {
        ViewGroup container = (ViewGroup) getView();
        if (container != null) {
            getCasa().getUi().getSyncFeedback().showMessage(status);
            // The container dims to 0.4 while the message field becomes fully transparent;
            // restoreForm reverses both.
            container.setAlpha(0.4f);
            messageField.setAlpha(0f);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public String toString() {
        // Used as the prefix in this page's log lines.
        return "FeedbackPage: ";
    }
}
