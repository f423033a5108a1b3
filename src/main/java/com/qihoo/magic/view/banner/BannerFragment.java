/*
 * Shows one banner image with rounded corners and makes it open the banner's jump target when
 * tapped. newInstance packs an item's serial, title and jump string into the fragment arguments.
 * onCreateView inflates the layout and hands those arguments to loadBanner. loadBanner downloads
 * the configured image on a background thread. Back on the main thread, if no image arrived, it
 * falls back to a bundled drawable and default jump data. The click handler then picks an action
 * from the jump string's prefix: a web page, a plugin activity, or an activity started by class
 * name.
 */
package com.qihoo.magic.view.banner;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qihoo.magic.BrowserActivity;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.ReleaseConfig;
import com.qihoo.magic.view.RoundCornerHelper;
import com.qihoo.magic.xposek.R;

import magic.BannerConfigManager;
import magic.BannerItem;
import magic.ImageLoader;
import magic.PluginLauncher;
import magic.StatisticsReporter;
import magic.UiUtils;

public class BannerFragment extends Fragment {
    /**
     * Uses a fixed literal when forceInternational is set, otherwise the class's simple name.
     */
    private static final String TAG = ReleaseConfig.forceInternational ? "BannerFragment" : BannerFragment.class.getSimpleName();

    /**
     * banner的索引键
     */
    public static final String INDEX_KEY = "index_key";

    /**
     * 显示给用户的jump title
     */
    public static final String JUMP_TITLE_KEY = "jump_title_key";

    /**
     * 跳转的url或者pkg name+“&&”+cls name
     */
    public static final String JUMP_URL_KEY = "jump_url_key";


    /**
     * Fallback images indexed by serial minus one, so serial 1 maps to banner_1 and serial 3 to
     * banner_3.
     */
    private static final int[] BANNER_IMAGES = new int[]{
            R.drawable.banner_1, R.drawable.banner_2, R.drawable.banner_3
    };

    /**
     * Assigned in onCreateView and read later in onPostExecute, after the download finishes.
     */
    private ImageView bannerImage;

    public BannerFragment() {
    }

    /**
     * Stores the item's data in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static BannerFragment newInstance(BannerItem bannerItem) {
        BannerFragment fragment = new BannerFragment();
        Bundle args = new Bundle();
        args.putInt(BannerFragment.INDEX_KEY, bannerItem.getSerial());
        args.putString(BannerFragment.JUMP_TITLE_KEY, bannerItem.getJumpTitle());
        args.putString(BannerFragment.JUMP_URL_KEY, bannerItem.getJumpUrl());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Expects the arguments set by newInstance; loadBanner reads them without a null check.
        final Bundle args = getArguments();

        final View view = inflater.inflate(R.layout.banner_fragment, container, false);

        bannerImage = (ImageView) view.findViewById(R.id.banner_img);
        loadBanner(args);

        return view;
    }

    private void loadBanner(final Bundle args) {
        // Serial defaults to 0 when the key is absent, and 0 is outside the 1-based fallback
        // range.
        final int index = args.getInt(INDEX_KEY);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap ret = null;
                // The image address is looked up from the config manager by serial, not taken from
                // the arguments.
                String url = BannerConfigManager.getInstance().getImageUrl(index);
                // Only addresses starting with "http" are fetched (this includes https); anything
                // else leaves ret null and triggers the fallback.
                if (url != null && url.startsWith("http")) {
                    ret = ImageLoader.getInstance().loadBitmap(url);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the main thread; the title and jump string start from the arguments and
                // may be replaced below.
                String urlKey = args.getString(JUMP_URL_KEY);
                String titleKey = args.getString(JUMP_TITLE_KEY);
                // Fallback example: a failed download for index 2 uses banner_2 and jumpUrls[1];
                // index 0 or an index past the array length keeps bitmap null, so nothing is shown
                // and no click listener is set.
                if (bitmap == null) {
                    if (index > 0 && index <= BannerDefaults.jumpUrls.length) {
                        Resources res = DockerApplication.getAppContext().getResources();
                        bitmap = BitmapFactory.decodeResource(res, BANNER_IMAGES[index - 1]);
                        urlKey = BannerDefaults.jumpUrls[index - 1];
                    }
                    // On fallback, Chinese builds drop the title; other builds take jumpTitles at
                    // the same 1-based index and otherwise keep the argument's title.
                    if (ReleaseConfig.isChinese()) {
                        titleKey = null;
                    } else {
                        if (index > 0 && index <= BannerDefaults.jumpTitles.length) {
                            titleKey = BannerDefaults.jumpTitles[index - 1];
                        }
                    }
                }
                if (bitmap != null && bannerImage != null) {
                    RoundCornerHelper roundCornerHelper = new RoundCornerHelper(bitmap);
                    // An 8 dp corner radius, converted to pixels for the device density.
                    roundCornerHelper.setCornerRadius(UiUtils.dpToPx(DockerApplication.getAppContext(), 8.0F));
                    bannerImage.setImageDrawable(roundCornerHelper);

                    // Final copies let the anonymous listener capture the values chosen above.
                    final String finalUlrKey = urlKey;
                    final String finalTitleKey = titleKey;
                    bannerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null or empty jump string makes the tap do nothing.
                            if (TextUtils.isEmpty(finalUlrKey)) {
                                return;
                            }
                            if (ReleaseConfig.forceInternational) {
                                Log.d(TAG, "onClick: jumpUlr = " + finalUlrKey);
                            }
                            try {
                                // An "http" target opens in BrowserActivity with the title and a
                                // back-button flag, and the click is reported by title.
                                if (finalUlrKey.startsWith("http")) {
                                    Intent intent2 = new Intent(getActivity(), BrowserActivity.class);
                                    intent2.setData(Uri.parse(finalUlrKey));
                                    intent2.putExtra("title_name", finalTitleKey);
                                    intent2.putExtra("handle_back_button", true);
                                    startActivity(intent2);
                                    StatisticsReporter.reportBannerItemClick(finalTitleKey);
                                } else if (finalUlrKey.startsWith("plugin")) {
                                    // The "plugin" form must split into exactly two parts on "&&",
                                    // with the class name second and the package parsed from the
                                    // whole string; a string with no "&&", or with two, gives 1 or
                                    // 3 parts and the tap is ignored.
                                    String[] split = finalUlrKey.split("&&");
                                    if (split.length == 2) {
                                        String pluginPkg = PluginJumpHelper.parsePackage(finalUlrKey);
                                        String clsName = split[1];
                                        if (ReleaseConfig.forceInternational) {
                                            Log.d(TAG, "onClick: pluginPkg = " + pluginPkg + ", clsName = " + clsName);
                                        }
                                        PluginLauncher.startAppActivity(DockerApplication.getAppContext(), pluginPkg, clsName, null);
                                        StatisticsReporter.reportBannerItemClick(finalUlrKey);
                                    }
                                } else {
                                    // Any other string is treated as a full activity class name
                                    // inside a fixed package and started through an explicit
                                    // component.
                                    ComponentName cn = new ComponentName("com.qihoo.magic.xposed", finalUlrKey);
                                    Intent intent = new Intent();
                                    intent.setComponent(cn);
                                    startActivity(intent);
                                    StatisticsReporter.reportBannerItemClick(finalUlrKey);
                                }
                            } catch (Exception e) {
                                if (ReleaseConfig.forceInternational) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        }
                    });
                }
            }
        }.execute();
    }
}
