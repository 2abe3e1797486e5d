/*
 * Declares an empty package-private class with no fields or behaviour.
 */
package veldenia.ambi.core.view.toolbar;

class ToolbarPlaceholder {
	
}
