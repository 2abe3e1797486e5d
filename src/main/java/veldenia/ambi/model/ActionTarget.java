/*
 * Read-only view shared by selectable targets: a label, an image, a numeric type and a name.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;

public interface ActionTarget {
    String getLabel();

    Bitmap getImage();

    int getType();

    String name();
}
