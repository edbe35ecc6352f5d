/*
 * Grid layout manager that picks its column count from the RecyclerView's actual width, so that
 * each column's width stays close to a reference width from DisplayUtils divided by the starting
 * count. The count is recalculated on attach; if the view has no width yet, a one-shot global
 * layout listener recalculates after the first layout.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * Stays at the constructor value. setSpanCount changes only the superclass count, so each
	 * recalculation starts from this base.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);

		// The starting count: the target width stays the reference width divided by it.
		this.spanCount = spanCount;
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Tries spans from spanCount to spanCount+8 and stops once the difference starts growing, so
	 * the result is never below spanCount. Example: reference width 1080 with spanCount 3 gives a
	 * target of 360. For a 1600 px view, span 3 → 533 (diff 173), span 4 → 400 (diff 40), span 5 →
	 * 320 (diff 40, not smaller, so 4 is kept), span 6 → 266 (diff 94, which is greater than 40,
	 * so the loop stops). The result is 4.
	 */
	protected final int calculateSpanCount(int spanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) return spanCount;

		if (recyclerView.getWidth() == 0)
		{
			// Not laid out yet; recalculate once the width is known.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanCountUpdater(recyclerView));
			return spanCount;
		}

		Context context = recyclerView.getContext();

		if (!DisplayUtils.hasReferenceWidth(context)) return spanCount;

			int recyclerViewWidth = recyclerView.getWidth();
		int theoreticalViewWidth = DisplayUtils.getReferenceWidth(context)/spanCount;
		int newSpanCount = spanCount;

		// Pick the span count whose item width is closest to the reference width.
		int minDiff = Integer.MAX_VALUE;
		int prevDiff = Integer.MAX_VALUE;
		for (int i = 0; i < 9; i++)
		{
			int newSpan = spanCount + i;
			int diff = Math.abs(recyclerViewWidth / newSpan - theoreticalViewWidth);
			if (diff < minDiff)
			{
				minDiff = diff;
				newSpanCount = newSpan;
			}
			else if (diff > prevDiff) break;
			prevDiff = diff;
		}
		return newSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		// Weak reference, so the manager does not keep a detached view alive.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// The listener removes itself before recalculating, so it runs once. Before Jelly Bean
			// only the older method name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)this.recyclerView.getLayoutManager())
					.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
