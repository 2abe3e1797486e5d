/*
 * Acts only on Result.ResultOk. It resets the parent grid page's network site with the callback's
 * target and removes that page from navigation, if there is a parent page, and then tells the
 * owner that the item's network changed.
 */
package veldenia.ambi.pages;

import veldenia.ambi.gateway.cloud.Result;

class ResultOkTask implements Runnable {

    final CloudActionCallback outer;
    final Result result;

    ResultOkTask(CloudActionCallback outer, Result result) {
        this.outer = outer;
        this.result = result;
    }

    @Override
    public void run() {
        if(this.result == Result.ResultOk) {
            UnitGridPage gridPage = this.outer.owner.getParentPage();
            if(gridPage != null) {
                gridPage.setNetworkSite(null, this.outer.target, null);
                gridPage.removeFromNavigation();
            }

            this.outer.owner.onNetworkChanged(this.outer.item);
        }

    }
}
