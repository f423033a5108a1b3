/*
 * Lets the user share a web page to a WeChat chat, the WeChat timeline, QQ or QZone, and asks
 * users who are not signed in to log in. A tap on a target calls startShare. For the two WeChat
 * targets it first checks that WeChat is installed, then it gets the content to share. Logged-in
 * users get content that ActivityApi fetches on a background task; logged-out users get content
 * built from local resources and fixed links. dispatchShare maps the method number to a WeChat
 * scene or a QQ bundle. Login is started with request code 1, and its result refreshes which views
 * are visible.
 */
package com.qihoo.magic.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.account.AccountHelper;
import com.qihoo.magic.account.ShowAccountsActivity;
import com.qihoo.magic.xposek.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.utils.Log;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import magic.ActivityApi;
import magic.ShareApiHolder;
import magic.StatisticsReporter;
import magic.TrackedActivity;
import magic.UiUtils;

public class ShareActivity extends TrackedActivity implements View.OnClickListener {

	private final static String TAG = ShareActivity.class.getSimpleName();

	private View loginButton;
	private View shareTipsOne;
	private View shareTipsTwo;
	private TextView shareMethodText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		loginButton = findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);

		shareTipsOne = findViewById(R.id.txt_share_tips1);
		shareTipsTwo = findViewById(R.id.txt_share_tips2);
		shareMethodText = (TextView) findViewById(R.id.txt_method_of_share);
		shareMethodText.getPaint().setFakeBoldText(true);

		findViewById(R.id.layout_share_to_session).setOnClickListener(this);
		findViewById(R.id.layout_share_to_timeline).setOnClickListener(this);
		findViewById(R.id.layout_share_to_qq).setOnClickListener(this);
		findViewById(R.id.layout_share_to_qqzone).setOnClickListener(this);
		findViewById(R.id.view_blank).setOnClickListener(this);

		refreshLoginState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 1 matches the one passed to AccountHelper.startLogin in onClick; a
			// result of -101 is treated like RESULT_OK.
			case 1:
				if (resultCode == -101 || resultCode == RESULT_OK) {
					// 刷新登录状态
					refreshLoginState();
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logged out shows the login button and both tips and hides the share-method label; logged in
	 * does the reverse.
	 */
	private void refreshLoginState() {
		boolean loggedIn = AccountHelper.isLoggedIn(this);

		int visibility = loggedIn ? View.GONE : View.VISIBLE;
		loginButton.setVisibility(visibility);
		shareTipsOne.setVisibility(visibility);
		shareTipsTwo.setVisibility(visibility);

		shareMethodText.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
	}

	// method: 0 WeChat session, 1 WeChat timeline, 2 QQ, 3 QZone
	private void startShare(final int method) {
		// The WeChat targets stop here with a toast when WeChat is not installed; the QQ targets
		// skip this check.
		if ((method == 0 || method == 1)
				&& !ShareApiHolder.getWxApi().isWXAppInstalled()) {

			Toast.makeText(this, R.string.wx_isnt_installed, Toast.LENGTH_SHORT).show();
			return;

		} else {

			// Logged in: the share info is fetched off the main thread and shared only if it is
			// present and valid; otherwise a network error toast is shown.
			if (AccountHelper.isLoggedIn(this)) {
				new AsyncTask<Void, Void, ActivityApi.ShareInfo>() {

					@Override
					protected ActivityApi.ShareInfo doInBackground(Void... params) {
						return loadShareInfo(params);
					}

					@Override
					protected void onPostExecute(ActivityApi.ShareInfo shareInfo) {
						onShareInfoLoaded(shareInfo);
					}

					protected ActivityApi.ShareInfo loadShareInfo(Void... params) {
						return ActivityApi.fetchShareInfo(ShareActivity.this);
					}

					protected void onShareInfoLoaded(ActivityApi.ShareInfo shareInfo) {
						if (shareInfo != null && shareInfo.isValid()) {
							dispatchShare(shareInfo, method);
						} else {
							UiUtils.showNetworkErrorToast(ShareActivity.this);
						}
					}

				}.execute();
			} else {
				// Logged out: a default title, description, links and bundled thumbnail are shared
				// at once, with no background work.
				Resources res = getResources();
				ActivityApi.ShareInfo shareInfo = new ActivityApi.ShareInfo();
				shareInfo.title = res.getString(R.string.wx_share_default_title);
				shareInfo.description = res.getString(R.string.wx_share_default_desc);
				shareInfo.iconUrl = "http://images.example/share_thumb.png";
				shareInfo.iconBitmap = BitmapFactory.decodeResource(res, R.drawable.share_thumb);
				shareInfo.webUrl = "http://app.example/";

				dispatchShare(shareInfo, method);
			}
		}
	}

	private void dispatchShare(ActivityApi.ShareInfo shareInfo, int method) {
		switch (method) {
			case 0:
				shareWebpageToWeChat(shareInfo, SendMessageToWX.Req.WXSceneSession);
				break;
			case 1:
				shareWebpageToWeChat(shareInfo, SendMessageToWX.Req.WXSceneTimeline);
				break;
			case 2:
				shareWebpageToQQ(shareInfo, false);
				break;
			case 3:
				shareWebpageToQQ(shareInfo, true);
				break;
			// Method numbers outside 0 to 3 do nothing.
			default:
				break;
		}
	}

	/**
	 * Builds a web-page message with the thumbnail encoded as bytes and sends it to the given
	 * scene, using the current time in milliseconds as the transaction tag.
	 */
	private void shareWebpageToWeChat(ActivityApi.ShareInfo shareInfo, int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareInfo.webUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = shareInfo.title;
		msg.description = shareInfo.description;
		msg.thumbData = UiUtils.bitmapToBytes(shareInfo.iconBitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;

		ShareApiHolder.getWxApi().sendReq(req);
	}

	/**
	 * QQ gets iconUrl rather than the bitmap. The only difference between the two QQ targets is
	 * cflag, which is added for QZone alone. The listener only logs the outcome, and only in debug
	 * builds.
	 */
	private void shareWebpageToQQ(ActivityApi.ShareInfo shareInfo, boolean qzone) {
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", shareInfo.title);
		params.putString("summary", shareInfo.description);
		params.putString("targetUrl", shareInfo.webUrl);
		params.putString("imageUrl", shareInfo.iconUrl);
		params.putString("appName", getResources().getString(com.qihoo360.newssdk.R.string.app_name));

		if (qzone) {
			params.putInt("cflag", 1);
		}

		ShareApiHolder.getTencent().a(this, params, new IUiListener() {

			@Override
			public void onComplete(Object o) {
				if (ReleaseConfig.DEBUG) {
					Log.i(TAG, "qq share complete");
				}
			}

			@Override
			public void onError(UiError uiError) {
				if (ReleaseConfig.DEBUG) {
					Log.e(TAG, "qq share failed " + uiError.errorCode + ", " + uiError.errorMessage);
				}
			}

			@Override
			public void onCancel() {
				if (ReleaseConfig.DEBUG) {
					Log.i(TAG, "qq share cancel");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.view_blank:
				finish();
				break;
			case R.id.btn_login:
				// A logged-out user starts login with request code 1, which onActivityResult
				// handles; a logged-in user opens the accounts list instead.
				if (!AccountHelper.isLoggedIn(this)) {
					AccountHelper.startLogin(this, 0x1);
				} else {
					startActivity(new Intent(this, ShowAccountsActivity.class));
				}
				break;
			// Each share event is reported after startShare returns, even when the WeChat check
			// stopped the share.
			case R.id.layout_share_to_timeline:
				startShare(1);
				StatisticsReporter.reportEvent("do_share", "wx_timeline");
				break;
			case R.id.layout_share_to_session:
				startShare(0);
				StatisticsReporter.reportEvent("do_share", "wx_session");
				break;
			case R.id.layout_share_to_qq:
				startShare(2);
				StatisticsReporter.reportEvent("do_share", "qq");
				break;
			case R.id.layout_share_to_qqzone:
				startShare(3);
				StatisticsReporter.reportEvent("do_share", "qqzone");
				break;
			default:
				break;
		}
	}

	@Override
	public void finish() {
		// Every close, including a tap on the blank area, plays the exit animation with no enter
		// animation for the screen beneath.
		super.finish();
		overridePendingTransition(0, R.anim.anim_share_ui_exit);
	}
}
