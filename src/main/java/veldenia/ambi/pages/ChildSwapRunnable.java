/*
 * Swaps the order of the first two child views of the owner's container and then makes the
 * container visible. The first run only sets the posted flag and reposts itself through
 * runOnUiThread; only the second run touches the views.
 */
package veldenia.ambi.pages;

import android.view.View;

class ChildSwapRunnable implements Runnable {

    private boolean posted;
    final ContainerLayoutListener owner;

    ChildSwapRunnable(ContainerLayoutListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if(!posted){
            posted = true;
            owner.page.getCasa().runOnUiThread(this);
            return;
        }

        // Only a container with exactly two children is reordered; any other count just becomes
        // visible.
        if(owner.container.getChildCount() == 2) {
            View child1 = owner.container.getChildAt(0);
            int width1 = child1.getWidth();
            int height1 = child1.getHeight();

            View child2 = owner.container.getChildAt(1);
            int width2 = child2.getWidth();
            int height2 = child2.getHeight();

            // Each child is re-added with the pixel width and height it had before removal, in
            // reversed order.
            owner.container.removeAllViews();
            owner.container.addView(child2, width2, height2);
            owner.container.addView(child1, width1, height1);
        }

        owner.container.setVisibility(View.VISIBLE);
    }

}
