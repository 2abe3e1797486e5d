/*
 * When a graph edit finishes, it logs the result. If the result is a different object, it stores
 * it on the circadian edit page and its editor, then always refreshes the page.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Graph;
import veldenia.ambi.util.CasaLog;

class GraphEditListener implements GraphEditCallback {

    final CircadianEditPage owner;

    GraphEditListener(CircadianEditPage _owner) { owner = _owner; }

    @Override
    public void onGraphEditDone(Graph result) {

        CasaLog.info("done graphediting " + result);

        if (result != owner.graph) {
            owner.graph = result;
            owner.graphEditor.setGraph(result);
        }

        owner.refreshView();
    }
}
