/*
 * Callback that receives the graph produced when a graph edit finishes.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Graph;

interface GraphEditCallback {
    void onGraphEditDone(Graph result);
}
