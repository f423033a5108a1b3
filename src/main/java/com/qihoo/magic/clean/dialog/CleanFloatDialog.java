/*
 * A LinearLayout that shows the result of a storage clean: a result strip fixed at 125 dp, with at
 * most one extra section below it. setDialogType chooses which section is visible (ad, allow-list
 * guide, deep clean, download prompt, or none) and resizes the whole view to match. setCleanResult
 * fills in the result text. Close and action buttons hand off to the single closeListener that the
 * host supplies. Ad load outcomes go back to the host as Handler messages through msgHandler, so
 * the host should set both the listener and the handler before calling setDialogType.
 */
package com.qihoo.magic.clean.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralerio.helper.Log;
import com.qihoo.magic.clean.CleanDialogAdItem;
import com.qihoo.magic.clean.CleanDialogWhiteListGuideItem;
import com.qihoo.magic.clean.CleanHelper;
import com.qihoo.magic.xposek.R;

import magic.AdLoadCallback;
import magic.AdLoader;
import magic.StatisticsReporter;
import magic.UiUtils;

/**
 * Storage clean dialog.
 */
public class CleanFloatDialog extends LinearLayout {
  private final static String logTag = CleanFloatDialog.class.getSimpleName();

  ViewGroup wlGuideLayout;
  ViewGroup adLayout;
  ViewGroup deepCleanLayout;
  ViewGroup resultLayout;
  ImageView closeButton;
  ImageView rocketImage;
  TextView resultText;

  int dialogType;
  View.OnClickListener closeListener;
  /**
   * Optional; when it is null, ad load results are only logged.
   */
  private Handler msgHandler;


  public CleanFloatDialog(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  private void initViews() {
    inflate(getContext(), R.layout.clean_float_dialog, this);
    resultLayout = (ViewGroup) findViewById(R.id.clean_result_layout);
    // The result strip is always 125 dp, and the total heights set below are sized around it.
    resultLayout.getLayoutParams().height = UiUtils.dpToPx(getContext(), 125.0F);
    closeButton = (ImageView) resultLayout.findViewById(R.id.clean_dialog_close_btn);
    resultText = (TextView) resultLayout.findViewById(R.id.clean_result);
    rocketImage = (ImageView) resultLayout.findViewById(R.id.clean_dialog_rocket);
    // The closeListener field is read at click time, so setCloseListener may be called after
    // construction, as long as it happens before the first click.
    closeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        closeListener.onClick(v);
      }
    });

    adLayout = (ViewGroup) findViewById(R.id.clean_ad_layout);
    wlGuideLayout = (ViewGroup) findViewById(R.id.clean_wl_guide_layout);
    deepCleanLayout = (ViewGroup) findViewById(R.id.deep_clean_layout);
  }

  /**
   * The integer is formatted into the clean_result_hint string resource as its format argument.
   */
  public void setCleanResult(int result) {
    String resultTip = getResources().getString(R.string.clean_result_hint, result);
    resultText.setText(resultTip);
  }

  /**
   * Only the values 0, 1, 3, 4 and 5 change the layout; any other value is stored and logged but
   * leaves the view as it is. Each branch calls setHeight, so this view must already have layout
   * params, which it has when it was inflated inside a parent.
   */
  public void setDialogType(int type) {
    Log.d(logTag, "dialog type: " + type);
    dialogType = type;
    switch (type) {
      case 0:
        showAdDialog();
        break;
      case 1:
        showWhiteListGuide();
        break;
      case 3:
        showDeepCleanDialog();
        break;
      case 4:
        showCompactResult();
        break;
      case 5:
        showDownloadDialog();
        break;
    }
  }

  /**
   * Hides every optional section and the close button, so the total height equals the 125 dp
   * result strip alone.
   */
  private void showCompactResult() {
    adLayout.setVisibility(GONE);
    wlGuideLayout.setVisibility(GONE);
    deepCleanLayout.setVisibility(GONE);
    closeButton.setVisibility(GONE);
    setHeight(UiUtils.dpToPx(getContext(), 125.0F));
  }

  /**
   * The ad item receives the closeListener value current at this moment, so a listener set later
   * never reaches the ad's dismiss action.
   */
  private void showAdDialog() {
    adLayout.setVisibility(VISIBLE);
    wlGuideLayout.setVisibility(GONE);
    deepCleanLayout.setVisibility(GONE);
    CleanDialogAdItem adItem = (CleanDialogAdItem) adLayout.findViewById(R.id.clean_dialog_ad_1);
    adItem.setDismissListener(closeListener);
    // Loading starts right away. Its outcome arrives asynchronously through msgHandler, not as a
    // return value.
    loadAd(adItem);
    // Total 225 dp: the 125 dp result strip plus the 98 dp ad section set on the next line, with a
    // small remainder.
    setHeight(UiUtils.dpToPx(getContext(), 225.0F));
    adLayout.getLayoutParams().height = UiUtils.dpToPx(getContext(), 98.0F);
  }

  /**
   * Restyles the result strip to a white background with dark icons and text, which suits the deep
   * clean section underneath.
   */
  private void showDeepCleanDialog() {
    adLayout.setVisibility(GONE);
    wlGuideLayout.setVisibility(GONE);
    deepCleanLayout.setVisibility(VISIBLE);
    deepCleanLayout.getLayoutParams().height = UiUtils.dpToPx(getContext(), 65.0F);
    resultLayout.setBackgroundColor(getResources().getColor(com.qihoo360.newssdk.R.color.common_bg_white));
    rocketImage.setImageResource(R.drawable.clean_dialog_rocket_purple);
    closeButton.setImageResource(R.drawable.clean_dialog_close_black);
    resultText.setTextColor(getResources().getColor(R.color.common_font_color_2));
    setHeight(UiUtils.dpToPx(getContext(), 192.0F));
    // The click closes the dialog first, then opens the external app and reports the event.
    deepCleanLayout.findViewById(R.id.btn_deep_clean).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        closeListener.onClick(v);
        CleanHelper.openSafeApp(getContext());
        StatisticsReporter.reportSimpleEvent("show_clean_diaolog_deep_clean_click");
      }
    });
  }

  /**
   * The guide button closes the dialog, opens the allow-list screen and reports a click event.
   */
  private void showWhiteListGuide() {
    adLayout.setVisibility(GONE);
    deepCleanLayout.setVisibility(GONE);
    wlGuideLayout.setVisibility(VISIBLE);
    CleanDialogWhiteListGuideItem categoryItem = (CleanDialogWhiteListGuideItem)
        wlGuideLayout.findViewById(R.id.white_list_guide_item);
    categoryItem.setGuideBtnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        closeListener.onClick(v);
        CleanHelper.openWhiteList(getContext());
        StatisticsReporter.reportSimpleEvent("click_clean_dialog_white_list");
      }
    });
    // Total 255 dp: the 125 dp result strip plus the 130 dp guide section.
    setHeight(UiUtils.dpToPx(getContext(), 255.0F));
    wlGuideLayout.getLayoutParams().height = UiUtils.dpToPx(getContext(), 130.0F);
  }

  /**
   * Uses the same layout and styling as the deep clean mode; only the button's click behaviour
   * differs.
   */
  private void showDownloadDialog() {
    adLayout.setVisibility(GONE);
    wlGuideLayout.setVisibility(GONE);
    deepCleanLayout.setVisibility(VISIBLE);
    deepCleanLayout.getLayoutParams().height = UiUtils.dpToPx(getContext(), 65.0F);
    resultLayout.setBackgroundColor(getResources().getColor(com.qihoo360.newssdk.R.color.common_bg_white));
    rocketImage.setImageResource(R.drawable.clean_dialog_rocket_purple);
    closeButton.setImageResource(R.drawable.clean_dialog_close_black);
    resultText.setTextColor(getResources().getColor(R.color.common_font_color_2));
    setHeight(UiUtils.dpToPx(getContext(), 192.0F));
    deepCleanLayout.findViewById(R.id.btn_deep_clean).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Instead of closing, this view hides itself and hands closeListener to the follow-up
        // dialog for both of its outcomes. The cast below requires the view's context to be an
        // Activity.
        setVisibility(GONE);
        CleanHelper.showCleanMsDialog((Activity) getContext(), closeListener, closeListener);
        StatisticsReporter.reportSimpleEvent("show_clean_dialog_download_ms_click");
      }
    });
  }

  /**
   * Sets this view's own height in pixels; callers convert from dp first with UiUtils.dpToPx.
   */
  private void setHeight(int height) {
    getLayoutParams().height = height;
  }

  public void setCloseListener(View.OnClickListener onClickListener) {
    closeListener = onClickListener;
  }

  public void setMsgHandler(Handler handler) {
    msgHandler = handler;
  }

  /**
   * Ad tags are set on the item before AdLoader.load so the request carries them.
   */
  public void loadAd(CleanDialogAdItem adItem) {
    adItem.setAdTags();
    AdLoader.load(getContext(), adItem, new AdLoadCallback() {
      @Override
      public void onLoadResult(boolean success) {
        Log.d(logTag, "ad load result " + success);
        if (msgHandler != null) {
          // A successful result posts message 258. Both a false result and onLoadFailed post 259,
          // so the host sees just two outcomes.
          if (success) {
            msgHandler.sendEmptyMessage(258);
          } else {
            msgHandler.sendEmptyMessage(259);
          }
        }
      }

      @Override
      public void onLoadFailed() {
        Log.d(logTag, "ad load failed");
        if (msgHandler != null) {
          msgHandler.sendEmptyMessage(259);
        }
      }
    });
  }
}
