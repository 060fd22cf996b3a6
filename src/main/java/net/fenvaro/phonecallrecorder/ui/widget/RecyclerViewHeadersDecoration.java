/*
 * Draws a sticky date header over the top of a list fed by RecordedListAdapter. The header holder
 * is created once from the adapter and kept between draws, along with the offset. On each draw the
 * header is filled with the day and date of the first visible row's entry. It is then drawn at the
 * top, shifted up when the next section's header row pushes into it.
 */
package net.fenvaro.phonecallrecorder.ui.widget;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import net.fenvaro.phonecallrecorder.data.RecordedEntry;
import net.fenvaro.phonecallrecorder.ui.RecordedListAdapter;

public class RecyclerViewHeadersDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = "RecyclerViewHeadersDecoration";
    private View mHeader;
    private int offset;

    private RecyclerView.ViewHolder mHeaderHolder;

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // The header view is created once, when items first exist. It is measured and laid out
        // at the list's width each time its texts are set.
        if (state.getItemCount() > 0 && mHeaderHolder == null) {
            // view type 1 is the adapter's header type
            mHeaderHolder = parent.getAdapter()
                    .onCreateViewHolder(parent, 1);
            mHeader = mHeaderHolder.itemView;
            if (mHeader.getLayoutParams() == null) {
                mHeader.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

            }
        }

        // The offset is recomputed only when there are at least two items; otherwise the last
        // value is kept.
        if (state.getItemCount() > 1) {
            View secondVisibleView = parent.getChildAt(1);
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(secondVisibleView);
            if (holder instanceof RecordedListAdapter.HeaderViewHolder
                    && secondVisibleView.getTop() <= secondVisibleView.getHeight()) {
                // Example: a header row 48 px tall whose top is at 30 px gives an offset of 18.
                // The sticky header is then drawn from -18 to 30, meeting the incoming header's
                // top edge.
                offset = secondVisibleView.getHeight() - secondVisibleView.getTop();
            } else {
                offset = 0;
            }

        }

        if (mHeader != null) {
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = parent.getAdapter();
            final View firstVisibleView = parent.getChildAt(0);
            // The adapter must be a RecordedListAdapter, and the holder made for view type 1 must
            // be a HeaderViewHolder, or these casts fail.
            final RecordedEntry entry = ((RecordedListAdapter) adapter).getDataItem(parent
                    .getChildAdapterPosition(firstVisibleView));
            if (entry != null) {
                ((RecordedListAdapter.HeaderViewHolder) mHeaderHolder).mDay
                        .setText(entry.getDayString());
                ((RecordedListAdapter.HeaderViewHolder) mHeaderHolder).mDate.setText(entry
                        .getDateString());
                final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                        parent.getWidth(), View.MeasureSpec.EXACTLY);
                final int heightSpec = View.MeasureSpec.makeMeasureSpec(
                        parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
                // With MATCH_PARENT, the width becomes exactly the list width minus its left and
                // right padding. With WRAP_CONTENT under an unspecified parent, the height stays
                // unconstrained, so the header takes its natural height.
                final int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                        parent.getPaddingLeft() + parent.getPaddingRight(),
                        mHeader.getLayoutParams().width);
                final int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                        parent.getPaddingTop() + parent.getPaddingBottom(),
                        mHeader.getLayoutParams().height);
                mHeader.measure(childWidth, childHeight);
                mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
                // Saving and restoring keeps the translation from shifting any later drawing on
                // the canvas.
                c.save();
                c.translate(0, -offset);
                mHeader.draw(c);
                c.restore();
            }
        }
    }
}
