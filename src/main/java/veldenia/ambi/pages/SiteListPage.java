package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.Site;
import veldenia.ambi.model.UserAccount;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Lists the sites of the logged-in user. Without a user it asks to log in first. When shown, the
 * user's site list and each site's data are requested from the cloud once.
 */
public class SiteListPage extends PopupFragment implements View.OnClickListener {
    private boolean requested;

    @Override
    View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView");
        ScrollView scrollView = new ScrollView(getCasa());
        LinearLayout list = new LinearLayout(getCasa());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    void onSetup() {
        ScrollView scrollView = (ScrollView) getView();
        if (scrollView == null) {
            return;
        }
        Domain domain = getCasa().getDomain();
        UserAccount user = domain.getUser();
        if (user == null) {
            UiUtils.showAlert(getCasa(), "SitesLogin", R.string.btn_login, R.string.sites_loginNeeded, R.string.btn_ok, new DeleteDialogClickListener(this), R.string.btn_cancel, null);
            return;
        }
        LinearLayout list = (LinearLayout) scrollView.getChildAt(0);
        list.removeAllViews();
        for (Site site : domain.getSiteProfiles()) {
            list.addView(createRow(list, site.getName(), site));
            if (!requested) {
                getCasa().getCloudConnector().getSite(site.getSiteId(), new SceneSaveCallback(this, site));
            }
        }
        list.addView(createRow(list, getCasa().getString(R.string.site_addTitle), null));
        if (!requested) {
            requested = true;
            getCasa().getCloudConnector().getUser(user, new CloudResultListener(this));
        }
    }

    private View createRow(ViewGroup list, String label, Site site) {
        View row = getCasa().getLayoutInflater().inflate(R.layout.item, list, false);
        ((ImageView) row.findViewById(R.id.lamp_icon)).setImageResource(site != null ? R.drawable.icon_sites : R.drawable.icon_add);
        ((TextView) row.findViewById(R.id.lamp_label)).setText(label);
        row.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
        row.setTag(site);
        row.setOnClickListener(this);
        return row;
    }

    /**
     * Shown when a site's data could not be loaded from the cloud.
     */
    void showSiteLoadError() {
        UiUtils.showAlert(getCasa(), "SiteLoadError", R.string.msg_warning, R.string.site_loadFailed, R.string.btn_ok, null, -1, null);
    }

    @Override
    public boolean updateNavigation(boolean forward) {
        if (!super.updateNavigation(forward)) {
            return false;
        }
        PageActionBar bar = getActionBarHelper();
        if (bar != null) {
            bar.setTitleText(getCasa().getString(R.string.sites_title));
            bar.clearAll(false);
            bar.setLeft(getCasa().getString(R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the literal passed to setLeft.
        if (v.getTag() == "back") {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
        } else if (v.getTag() instanceof Site) {
            getCasa().getUi().openSite((Site) v.getTag());
        } else {
            ((SitePage) getCasa().getUi().showPage("SitePage", SitePage.class, true, true, getParentPopup(), null, null)).setUserAndSite(getCasa().getDomain().getUser(), null);
        }
    }

    @Override
    public String toString() {
        return "SiteListPage: ";
    }
}
