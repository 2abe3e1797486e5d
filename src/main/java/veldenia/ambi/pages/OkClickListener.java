package veldenia.ambi.pages;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
    final SceneView view;

    OkClickListener(SceneView view) {
        this.view = view;
    }

    /**
     * Removes the view's scene; nothing happens when the view holds none.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (view.scene != null) {
            view.scene.remove();
        }
    }
}
