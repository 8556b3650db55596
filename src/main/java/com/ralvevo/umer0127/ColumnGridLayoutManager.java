package com.ralvevo.umer0127;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, picks a span count whose column width stays close to screen width divided by
 * the base span count. Other screens keep the base count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;

	//class LayoutListener
	protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		public LayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		public final void onGlobalLayout()
		{
			// The listener removes itself, so it fires once per registration. Devices below API 16
			// only have the older remove method.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			
			((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}
	//end of class LayoutListener
	
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int baseSpanCount)
    {
		RecyclerView recyclerView = this.recyclerViewRef.get();

		//return if the recycle view has not been attached yet
		if(recyclerView == null)
			return baseSpanCount;
		//retry if the width of the recycle view has not been determined yet
		if(recyclerView.getWidth() == 0)
		{
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
			
			return baseSpanCount;
		}
 
		//get the recycle view's width and context
		int recyclerViewWidth = recyclerView.getWidth();
		Context recyclerViewContext = recyclerView.getContext();
		
		if(ScreenUtils.isLargeScreen(recyclerViewContext))
		{
			//target column width for the base span count
			int baseViewWidth = ScreenUtils.getScreenWidth(recyclerViewContext) / baseSpanCount;

			int bestSpanCount = baseSpanCount, minDiff = Integer.MAX_VALUE;
			int prevDiff = Integer.MAX_VALUE; //to quit early when the iteration diverges

			// Example: screen 1200 with base 3 gives a target of 400. For a view 1000 wide, 3
			// spans give 333 (diff 67) and 4 spans give 250 (diff 150, worse than the previous
			// one), so the loop stops and 3 is kept. Spans are only ever added, never fewer than
			// the base.
			final int numberOfGridLayoutChecks = 9;	//Make a base number of grid layout tries before adjusting it
			int spanCount = baseSpanCount;
			for(int i = 0; i < numberOfGridLayoutChecks; i++)
			{
				spanCount = baseSpanCount + i;
				int columnWidth = recyclerViewWidth/spanCount;
				int diff = Math.abs(columnWidth - baseViewWidth);

				//if this column did not improve over previous ones break the iteration
				if(diff < minDiff)
				{
					minDiff = diff;
					bestSpanCount = spanCount;
				}
				else if(diff > prevDiff)
					break;
				prevDiff = diff;
			}

			return bestSpanCount;
		}
		else
		{
			return baseSpanCount;
		}
    }
	
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        // A weak reference lets the view be collected after detach. Recomputing starts from the
        // last stored count, not from the constructor's count.
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // The chosen count is stored so the next attach or layout pass starts from it.
        this.spanCount = spanCount;
    }
}
