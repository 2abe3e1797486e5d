/*
 * Feeds scene cells to the host's grid. The scene list is loaded from the host on the first count
 * after creation or invalidation. Each bound holder is tracked in the host's gridItems under that
 * list's lock. Invalidation saves the scroll position and pixel offset, hides the grid, and posts
 * a restore 10 ms later, then drops the cached list and holders.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import veldenia.ambi.model.Scene2;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

class SceneGridAdapter extends BaseAdapter
{
    final SceneGridPage host;
    private List<Scene2> scenes;

    SceneGridAdapter(SceneGridPage host)
    {
        this.host = host;
    }

    @Override
    public int getCount()
    {
        // Scenes are fetched lazily and set back to null by notifyDataSetInvalidated, so the first
        // count afterwards reloads them. getView reads the list without this check.
        if (this.scenes == null)
        {
            this.scenes = this.host.updateWindowBackground();
        }

        return this.scenes.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SceneView holder = null;

        final Scene2 scene = this.scenes.get(position);

        holder = SceneView.from(convertView);

        // When the recycled view has no reusable holder, a fresh scene layout is inflated and
        // paired with a new holder.
        if (holder == null)
        {
            convertView = this.host.getCasa().getLayoutInflater().inflate(R.layout.scene, null);
            holder = new SceneView(this.host.getCasa());
        }

        // Stale entries are pruned before binding, so the holder re-added below replaces any other
        // entry showing this scene.
        this.removeStaleHolders(scene, convertView, holder);

        holder.bind(scene, (ViewGroup) convertView, this.host, this.host.editMode);

        UiUtils.layoutGridCell(this.host.gridView, this.getCount(), position, convertView);

        synchronized (this.host.gridItems)
        {
            if (!this.host.gridItems.contains(holder))
            {
                this.host.gridItems.add(holder);
            }
        }

        // Highlighting is redone while a highlight position is set, except when binding position
        // 0.
        if (this.host.highlightPosition != -1 && position != 0)
        {
            UiUtils.highlightGridItem(this.host.getCasa(), this.host.gridView, this.host.highlightPosition);
        }

        return convertView;
    }

    /**
     * Keeps only holders whose view still carries them as tag, that are neither this holder nor
     * bound to convertView, and that show a different scene. All others are removed, including a
     * duplicate for the same scene.
     */
    private void removeStaleHolders(Scene2 scene, View convertView, SceneView holder)
    {
        // see if there's another view previously bound to this scene
        ArrayList<SceneView> toRemove = new ArrayList<SceneView>();
        synchronized (this.host.gridItems)
        {
            for (SceneView other : this.host.gridItems)
            {
                View itemView = other.getItemView();
                if (itemView != null && itemView.getTag() == other)
                {
                    if (other != holder && convertView != itemView)
                    {
                        Scene2 otherScene = other.getScene();
                        if (otherScene != scene)
                        {
                            continue;
                        }
                    }
                }
                toRemove.add(other);
            }

            this.host.gridItems.removeAll(toRemove);
        }
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        super.notifyDataSetInvalidated();

        int gridScroll = -1;
        int gridIndent = 0;

        if (this.scenes != null)
        {
            GridView target = this.host.gridView;

            if (target != null)
            {
                // A pending touchIndex takes priority over the first visible position.
                if (this.host.touchIndex != -1)
                {
                    gridScroll = this.host.touchIndex;
                }
                else
                {
                    gridScroll = target.getFirstVisiblePosition();
                }

                // only used once
                this.host.touchIndex = -1;

                // Position 0 is moved to 1, so a grid at its top restores to the second cell.
                if (gridScroll == 0)
                {
                    gridScroll = 1;
                }

                target.setSelection(gridScroll);

                Scene2 targetScene = null;
                if (gridScroll >= 0 && this.scenes.size() > gridScroll)
                {
                    targetScene = this.scenes.get(gridScroll);
                }

                // The offset stays 0 when no live holder shows the target scene, including when
                // gridScroll is past the end of the list.
                SceneView targetHolder = findHolder(targetScene);

                if (targetHolder != null)
                {
                    gridIndent = UiUtils.getOffsetInGrid(targetHolder.getItemView(), target);
                }

                ArrayList<View> usable = new ArrayList<>();
                // The grid's children are reclaimed while it is hidden. The restore runs 10 ms
                // later with the captured position and offset.
                target.setVisibility(View.INVISIBLE);
                target.reclaimViews(usable);

                int finalPosition = gridScroll;
                int finalIndent = gridIndent;
                this.host.getCasa().getDomain().getHandler().postDelayed(new ScrollToPositionRunnable3(this, finalPosition, finalIndent, target), 10L);
            }
        }

        // Caches are dropped even when no grid exists, so the next count reloads scenes and every
        // old holder is forgotten.
        this.host.sceneCache = null;
        this.scenes = null;

        synchronized (this.host.gridItems)
        {
            this.host.gridItems.clear();
        }
    }

    /**
     * Returns the first tracked holder showing this scene whose view has not been re-tagged to
     * another holder, or null.
     */
    private SceneView findHolder(Scene2 scene)
    {
        for (SceneView sv : this.host.snapshotGridItems())
        {
            View itemView = sv.getItemView();

            if (itemView != null && sv.getScene() == scene)
            {
                if (itemView.getTag() == sv)
                {
                    return sv;
                }
            }
        }

        return null;
    }
}
