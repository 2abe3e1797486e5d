/*
 * Writes each value reported for one action parameter into the parent ControlListener's action,
 * boxed as an Integer, then has that page update its window background.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ActionParameter;

class ItemValueListener implements ValueListener {
    
    final ControlListener parentPage;
    final ActionParameter target;
    
    ItemValueListener(ControlListener parentPage, ActionParameter target) {
        this.parentPage = parentPage;
        this.target = target;
    }
    
    @Override
    public void onValueChanged(int value) {
        parentPage.action.setParameter(target, Integer.valueOf(value));
        parentPage.updateWindowBackground();
    }
}
