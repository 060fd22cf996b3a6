/*
 * A RecyclerView that can add a divider decoration from the layout's android:divider attribute and
 * can pass search text to a Filterable adapter. Filtering stays off until
 * setTextFilterEnabled(true) is called.
 */
package net.fenvaro.phonecallrecorder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.Filterable;

import app.tools.phone.automatic.callrecorder.R;

public class ExRecyclerView extends RecyclerView {
    private boolean mTextFilterEnabled;
    private Drawable mDivider;

    public ExRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        // This constructor and the one-argument one read no attributes, so views built with them
        // get no divider.
        super(context, attrs, defStyle);
    }

    public ExRecyclerView(Context context) {
        super(context);
    }

    public ExRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExRecyclerView);
        // When it is absent, no divider decoration is added.
        mDivider = a.getDrawable(R.styleable.ExRecyclerView_android_divider);
        a.recycle();
        if (mDivider != null) {
            addItemDecoration(new RecyclerViewItemDivider(mDivider));
        }
    }

    public void setTextFilterEnabled(boolean textFilterEnabled) {
        mTextFilterEnabled = textFilterEnabled;
    }

    public boolean isTextFilterEnabled() {
        return mTextFilterEnabled;
    }

    /**
     * Ignored unless filtering is enabled, the text is non-null and the adapter is Filterable. The
     * filter then runs asynchronously, so the list changes only when its results are published.
     */
    public void setFilterText(String filterText) {
        if (mTextFilterEnabled && filterText != null) {
            Adapter<?> adapter = getAdapter();
            if (adapter instanceof Filterable) {
                ((Filterable) adapter).getFilter().filter(filterText);
            }
        }
    }
}
