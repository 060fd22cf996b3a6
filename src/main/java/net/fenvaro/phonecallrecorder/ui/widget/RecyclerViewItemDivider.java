/*
 * Whether an item gets a divider depends on its holder's needDivider flag, which is read again on
 * every layout and draw. A rebound holder with a different flag therefore gains or loses its
 * divider. getItemOffsets leaves a gap of the drawable's height under each flagged item, and
 * onDraw paints the divider into that gap.
 */
package net.fenvaro.phonecallrecorder.ui.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable under each item whose ExViewHolder asks for one, and makes room for
 * it.
 */
public class RecyclerViewItemDivider extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public RecyclerViewItemDivider(Drawable divider) {
        mDivider = divider;
    }

    private boolean needDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        return holder instanceof ExViewHolder && ((ExViewHolder) holder).needDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set; a 2 px drawable gives a 2 px gap under a flagged item and
        // none under the others.
        outRect.set(0, 0, 0, needDivider(view, parent) ? mDivider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The divider spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (needDivider(child, parent)) {
                // Starts at the item's bottom edge, so it fills exactly the gap that
                // getItemOffsets reserved.
                int top = child.getBottom();
                mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
                mDivider.draw(c);
            }
        }
    }
}
