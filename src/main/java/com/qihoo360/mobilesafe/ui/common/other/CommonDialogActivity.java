/*
 * Runs as a dialog-like activity with a title bar, a text or custom content area, three bottom
 * buttons and a right title button. Each button starts with the same listener, which closes the
 * activity. Callers can retitle the dialog, relabel or rewire a button by its resource id, and add
 * or inflate views into the content area. These calls rely on the views that onCreate looks up, so
 * they only work after it has run. Closing skips the exit animation.
 */
package com.qihoo360.mobilesafe.ui.common.other;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;
import com.qihoo360.mobilesafe.ui.common.layout.CommonButtonBar;

public class CommonDialogActivity extends Activity
{
	public TextView titleView;
	public ImageView titleLeftImage;
	public TextView contentView;
	public View titleBar;
	public LinearLayout contentLayout;
	public Button middleButton, leftButton, rightButton;
	public CommonButtonBar buttonBar;
	public LayoutInflater inflater;
	private ImageButton rightTitleButton;
	/**
	 * While true, touches get the default Activity handling; when false, a down touch outside the
	 * window is consumed in onTouchEvent.
	 */
	private boolean defaultTouch = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_dialog);
		inflater = getLayoutInflater();
		titleView = (TextView) findViewById(R.id.common_txt_title);
		titleBar = findViewById(R.id.common_ll_title_bar);
		contentView = (TextView) findViewById(R.id.common_txt_content);
		titleLeftImage = (ImageView) findViewById(R.id.common_img_title_left);
		contentLayout = (LinearLayout) findViewById(com.qihoo360.newssdk.R.id.common_ll_content);
		middleButton = (Button) findViewById(R.id.common_btn_middle);
		leftButton = (Button) findViewById(R.id.common_btn_left);
		rightButton = (Button) findViewById(R.id.common_btn_right);
		buttonBar = (CommonButtonBar) findViewById(com.qihoo360.newssdk.R.id.common_btn_bar);
		rightTitleButton = (ImageButton) findViewById(com.qihoo360.newssdk.R.id.common_img_title_right);
		// One shared listener, so every button dismisses the dialog until setButtonClickListener
		// replaces it.
		OnClickListener listener = new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CommonDialogActivity.this.finish();
			}
		};
		middleButton.setOnClickListener(listener);
		leftButton.setOnClickListener(listener);
		rightButton.setOnClickListener(listener);
		rightTitleButton.setOnClickListener(listener);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		if (defaultTouch)
		{
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (isTouchOutside(this, event))
			{
				// Returning true skips the superclass handling, which would otherwise close a
				// window set to finish on an outside touch.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	private boolean isTouchOutside(Activity activity, MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
		View decorView = activity.getWindow().getDecorView();

		// Coordinates are relative to the window, and slop widens its bounds. Example: with slop
		// 16 and width 300, x = -20 or 320 counts as outside, but x = -10 does not.
		return ((x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop)));
	}

	public void setTitle(CharSequence title)
	{
		titleView.setText(title);
	}

	public void setTitle(int titleId)
	{
		titleView.setText(titleId);
	}

	/**
	 * Only the three bottom-button ids are matched; any other id is ignored without error.
	 */
	public void setButtonText(int id, int textId)
	{
		if (id == R.id.common_btn_middle)
		{
			middleButton.setText(textId);
		}
		else if (id == R.id.common_btn_left)
		{
			leftButton.setText(textId);
		}
		else if (id == R.id.common_btn_right)
		{
			rightButton.setText(textId);
		}
	}

	/**
	 * Setting a listener replaces the default close behaviour for that button, so the new listener
	 * must call finish itself if the dialog should close.
	 */
	public void setButtonClickListener(int id, OnClickListener l)
	{
		if (id == R.id.common_btn_middle)
		{
			middleButton.setOnClickListener(l);
		}
		else if (id == R.id.common_btn_left)
		{
			leftButton.setOnClickListener(l);
		}
		else if (id == R.id.common_btn_right)
		{
			rightButton.setOnClickListener(l);
		}
	}

	public void addView(View view)
	{
		// Appends to whatever the content area already holds, unlike setContentLayout, which
		// clears it first.
		contentLayout.addView(view);
	}

	public void setContentLayout(int layoutId)
	{
		inflateContent(contentLayout, layoutId);
	}

	private void inflateContent(ViewGroup layout, int resId)
	{
		// Existing children are cleared first, so repeated calls replace the content instead of
		// stacking it.
		layout.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(resId, layout);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Passing 0 for both animations turns off the exit transition; this must come right after
		// super.finish() to take effect.
		overridePendingTransition(0, 0);
	}

}
