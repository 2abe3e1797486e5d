package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.util.CasaLog;

class HelpClickListener implements View.OnClickListener {

    final UI manager;
    final View help;
    final View container;

    HelpClickListener(UI manager, View help, View container) {
        this.manager = manager;
        this.help = help;
        this.container = container;
    }

    @Override
    public void onClick(View view) {
        CasaLog.info(this + " help clicked v=" + view + " for=" + view.getTag() + " help=" + help + " of=" + help.getTag() + " container=" + container + " count=" + manager.m_helpViews.size());
        // Checked in order. An open help overlay is closed and forgotten first, and a busy manager
        // blocks help. After that, only a tag that is a PopupFragment implementing Refreshable and
        // passing isVisible() gets refresh called. Every other case is only logged.
        if (manager.m_helpOverlay != null && manager.m_helpOverlay.isHelpShowing()) {
            CasaLog.info(this + " help shown");
            manager.m_helpOverlay.onClick(null);
            manager.m_helpOverlay = null;
        } else if (manager.isBusy()) {
            CasaLog.info(this + " control visible");
        } else if (view.getTag() instanceof PopupFragment) {
            PopupFragment fragment = (PopupFragment) view.getTag();
            if (fragment instanceof Refreshable && fragment.isVisible()) {
                ((Refreshable) fragment).refresh();
            } else
                CasaLog.info(this + " not visible");
        } else
            CasaLog.info(this + " not casa fragment");
    }
}
