/*
 * Forwards a click on whatever view it is attached to into the unit grid page's
 * resume-automation-with-hint flow.
 */
package veldenia.ambi.pages;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final UnitGridPage page;

    ActionClickListener(UnitGridPage unitGridPage) {
        page = unitGridPage;
    }

    public void onClick(View view) {
        page.resumeAutomationWithHint();
    }
}
