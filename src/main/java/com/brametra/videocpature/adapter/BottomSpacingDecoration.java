/*
 * Adds space below each RecyclerView row: the adapter's last row gets a fixed 170 pixels and every
 * other row gets the spacing passed in.
 */
package com.brametra.videocpature.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BottomSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public BottomSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The row is found by its adapter position at layout time, so whichever row is currently
        // last gets the larger gap.
        if(parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1){
            outRect.bottom = 170;
        }else {
            outRect.bottom = spacing;
        }
    }
}
