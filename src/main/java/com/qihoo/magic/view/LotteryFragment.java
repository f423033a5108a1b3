package com.qihoo.magic.view;

/**
 * The lottery page of DrawLotteryActivity: the page of argument "URL" with the app's JS bridge.
 */
public class LotteryFragment extends HelpFragment {
}
