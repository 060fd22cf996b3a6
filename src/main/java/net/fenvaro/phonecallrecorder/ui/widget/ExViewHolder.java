/*
 * Holds a row view together with a flag, fixed at construction, saying whether that row needs a
 * divider.
 */
package net.fenvaro.phonecallrecorder.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ExViewHolder extends RecyclerView.ViewHolder{
    public final boolean needDivider;

    public ExViewHolder(View itemView, boolean needDivider) {
        super(itemView);
        this.needDivider = needDivider;
    }
}
