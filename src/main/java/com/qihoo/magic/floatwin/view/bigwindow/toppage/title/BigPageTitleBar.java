/*
 * Title bar of the floating big-window page. After inflation it labels its left text with the app
 * name and listens for clicks on that text and on the setting view. Either click reports a
 * statistic and opens the main or the settings screen in a new task. It then asks the float icon
 * manager to close the page and show the icon again.
 */
package com.qihoo.magic.floatwin.view.bigwindow.toppage.title;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.FloatSettingActivity;
import com.qihoo.magic.MainActivity;
import com.qihoo.magic.floatwin.service.FloatIconManager;
import com.qihoo.magic.xposek.R;

import magic.StatEvent;

public class BigPageTitleBar extends RelativeLayout implements View.OnClickListener{
	private final Context context;
	public BigPageTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate() {
		// Child views exist only once inflation finishes, so the lookups and listeners are set
		// here rather than in the constructor.
		super.onFinishInflate();
		TextView textView = (TextView) findViewById(R.id.left_txt);
		textView.setText(context.getString(R.string.float_entry_app, context.getString(com.qihoo360.newssdk.R.string.app_name)));
		textView.setOnClickListener(this);
		findViewById(R.id.setting).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.setting:
			StatEvent.reportCountSecondary(StatEvent.F3_4);
			Intent intent = new Intent(context, FloatSettingActivity.class);
			// NEW_TASK is needed because the view's context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			FloatIconManager.sendDismissPageMsg(getContext());
			FloatIconManager.sendShowIconMsg(getContext());
			break;
		case R.id.left_txt:
			StatEvent.reportCountSecondary(StatEvent.F3_3);
			intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			FloatIconManager.sendDismissPageMsg(getContext());
			FloatIconManager.sendShowIconMsg(getContext());
			break;
		}
	}
}
