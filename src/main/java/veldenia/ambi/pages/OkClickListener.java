package veldenia.ambi.pages;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
    final SceneView view;

    OkClickListener(SceneView view) {
        this.view = view;
    }

    /**
     * Nothing happens when the scene view has no delete button set.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (view.getDeleteButton != null) {
            view.getDeleteButton.onConfirmed();
        }
    }
}
