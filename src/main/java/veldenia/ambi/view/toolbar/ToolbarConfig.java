/*
 * Marker interface without members, implemented by ToolbarLayout.
 */
package veldenia.ambi.view.toolbar;

public interface ToolbarConfig {
}
