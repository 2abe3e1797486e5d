/*
 * Interface for objects that can be asked to refresh themselves through a single method.
 */
package veldenia.ambi.pages;

interface Refreshable
{
    void refresh();
}
