package com.talvadex.android;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridView;

// Class for showing the entire computer list without scroll bar.
class ComputerListView extends GridView
{
	public ComputerListView(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Show the entire computer list without scroll bar.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		ViewGroup.LayoutParams params = getLayoutParams();
		// The measured height is written back so the enclosing layout gives the grid all its rows.
		params.height = getMeasuredHeight();
	}
}
