package veldenia.ambi.pages;

import android.content.DialogInterface;

class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    final UnitGridPage page;

    ConfirmClickListener2(UnitGridPage unitGridPage) {
        page = unitGridPage;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Any button marks the hint as shown; only the positive button also resumes automation.
        page.getCasa().getDomain().markResumeAutomationHintShown();
        if (DialogInterface.BUTTON_POSITIVE == i) {
            page.resumeAutomation();
        }
    }
}
