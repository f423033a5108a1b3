/*
 * Shows a horizontal bar whose width tracks progress as a share of the background image's width.
 * The layout is inflated into this LinearLayout, supplying a background image and a bar image. The
 * bar stays hidden until setProgress gets a nonzero value. Each setProgress call recomputes the
 * bar width from the stored progress and max.
 */
package com.qihoo360.mobilesafe.ui.common.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.magic.xposek.R;

public class CommonProgressBar1 extends LinearLayout
{

	private final Context context;

	private int max = 100;
	private int progress = 0;

	private ImageView bgView = null;
	private ImageView barView = null;

	public CommonProgressBar1(Context context)
	{
		super(context);
		this.context = context;
		initView();
	}

	public CommonProgressBar1(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initView();
	}

	private final void initView()
	{
		inflate(this.context, R.layout.common_progress_bar1, this);
		barView = (ImageView) findViewById(R.id.common_progress_bar);
		bgView = (ImageView) findViewById(R.id.common_progress_bar_bg);
		// GONE keeps the bar from taking any space before the first setProgress call.
		barView.setVisibility(View.GONE);
	}

	public void setBarBgColor(int color)
	{
		bgView.setBackgroundColor(color);
	}

	public void setBarColor(int color)
	{
		barView.setBackgroundColor(color);
	}

	public void setMax(int max)
	{
		this.max = max;
	}

	public void setProgress(int progress)
	{
		// A value above max is dropped, so the stored progress and bar width stay as they were;
		// negative values are not filtered here.
		if (progress > max)
		{
			return;
		}
		if (progress == 0)
		{
			this.progress = 0;
			barView.setVisibility(View.INVISIBLE);
		}
		else
		{
			barView.setVisibility(View.VISIBLE);
			this.progress = progress;
		}

		ViewGroup.LayoutParams params = barView.getLayoutParams();
		if (params != null)
		{
			// Example: background 200 px wide, max 100, progress 25 gives 200*25/100 = 50 px. The
			// background width is read at call time, so before layout it is 0 and the bar gets
			// width 0.
			params.width = getCountLength();
			barView.setLayoutParams(params);
		}
	}

	private int getCountLength()
	{
		// A max of zero returns the full background width instead of dividing by zero.
		if (max == 0)
			return bgView.getWidth();
		return bgView.getWidth() * progress / max;
	}

	public int getProgress()
	{
		return this.progress;
	}

}
