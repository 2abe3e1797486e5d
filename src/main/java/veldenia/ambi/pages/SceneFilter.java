/*
 * Decides for each cell whether it is accepted, using a single boolean test.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Cell;

public interface SceneFilter {

    public boolean accept(Cell cell);
}
