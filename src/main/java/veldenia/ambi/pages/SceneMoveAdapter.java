/*
 * Connects DragReorderHandler to a scene selection page. It supplies the page's activity, the
 * scene list container, the drag handle id and the page's displayedScenes as the items. setItems
 * does not store the list it receives; it only shows an enabled Done button whose clicks go to the
 * page.
 */
package veldenia.ambi.pages;

import android.view.View;
import android.widget.LinearLayout;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.List;

class SceneMoveAdapter extends DragReorderHandler
{
    final SceneSelectPage page;

    SceneMoveAdapter(SceneSelectPage page)
    {
        this.page = page;
    }

    @Override public Casa getActivity() { return this.page.getCasa(); }
    @Override public void setItems(List<? extends ActionTarget> items)
    {
        PageActionBar actionBar = page.getActionBarHelper();
        if (actionBar != null) actionBar.setRight(
                UiUtils.getString(getActivity(), R.string.btn_done_android), "done", null, page, true);
    }
    @Override public int getDragHandleId()
    {
        return R.id.scene_list_item_move;
    }
    @Override public LinearLayout getContainerLayout()
    {
        View view = page.getView();
        // page.getView() is used without a null check, so the page's view must exist whenever the
        // container is requested.
        return(LinearLayout)view.findViewById(R.id.scene_selector);
    }
    /**
     * Returns the page's own displayedScenes list.
     */
    @Override public List<? extends ActionTarget> getItems() { return page.displayedScenes; }
}
