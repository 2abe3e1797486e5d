/*
 * Receives the action targets once a list of them has loaded.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.ActionTarget;

interface ItemListCallback
{
    void onItemsLoaded(List<? extends ActionTarget> items);
}
