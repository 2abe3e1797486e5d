/*
 * Reorders a list of ActionTarget items by drag and drop. startDrag begins a drag carrying the
 * row's tag, and onDrag auto-scrolls the enclosing ScrollView near its edges. On drop, the dragged
 * item moves to the target's place in the getItems list, the views follow when isMoveAllowed says
 * so, and the list goes back through setItems. Items and views are matched by identity rather than
 * equals.
 */
package veldenia.ambi.pages;

import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.SceneRef;
import veldenia.ambi.model.SceneType;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.List;

abstract class DragReorderHandler implements View.OnDragListener {
    /**
     * indexOf by identity: when equals finds an equal but different object, it scans for the exact
     * instance; if that is not found, it returns the equals index.
     */
    private int indexOfIdentity(List list, Object obj) {
        int index = list.indexOf(obj);
        if ((index != -1) && (list.get(index) != obj)) {
            int position = 0;
            for (Object o : list) {
                if (o == obj) {
                    return position;
                }
                position++;
            }
        }
        return index;
    }

    /**
     * Depth-first search for a descendant whose tag is the very object; each child is checked
     * before its own children.
     */
    private View findViewByTag(ViewGroup layout, Object obj) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getTag() == obj) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View view = findViewByTag((ViewGroup) child, obj);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * findViewWithTag matches with equals, so a hit whose tag is only equal is replaced by the
     * identity search.
     */
    private View findChildByTag(LinearLayout parent, Object obj) {
        View view = parent.findViewWithTag(obj);
        if (view != null && view.getTag() != obj) {
            view = findViewByTag((ViewGroup) parent, obj);
        }
        return view;
    }

    /**
     * Removes the source and reinserts it at the target's old index. Example: A,B,C,D with A
     * dropped on C gives B,C,A,D, landing after the target; D dropped on B gives A,D,B,C, landing
     * before it.
     */
    private void moveItem(ActionTarget from, ActionTarget to) {
        List<? extends ActionTarget> items = getItems();
        int fromIndex = indexOfIdentity(items, from);
        int toIndex = indexOfIdentity(items, to);
        boolean replaceCondition = false;
        // A conditional scene takes the target's owner. Dropped on that owner's default condition,
        // unless at index 0, it is inserted one slot earlier. The owner change happens even if the
        // index check below returns.
        if (from instanceof SceneRef) {
            SceneRef source = (SceneRef) from;
            SceneRef target = (SceneRef) to;
            if (source.getSceneType() == SceneType.SceneTypeConditional) {
                source.setOwner(target.getOwner());
                if (target.getOwner().getDefaultCondition() == to && toIndex > 0) {
                    replaceCondition = true;
                }
            }
        }

        CasaLog.info("moving from " + fromIndex + " to " + toIndex + " from=" + from + " to=" + to);
        if ((fromIndex == -1) || (toIndex == -1)) {
            return;
        }

        items.remove(fromIndex);
        ((List) items).add(replaceCondition ? (toIndex - 1) : toIndex, from);

        // Views move only when the subclass allows it; the list is stored either way.
        if (isMoveAllowed()) {
            moveView(from, to);
        }

        setItems(items);
    }

    /**
     * Subclass hook; by default list moves are mirrored in the views.
     */
    protected boolean isMoveAllowed() {
        return true;
    }

    private ViewGroup getPreviousSibling(View child) {
        ViewGroup parent = (ViewGroup) child.getParent();
        return (ViewGroup) parent.getChildAt(parent.indexOfChild(child) - 1);
    }

    /**
     * Normally the dragged view takes the target view's index in the target's parent. For a
     * conditional scene dropped on its owner's default condition, it goes to the end of the
     * container just before the default's view, one less when already there, because its own
     * removal shortens that container.
     */
    private void moveView(ActionTarget from, ActionTarget to) {
        LinearLayout linearLayout = getContainerLayout();
        if (linearLayout == null) {
            return;
        }
        boolean fromConditional =
                (from instanceof SceneRef)
                        && ((SceneRef) from).getSceneType() == SceneType.SceneTypeConditional;
        View fromView = findChildByTag(linearLayout, from);
        View toView = findChildByTag(linearLayout, to);
        boolean toDefaultCondition =
                fromConditional && ((SceneRef) to).getOwner().getDefaultCondition() == to;
        ViewGroup fromContainer = (ViewGroup) fromView.getParent();
        ViewGroup toContainer;
        if (toDefaultCondition) {
            toContainer = getPreviousSibling(toView);
        } else {
            toContainer = (ViewGroup) toView.getParent();
        }

        int indexOfChild;
        if (toDefaultCondition) {
            indexOfChild =
                    (toContainer.getChildCount()
                            - ((fromContainer != toContainer) ? 0 : 1));
        } else {
            indexOfChild = toContainer.indexOfChild(toView);
        }
        fromContainer.removeView(fromView);
        toContainer.addView(fromView, indexOfChild);
    }

    protected abstract Casa getActivity();

    protected abstract int getDragHandleId();

    protected abstract LinearLayout getContainerLayout();

    protected abstract List<? extends ActionTarget> getItems();

    protected abstract void setItems(List<? extends ActionTarget> list);

    /**
     * The handle's x inside the row goes to the shadow builder, and the row's tag travels with the
     * drag. A refused drag is only logged.
     */
    public void startDrag(View view) {
        int i = (int) view.findViewById(getDragHandleId()).getX();
        OffsetShadowBuilder offsetShadowBuilder = new OffsetShadowBuilder(this, view, i);
        if (!UiUtils.startDrag(getActivity(), view, null, offsetShadowBuilder, view.getTag(), 0)) {
            CasaLog.info(this + " started drag failed " + view.getTag());
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        Object obj =
                UiUtils.getLocalState(getActivity(), event);
        switch (event.getAction()) {
            // Accepting DRAG_STARTED is what makes this view receive later location and drop
            // events.
            case DragEvent.ACTION_DRAG_STARTED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Walks up to the nearest ScrollView ancestor, if there is one.
                ViewParent parent = v.getParent();
                View view;
                while (true) {
                    view = (View) parent;
                    if (view == null || view instanceof ScrollView) {
                        break;
                    }
                    parent = view.getParent();
                }

                if (view != null) {
                    ScrollView scrollView = (ScrollView) view;
                    Rect targetRect = new Rect();
                    v.getGlobalVisibleRect(targetRect);
                    Rect scrollViewRect = new Rect();
                    view.getGlobalVisibleRect(scrollViewRect);
                    // Within 50 dp of the visible top or bottom edge, the ScrollView scrolls by an
                    // eighth of that per event, e.g. 75/8 = 9 px at density 1.5.
                    int dragY = targetRect.top + (int) event.getY();
                    int scrollDelta = Math.round(50f * UiUtils.getResources((androidx.appcompat.app.AppCompatActivity) this.getActivity()).getDisplayMetrics().density);
                    if (Math.abs(dragY - scrollViewRect.top) < scrollDelta) {
                        scrollView.smoothScrollTo(0, scrollView.getScrollY() - scrollDelta / 8);
                    } else if (Math.abs(dragY - scrollViewRect.bottom) < scrollDelta) {
                        scrollView.smoothScrollTo(0, scrollView.getScrollY() + scrollDelta / 8);
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                if ((v.getTag() instanceof ActionTarget) && (obj instanceof ActionTarget)) {
                    ActionTarget target = (ActionTarget) v.getTag();
                    ActionTarget source = (ActionTarget) obj;
                    // Dropping an item on itself does nothing.
                    if (source != target) {
                        moveItem(source, target);
                    }
                }
                break;
        }
        // Every action except DRAG_STARTED returns false.
        return false;
    }
}
