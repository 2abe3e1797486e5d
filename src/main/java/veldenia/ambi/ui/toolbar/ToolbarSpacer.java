/*
 * Package-private empty class with no fields, methods or explicit constructor.
 */
package veldenia.ambi.ui.toolbar;

class ToolbarSpacer {

}
