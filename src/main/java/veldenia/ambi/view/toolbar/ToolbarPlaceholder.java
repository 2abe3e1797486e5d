/*
 * Empty package-private class with no members or behavior.
 */
package veldenia.ambi.view.toolbar;

class ToolbarPlaceholder {
}
