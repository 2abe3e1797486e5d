/*
 * Lets the user pick one of three access roles for a single account and sends the change through
 * the domain's cloud connector. setData must run first: it stores the site or network and the
 * access entry and resolves the connector, and onSetup then fills the inflated page from that
 * state, returning early without it. onSetup builds the account row, wires the role rows to
 * onClick and marks the current role with updateRoleIcons. onClick turns a tapped row into a role
 * number and asks the connector for the change, with a ChangeRoleResultCallback for the result.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.AccessControl;
import veldenia.ambi.model.AccessRole;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class ChangeRolePage extends PopupFragment implements View.OnClickListener {

    private CloudConnector cloudConnector;
    private Site site;
    private Network2 network;
    private AccessControl acl;
    private ImageView[] roleIcons;

    /**
     * The three id arrays are parallel: index 0, 1 and 2 are the user, manager and admin rows, and
     * this order sets the role numbers 1, 2 and 3 used by onClick and updateRoleIcons.
     */
    private final int[] roleIds = new int[] {
            R.id.user_role,
            R.id.manager_role,
            R.id.admin_role
    };

    private final int[] roleCbIds = new int[] {
            R.id.user_role_cb,
            R.id.manager_role_cb,
            R.id.admin_role_cb
    };

    private final int[] roleIconIds = new int[] {
            R.id.user_role_icon,
            R.id.manager_role_icon,
            R.id.admin_role_icon
    };

    /**
     * Needs roleIcons filled, which onSetup does just before calling this. Example: a role ordinal
     * of 2 checks index 1, the manager checkbox, and the other two get the arrow icon.
     */
    private void updateRoleIcons() {
        for (int i = 0; i < roleIcons.length; i++) {
            Drawable d;
            ImageView iv;

            // Roles are numbered from 1, so the icon at index i belongs to role i + 1
            if (i + 1 == acl.getRole().ordinal()) {

                // mutate gives this drawable its own state, so the color filter does not tint
                // other users of the same checked-icon resource.
                d = UiUtils.getDrawable(getCasa(), R.drawable.icon_checked).mutate();
                d.setColorFilter(UiUtils.iconColorFilter);
                iv = roleIcons[i];
            }
            else {
                d = UiUtils.getDrawable(getCasa(), R.drawable.icon_arrow);
                iv = roleIcons[i];
            }
            iv.setImageDrawable(d);
        }
    }

    /**
     * Builds the account row from the shared event item layout; the entry's certificate is cast to
     * UserAccount to read the first name.
     */
    private View createUserItemView(AccessControl acl) {
        LayoutInflater inflater = getCasa().getLayoutInflater();
        ViewGroup eventItem = (ViewGroup)inflater.inflate(R.layout.event_item, null);
        ViewGroup eventItemContainer = (LinearLayout)eventItem.findViewById(R.id.event_item);
        ImageView category = (ImageView) eventItemContainer.getChildAt(0);
        category.setImageResource(R.drawable.icon_account);
        getCasa().getUi().tintView(category, true);
        TextView title = (TextView) eventItem.findViewById(R.id.event_item_title);
        title.setText(acl.getName());
        TextView subtitle = (TextView) eventItem.findViewById(R.id.event_item_subtitle);
        UserAccount user = (UserAccount)acl.getCertificate();
        subtitle.setText(user.getFirstName());
        TextView level = (TextView) eventItem.findViewById(R.id.event_item_level);
        int i = eventItemContainer.indexOfChild(level);
        // The child right after the level text is hidden, so the row shows no level icon.
        View levelIcon = eventItemContainer.getChildAt(i+1);
        levelIcon.setVisibility(View.GONE);

        // The tag carries the entry and clicks go to onClick, which acts only on the back tag or a
        // role row id.
        eventItem.setTag(acl);
        eventItem.setOnClickListener(this);
        CasaLog.info("user view: " + eventItem);
        return eventItem;
    }

    @Override
    void onSetup() {
        View rootView = getView();
        // Without the view, the access entry, or either a site or a network there is nothing to
        // show, so setup is skipped.
        if (rootView == null || acl == null || (site == null && network == null))
            return;

        ViewGroup userContainer = (ViewGroup) rootView.findViewById(R.id.role_page_user_container);
        // Clearing first keeps a repeated setup from stacking a second account row.
        userContainer.removeAllViews();
        userContainer.addView(createUserItemView(acl));
        for (int roleId : roleIds) {
            rootView.findViewById(roleId).setOnClickListener(this);
        }
        View[] roleIconViews = new View[roleIconIds.length];
        for (int i = 0; i < roleIconIds.length; i++) {
            roleIconViews[i] = rootView.findViewById(roleIconIds[i]);
        }
        getCasa().getUi().tintViews(roleIconViews, true);
        // The icons that change state come from the checkbox ids, while the separate icon ids are
        // only tinted.
        roleIcons = new ImageView[roleCbIds.length];
        for (int i = 0; i < roleCbIds.length; i++) {
            roleIcons[i] = (ImageView)rootView.findViewById(roleCbIds[i]);
        }
        updateRoleIcons();
    }

    public void setData(Site site, Network2 network, AccessControl acl) {
        this.site = site;
        this.network = network;
        this.acl = acl;
        Domain domain = null;
        if (this.site != null)
            domain = this.site.getDomain();
        else if (this.network != null)
            domain = this.network.getDomain();
        // A site takes precedence over a network; with neither, or no domain, the connector stays
        // null and onClick sends nothing.
        cloudConnector = domain != null ? domain.getCloudConnector() : null;
        CasaLog.info(this + " init site=" + site + " network=" + network + " acl=" + acl);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + " onCreateView");
        ScrollView page = new ScrollView(this.getCasa());
        page.setBackgroundColor(UiUtils.getResources(this.getCasa()).getColor(R.color.lightbackground));
        View roleSelector = inflater.inflate(R.layout.role_page, container, false);
        page.addView(roleSelector);
        page.setFillViewport(true);
        return page;
    }

    @Override
    public boolean updateNavigation(boolean animated) {

        // The action bar is set up only when the base class reports the navigation update applied;
        // its back button carries the "back" tag handled in onClick.
        if (super.updateNavigation(animated)) {
            PageActionBar ah = getActionBarHelper();
            if (ah != null) {
                ah.setBackgroundRes(R.string.role_select);
                ah.clearAll(false);
                ah.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, Boolean.valueOf(true));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        CasaLog.info(this + " onClick " + view);
        // Compared by reference against the same "back" literal passed to setLeft.
        if (view.getTag() == "back") {
            UiUtils.closePage(this.getCasa(), this.getParentPopup(), this);
            return;
        }
        int id = view.getId();
        boolean found = false;
        // Roles are numbered from 1 in the order of roleIds
        int role = 0;
        // Example: tapping the manager row stops the loop with role 2; an unmatched id leaves
        // found false.
        for (int rid : roleIds) {
            role++;
            if (rid != id)
                continue;

            found = true;
            break;
        }
        // Re-selecting the current role sends no request.
        if (!found || role == acl.getRole().ordinal())
            return;

        UserAccount user = (UserAccount) acl.getCertificate();
        // No request is made without a connector; the outcome arrives later on
        // ChangeRoleResultCallback, so this method leaves the icons unchanged.
        if (cloudConnector != null)
            cloudConnector.modifySiteRole(acl, network, user.getEmail(), AccessRole.fromOrdinal(role), new ChangeRoleResultCallback(this));
    }

    @Override
    public String toString() {
        // Used as the prefix of this page's log lines.
        return "ChangeRolePage: ";
    }
}
