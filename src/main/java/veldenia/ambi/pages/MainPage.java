package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.Site;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * The page UI opens for a network or a site: a bottom navigation over four tabs, the unit grid,
 * the scene grid, the gallery and the more page. The tab pages live in the manager their
 * getManager names (the activity's on phones, this page's child manager on tablets) and are shown
 * in R.id.main, where the unit grid also opens its group pages.
 */
public class MainPage extends PopupFragment {

    private static final String[] TAGS = { "UnitGridPage", "SceneGridPage", "GalleryPage", "MorePage" };

    private Network2 network;
    private Site site;
    private BottomNavigationView navigationView;
    private UnitGridPage unitGridPage;
    private SceneGridPage sceneGridPage;
    private GalleryPage galleryPage;
    private MorePage morePage;

    /**
     * Index of the shown tab, in menu order.
     */
    int selectedIndex;

    @Override
    View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + " createChildView");
        View view = inflater.inflate(R.layout.main_page, container, false);
        navigationView = view.findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(new PageHolder(this));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        initTabs(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        navigationView = null;
    }

    private PopupFragment getTab(int index) {
        switch (index) {
            case 1:
                return sceneGridPage;
            case 2:
                return galleryPage;
            case 3:
                return morePage;
            default:
                return unitGridPage;
        }
    }

    /**
     * Hands the network or site to every tab page, creating the pages on the first call. With
     * show set, the selected tab is shown as well.
     */
    void initTabs(boolean show) {
        if (unitGridPage == null) {
            unitGridPage = (UnitGridPage) PopupFragment.create(getCasa(), UnitGridPage.class.getName(), this, null, null);
            sceneGridPage = (SceneGridPage) PopupFragment.create(getCasa(), SceneGridPage.class.getName(), this, null, null);
            galleryPage = (GalleryPage) PopupFragment.create(getCasa(), GalleryPage.class.getName(), this, null, null);
            morePage = (MorePage) PopupFragment.create(getCasa(), MorePage.class.getName(), this, null, null);
        }
        unitGridPage.setNetworkSite(network, site, null);
        sceneGridPage.setModel(network, site);
        galleryPage.setNetwork(network);
        morePage.setTarget(network, site);
        if (show) {
            refreshNavigation();
        }
    }

    /**
     * Shows the tab at selectedIndex in R.id.main. The page shown there before is detached, so
     * it keeps its state.
     */
    void refreshNavigation() {
        if (getView() == null || unitGridPage == null) {
            return;
        }
        PopupFragment tab = getTab(selectedIndex);
        FragmentManager fm = tab.getManager();
        FragmentTransaction transaction = UiUtils.beginTransaction(fm);
        Fragment current = fm.findFragmentById(R.id.main);
        if (current != null && current != tab) {
            transaction.detach(current);
        }
        if (tab.isAdded() || tab.isDetached()) {
            // In the activity's manager (phones) a tab outlives this page's view: a view left in
            // an earlier R.id.main is built anew in this one.
            View view = tab.getView();
            if (view != null && view.getParent() != getView().findViewById(R.id.main)) {
                transaction.detach(tab);
            }
            transaction.attach(tab);
        } else {
            transaction.add(R.id.main, tab, TAGS[selectedIndex]);
        }
        transaction.commit();
    }

    /**
     * Pages opened below this page (on tablets: group grids, scene pages) go into R.id.main, as
     * the tabs do; before it is added, this page itself goes into the content view.
     */
    @Override
    int getContainerId() {
        return isAdded() ? R.id.main : super.getContainerId();
    }

    void reloadTabs() {
        initTabs(false);
    }

    void setSelection(Network2 network, Site site) {
        this.network = network;
        this.site = site;
        // The network or site this page shows is the selected one.
        if (network != null) {
            getCasa().getUi().selectNetwork(network, false);
        } else {
            getCasa().getUi().selectSite(site);
        }
        if (getView() != null) {
            initTabs(true);
        }
    }

    void setNetwork(Network2 network) {
        setSelection(network, null);
    }

    void setSite(Site site) {
        setSelection(null, site);
    }

    void setTabIndex(int index) {
        selectedIndex = index;
        if (navigationView != null) {
            new NavSelectRunnable(new PageHolder(this)).run();
        }
    }

    BottomNavigationView getNavigationView() {
        return navigationView;
    }

    UnitGridPage getUnitGridPage() {
        return unitGridPage;
    }

    /**
     * Called by UI when it drops this page: the page leaves its fragment manager, and so do the
     * pages shown in its R.id.main that live in that manager too (the tabs and group pages on
     * phones).
     */
    void updateWindowBackground() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && !fm.isDestroyed() && !fm.isStateSaved()) {
            FragmentTransaction transaction = UiUtils.beginTransaction(fm).remove(this);
            for (Fragment page : fm.getFragments()) {
                if (page.getId() == R.id.main) {
                    transaction.remove(page);
                }
            }
            transaction.commit();
        }
    }

    @Override
    public String toString() {
        return "MainPage: ";
    }
}
