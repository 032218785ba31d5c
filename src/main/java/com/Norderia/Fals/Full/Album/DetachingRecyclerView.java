package com.Norderia.Fals.Full.Album;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * After it is detached, a reattached instance shows nothing until an adapter is set again.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Drops the adapter once the view leaves the window so its views are released.
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}
