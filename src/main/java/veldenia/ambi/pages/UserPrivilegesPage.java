/*
 * Shows the current user's site and network access entries as two lists, each with a header and an
 * empty hint, and lets the user delete an entry. onSetup reads the user from the domain and fills
 * both lists. A long press on an entry stores it in selectedAcl and opens a menu with a delete
 * item, whose click comes back to onClick. The delete goes to the cloud connector as a site or
 * network role removal. DeleteResultCallback then removes this page from navigation and shows an
 * error if needed. refresh shows a help dialog rather than reloading data.
 */
package veldenia.ambi.pages;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.List;

public class UserPrivilegesPage extends PopupFragment implements View.OnClickListener, Refreshable, View.OnLongClickListener {
	private UserAccount privileges;

    private AccessControl selectedAcl;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView");
        View top = inflater.inflate(R.layout.user_privileges_page, container, false);
        return top;
    }

    /**
     * Each row is tagged with its access entry so that onLongClick can recover it. The icon is the
     * certificate's image, or null when there is no certificate. The detail line shows the role's
     * label.
     */
    private View createNetworkItemView(AccessControl acl) {
        View view = getCasa().getLayoutInflater().inflate(R.layout.network_item, null);
        view.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
        view.setTag(acl);
        view.setLongClickable(true);
        view.setOnLongClickListener(this);
        ImageView logo = (ImageView)view.findViewById(R.id.network_item_icon);
        Bitmap bmp = null;
        if (acl.getCertificate() != null) {
            bmp = acl.getCertificate().getImage();
        }
        logo.setImageBitmap(bmp);
        getCasa().getUi().tintView(logo, true);
        ((TextView)view.findViewById(R.id.network_item_label)).setText(acl.getName());
        ((TextView)view.findViewById(R.id.network_item_detail)).setText(AccessRole.getLabel(getCasa(), acl.getRole()));
        return view;
    }
    
    /**
     * The header is taken to be the sibling just before the list in its parent. Header and list
     * are shown only when acls is not empty; otherwise only the empty hint shows. Rows are rebuilt
     * from scratch on each call, so repeated setup does not duplicate them.
     */
    private void populateList(ViewGroup view, TextView emptyHint, List<AccessControl> acls) {
        boolean haveNetworks = acls.size() > 0;
        ViewGroup container = (ViewGroup)view.getParent();
        container.getChildAt(container.indexOfChild(view) - 1).setVisibility((haveNetworks ? View.VISIBLE : View.GONE));
        view.setVisibility(haveNetworks ? View.VISIBLE : View.GONE);
        emptyHint.setVisibility(haveNetworks ? View.GONE : View.VISIBLE);
        view.removeAllViews();
        if (haveNetworks) {
            for (AccessControl acl : acls) {
                view.addView(createNetworkItemView(acl));
            }
        }
    }

    @Override
    public String toString() {
        return "UserPrivilegesPage" + '(' + privileges + "): ";
    }

	@Override
	public void clearSelection() {
        // With selectedAcl null, a later delete click in onClick is ignored.
        selectedAcl = null;
	}

	@Override
	public boolean updateNavigation(boolean foreground) {
		// The bar is reset to a titled back button only when the base class accepts the navigation
		// update. The button's "back" tag is what onClick matches.
		if (super.updateNavigation(foreground)) {
			PageActionBar bar = getActionBarHelper();
			if (bar != null) {
                bar.clearAll(false);
                bar.setBackgroundRes(R.string.user_privileges);
                bar.setLeft(UiUtils.loadString(getCasa(), R.string.btn_back), "back",
                    UiUtils.loadDrawable(getCasa(), R.drawable.icon_back), this, true);
            }
            return true;
        } else {
            return false;
        }
    }

	@Override
	public void refresh() {
		// Builds a help dialog with three entries. The delete entry's icon is left untinted by
		// passing a null filter.
		HelpFragment help = HelpFragment.newInstance(getCasa(), getParentPopup());
		help.addIconItem(R.drawable.icon_sites, R.string.help_user_privileges_sites, UiUtils.tintFilter);
		help.addIconItem(R.drawable.icon_network, R.string.help_user_privileges_networks, UiUtils.tintFilter);
		help.addIconItem(android.R.drawable.ic_delete, R.string.help_user_privileges_delete_android, (ColorFilter)null);
		help.show(getCasa().fragmentManager(), "UserPrivilegesPageHelp");
	}

    private void setPrivileges(UserAccount acl) {
        privileges = acl;
    }

    /**
     * Any alert already shown is dismissed first so the error replaces it.
     */
    void showDeleteError(int errMsgId) {
        UiUtils.dismissAlert();
        UiUtils.showAlert(getCasa(), "UserPrivilegesPageAlert", errMsgId, R.string.btn_ok, null, -1, null);
    }

    @Override
    void onSetup() {
        // The user is re-read from the domain on every setup. With no view or no user, nothing on
        // screen changes.
        setPrivileges(getCasa().getDomain().getUser());
        View root = getView();
        if (root != null && privileges != null) {
            TextView sitesEmpty = (TextView)root.findViewById(R.id.user_privileges_sites_empty);
            TextView networksEmtpy = (TextView)root.findViewById(R.id.user_privileges_networks_empty);
            ViewGroup sites = (ViewGroup)root.findViewById(R.id.user_privileges_sites);
            ViewGroup networks = (ViewGroup)root.findViewById(R.id.user_privileges_networks);
            ViewGroup views;
            TextView emptyHint;
            List<AccessControl> acls;
            List<AccessControl> group;
            // Iteration 0 fills the sites list and iteration 1 the networks list, using the same
            // helper.
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    views = sites;
                    emptyHint = sitesEmpty;
                    acls = privileges.getSiteAccess();
                } else {
                    views = networks;
                    emptyHint = networksEmtpy;
                    acls = privileges.getNetworkAccess();
                }
                group = acls;
                populateList(views, emptyHint, group);
            }
            // When the networks list has entries, a padding view is appended once to the scroll
            // view's child. The "pad" tag stops repeated setups from adding more. The root view
            // must be a ScrollView for this cast.
            if (networksEmtpy.getVisibility() == View.GONE) {
                ViewGroup parent = (ViewGroup)((ScrollView)root).getChildAt(0);
                if (parent.findViewWithTag("pad") == null) {
                    View pad = UiUtils.createPaddingView(getCasa());
                    pad.setTag("pad");
                    parent.addView(pad);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
		UiUtils.hideKeyboard(getView(), getCasa(), getParentPopup());
    	// The tag is compared by reference against the "back" literal set in updateNavigation.
    	if (v.getTag() == "back") {
    		UiUtils.closePage(getCasa(), getParentPopup(), this);
    		return;
    	} else if ((v.getId() == R.string.btn_delete) && this.selectedAcl != null) {
            int errorMsgId = -1;
            if (this.selectedAcl.getCertificate() instanceof Site) {
                errorMsgId = R.string.site_acl_delete_failed;
            } else if (this.selectedAcl.getCertificate() instanceof Network2) {
                errorMsgId = R.string.network_acl_delete_failed;
            }
            DeleteResultCallback callback = new DeleteResultCallback(this, errorMsgId);
            if (this.selectedAcl.getCertificate() instanceof Site) {
                // Site roles are removed using the user's uuid; network roles need only the entry.
                getCasa().getCloudConnector().deleteSiteRole(this.selectedAcl, privileges.getUuid(), null, callback);
            } else if (this.selectedAcl.getCertificate() instanceof Network2) {
                getCasa().getCloudConnector().deleteNetworkRole(this.selectedAcl, callback);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only rows built by createNetworkItemView carry an AccessControl tag. Other views return
        // false, so the long press is not consumed.
        if (v.getTag() instanceof AccessControl) {
            this.selectedAcl = (AccessControl)v.getTag();
            ActionMenuFragment menu = ActionMenuFragment.newInstance(getCasa());
            menu.addItem(R.string.btn_delete, this);
            menu.showMenu(this, "Acl", v);
            return true;
        }
        return false;
    }
}
