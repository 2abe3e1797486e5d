/*
 * Shows the access controls of the selected site, or of the selected network when no site is
 * selected, and lets the user add, open and delete them. bind chooses the site, network and domain
 * from the Casa's domain and requests the list through the cloud connector. onSetup rebuilds one
 * row for each entry in accessControls. Tapping a row opens ChangeRolePage. A long press marks the
 * row selected and opens an ActionMenuFragment whose delete row calls back into onClick, which
 * deletes the selected entry.
 */
package veldenia.ambi.pages;

import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.gateway.bluetooth.ResultListener;
import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.List;

public class SitePrivilegesPage extends PopupFragment implements View.OnClickListener, Refreshable, View.OnLongClickListener {
    /**
     * Null when only a network is selected; refresh then uses the network help text.
     */
    Site site;
    Network2 network;
    /**
     * Taken from the site if there is one, otherwise from the network; while it is null, loading,
     * adding and deleting all do nothing.
     */
    Domain domain;
    List<AccessControl> accessControls;
    /**
     * Row chosen by a long press, cleared by clearSelection when the action menu closes.
     */
    private View selectedView;
    ResultListener gatewayCallback;

    final void showAddUserDialog() {
        Domain domain2 = this.domain;
        if (domain2 != null) {
            View inflate = getCasa().getLayoutInflater().inflate(R.layout.dialog_reset_with_email, (ViewGroup) null);
            EditText emailText = (EditText) inflate.findViewById(R.id.resetemail);
            emailText.setHint(R.string.placeholder_requiredEmail);
            // The field is prefilled with the user's getFirstName value only when the list has
            // been loaded and is empty.
            if (this.accessControls != null && this.accessControls.size() == 0 && domain2.getUser() != null) {
                emailText.setText(domain2.getUser().getFirstName());
            }
            UiUtils.showKeyboard(getCasa(), emailText);
            // OK hands the email field to EmailInviteClickListener; Cancel has no listener.
            androidx.appcompat.app.AlertDialog.Builder builder = UiUtils.buildDialog(getCasa(), R.string.add_user_role_title, null,
                    R.string.add_user_role_message, null, R.string.btn_ok, new EmailInviteClickListener(this, emailText),
                    R.string.btn_cancel, null);
            builder.setView(inflate);
            UiUtils.showDialog(getCasa(), "resetPasswordWithEmail", builder, true);
        }
    }

    /**
     * The subtitle comes from the certificate cast to UserAccount, so any other certificate type
     * throws ClassCastException here.
     */
    private View createAccessControlRow(AccessControl accessControl) {
        View inflate = getCasa().getLayoutInflater().inflate(R.layout.event_item, (ViewGroup) null);
        ImageView imageView = (ImageView) ((LinearLayout) inflate.findViewById(R.id.event_item)).getChildAt(0);
        imageView.setImageResource(R.drawable.icon_account);
        getCasa().getUi().tintView(imageView, true);
        ((TextView) inflate.findViewById(R.id.event_item_title)).setText(accessControl.getName());
        ((TextView) inflate.findViewById(R.id.event_item_subtitle)).setText(((UserAccount) accessControl.getCertificate()).getFirstName());
        TextView textView = (TextView) inflate.findViewById(R.id.event_item_level);
        textView.setVisibility(View.VISIBLE);
        textView.setText(AccessRole.getLabel(getCasa(), accessControl.getRole()));
        // The tag marks the view as a row for onClick and onLongClick and carries the entry to
        // open or delete.
        inflate.setTag(accessControl);
        inflate.setOnClickListener(this);
        inflate.setLongClickable(true);
        inflate.setOnLongClickListener(this);
        return inflate;
    }

    /**
     * Nothing happens for a null entry or when there is no domain; the result goes to
     * AclResultListener.
     */
    private void deleteAccessControl(AccessControl accessControl) {
        if (accessControl != null) {
            Domain domain2 = this.domain;
            if (domain2 != null) {
                domain2.getCloudConnector().deleteSiteRole(accessControl, ((UserAccount) accessControl.getCertificate()).getUuid(), this.network, new AclResultListener(this));
            }
        }
    }

    /**
     * Requests the site's access controls and hands the email to AccessControlsCallback. It is
     * skipped without a domain.
     */
    void loadAccessControls(String email) {
        Domain domain2 = this.domain;
        if (domain2 != null) {
            domain2.getCloudConnector().getSiteAcl(this.site, this.network, new AccessControlsCallback(this, email));
        }
    }

    /**
     * The role page opens under the same parent popup, with no anchor view or bounds.
     */
    void openRolePage(AccessControl accessControl) {
        CasaLog.info(this + " open role " + accessControl);
        ((ChangeRolePage) getCasa().getUi().showPage("ChangeRolePage", ChangeRolePage.class, true, true, getParentPopup(), null, null)).setData(this.site, this.network, accessControl);
    }

    /**
     * Hides any progress indicator, then shows messageRes in an alert with a single OK button.
     */
    void showErrorMessage(int messageRes) {
        UiUtils.hideProgress();
        UiUtils.showAlert(getCasa(), "SitePrivilegesPageAlert", messageRes, R.string.btn_ok, null, -1, null);
    }

    @Override
    void onSetup() {
        View root = getView();
        if (root != null) {
            List<AccessControl> list = this.accessControls;
            // A null or empty list leaves the current rows as they are.
            if (list != null && list.size() > 0) {
                LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.schedule_event_container);
                // Without the container, the page removes itself from navigation instead of
                // drawing rows.
                if (linearLayout == null) {
                    removeFromNavigation();
                    return;
                }
                // Old rows are removed first, so repeated setups do not duplicate entries.
                linearLayout.removeAllViews();
                for (AccessControl accessControl : this.accessControls) {
                    linearLayout.addView(createAccessControlRow(accessControl));
                }
            }
        }
    }

    /**
     * With a selected profile whose domain is D, the domain becomes D even when a network is also
     * selected; with neither selected, the domain is null and loadAccessControls does nothing.
     */
    public void bind(ResultListener resultListener) {
        this.gatewayCallback = resultListener;
        this.site = getCasa().getDomain().getSelectedProfile();
        this.network = getCasa().getDomain().getSelectedNetwork();
        Site site2 = this.site;
        if (site2 != null) {
            this.domain = site2.getDomain();
        } else {
            Network2 network2 = this.network;
            this.domain = network2 != null ? network2.getDomain() : null;
        }
        // No email is passed to AccessControlsCallback on this first load.
        loadAccessControls((String) null);
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        CasaLog.info(this + " onCreateView");
        ScrollView scrollView = new ScrollView(getCasa());
        scrollView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
        scrollView.addView(layoutInflater.inflate(R.layout.schedule_page, viewGroup, false));
        // fillViewport stretches the content to the scroll view's height when the list is short.
        scrollView.setFillViewport(true);
        return scrollView;
    }

    @Override
    public void clearSelection() {
        View view = this.selectedView;
        if (view != null) {
            view.setSelected(false);
            this.selectedView = null;
        }
    }

    @Override
    public boolean updateNavigation(boolean active) {
        // The action bar is rebuilt only when the base class accepts the update.
        if (super.updateNavigation(active)) {
            PageActionBar actionBar = getActionBarHelper();
            if (actionBar != null) {
                actionBar.setBackgroundRes(R.string.user_privileges);
                actionBar.clearAll(false);
                actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
                // The add button has no text, only its icon.
                actionBar.setRight("", "add", UiUtils.getDrawable(getCasa(), R.drawable.icon_add), this, true);
            }
            return true;
        }
        return false;
    }

    public void onClick(View view) {
        CasaLog.info(this + " onClick " + view);
        if (view.getTag() == "back") {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
        } else if (view.getTag() == "add") {
            CasaLog.info(this + " add new user");
            showAddUserDialog();
        } else if (view.getTag() instanceof AccessControl) {
            openRolePage((AccessControl) view.getTag());
        } else if (view.getId() == R.string.btn_delete) {
            View selected = this.selectedView;
            if (selected != null) {
                deleteAccessControl((AccessControl) selected.getTag());
            }
        }
    }

    public boolean onLongClick(View view) {
        // Returning false for views that are not rows leaves the long press to other handling.
        if (!(view.getTag() instanceof AccessControl)) {
            return false;
        }
        this.selectedView = view;
        view.setSelected(true);
        ActionMenuFragment newInstance = ActionMenuFragment.newInstance(getCasa());
        newInstance.addItem(R.string.btn_delete, this);
        // Passing this page lets the menu clear the row's selection when it closes.
        newInstance.showMenu(this, "SitePrivileges", view);
        return true;
    }

    @Override
    public void refresh() {
        HelpFragment newInstance = HelpFragment.newInstance(getCasa(), getParentPopup());
        newInstance.addIconItem(R.drawable.icon_account, this.site != null ? R.string.help_site_privileges_users : R.string.help_network_privileges_users, UiUtils.iconFilter);
        newInstance.addIconItem(R.drawable.icon_add, R.string.help_site_privileges_add, UiUtils.iconFilter);
        newInstance.addIconItem(android.R.drawable.ic_delete, R.string.help_privileges_delete_android, (ColorFilter) null);
        newInstance.show(getCasa().fragmentManager(), "SitePrivilegesPageHelp");
    }

    public String toString() {
        return "SitePrivilegesPage: ";
    }
}
