/*
 * Builds the colour swatch row and places the selection cursor for the colour page reached through
 * holder.host, on the UI thread. It takes two calls to do its work: the first only marks itself
 * posted and queues itself on the activity's UI thread. While holder.pending is false, the queued
 * run lays out one swatch per palette entry (wheel mode only), sets pending and clears posted.
 * Once pending is set, a run reads the colour model into host and moves the cursor. That branch
 * leaves posted set, so later calls run it at once without queueing again.
 */
package veldenia.ambi.pages;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import veldenia.ambi.model.ColorPaint;
import veldenia.regent.R;

import java.util.List;

class ColorDotsUpdater implements Runnable
{
    final PostLayoutScroll holder;
    private boolean posted;

    ColorDotsUpdater(PostLayoutScroll holder)
    {
        this.holder = holder;
    }

    @Override
    public void run()
    {
        // First run posts itself to the UI thread
        if (posted == false) {
            // posted is set before queueing, so the queued call takes the else branch instead of
            // queueing once more.
            posted = true;
            this.holder.host.getActivity().runOnUiThread(this);
        } else {
            if (this.holder.pending) {
                int currentModel;
                PointF xyPoint = null;
                // In XY mode the model's position drives the cursor and currentModel is fixed at
                // 0; otherwise the model count is copied to host.currentColor and xyPoint stays
                // null.
                if (this.holder.host.xyMode) {
                    xyPoint = this.holder.host.colorModel.getPosition();
                    this.holder.host.xyPoint.set(xyPoint);
                    currentModel = 0;
                } else {
                    currentModel = this.holder.host.colorModel.getCount();
                    this.holder.host.currentColor = currentModel;
                }

                this.holder.host.setFromColor(currentModel, xyPoint);

                PointF values = this.holder.host.pointForValues(this.holder.host.selectedValues);
                this.holder.host.moveCursor(values, currentModel, xyPoint, false, false);
            }
            else {
                // Swatches are only built in wheel mode; in XY mode this run just sets pending.
                if (this.holder.host.xyMode == false) {
                    int size = this.holder.host.wheelImage.getWidth();
                    int radius = this.holder.host.wheelImage.getHeight();
                    GradientDrawable mask = new GradientDrawable();
                    mask.setShape(GradientDrawable.RECTANGLE);
                    mask.setColor(Color.BLACK);
                    mask.setCornerRadius(0);
                    mask.setStroke(1, Color.BLACK, radius+size, size);
                    this.holder.host.wheelImage.setBackground(mask);
                    this.holder.host.wheelImage.setPadding(1,1,1,1);

                    List<ColorPaint> colorPaints = this.holder.host.getActivity().getDomain().getPalette();
                    // With a null or empty palette no dots are added, but pending is still set
                    // below.
                    if (colorPaints != null && colorPaints.size() > 0) {
                        // Each dot's width is rounded, and total carries the accumulated rounding
                        // error into the next dot, so the widths add up to size. Example: size 100
                        // with 3 colours gives colorWidth 33.33; the widths come out 33, then
                        // round(33.67)=34, then round(33.0)=33, so usedWidth is 100 and the last
                        // dot gains 0.
                        float colorWidth = (float) size / colorPaints.size();

                        // dotSize is the rounded even share given to createSwatch, while the
                        // added view is itemWidth square.
                        int dotSize = Math.round(colorWidth);
                        float total = 0;
                        LinearLayout root = (LinearLayout) this.holder.container.findViewById(R.id.color_dots);
                        ((RelativeLayout.LayoutParams) root.getLayoutParams()).setMargins(0, 0, 0, 0);

                        int usedWidth = 0;
                        int addedDots = 0;
                        for (ColorPaint colorPaint : colorPaints)
                        {
                            // Spread the rounding error over the dots
                            int itemWidth = Math.round(colorWidth - total);
                            total += itemWidth - colorWidth;
                            usedWidth += itemWidth;

                            addedDots++;
                            // Last dot takes the remaining width
                            if (addedDots == colorPaints.size())
                                itemWidth += size - usedWidth;

                            View itemView = this.holder.host.createSwatch(colorPaint, root, itemWidth, dotSize, addedDots);
                            root.addView(itemView, itemWidth, itemWidth);

                            itemView.setOnClickListener(this.holder.host);
                            itemView.setOnLongClickListener(this.holder.host);
                        }
                    }
                }

                // The next run now takes the cursor branch, and clearing posted makes the next
                // call queue itself on the UI thread again.
                this.holder.pending = true;
                this.posted = false;
            }
        }
    }
}
