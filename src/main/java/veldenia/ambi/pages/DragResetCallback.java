/*
 * On a successful result, puts the SceneGridPage back into edit mode with no drag in progress and
 * redraws its grid; a failed result changes nothing.
 */
package veldenia.ambi.pages;

import android.view.DragEvent;

import veldenia.ambi.gateway.bluetooth.ResultListener;

class DragResetCallback implements ResultListener
    {
        final SceneGridPage owner;

        DragResetCallback(SceneGridPage owner)
        {
            this.owner = owner;
        }

        public void onResult(boolean success)
        {
            if (success)
            {
                owner.editMode = true;
                // All three indices at -1 mean no touch, drag or drop target, and onDragMoved then
                // runs with no event.
                owner.dropIndex = owner.touchIndex = owner.dragStartIndex = -1;
                owner.onDragMoved((DragEvent) null);
                if (owner.gridView != null)
                {
                    int count = owner.gridView.getChildCount();
                    // Every child that wraps a SceneView is shown again.
                    for (int i = 0; i < count; ++i)
                    {
                        SceneView view = SceneView.from(owner.gridView.getChildAt(i));
                        if (view != null)
                            view.show();
                    }
                }
                owner.updateActionBar();
            }
        }
    }
