/*
 * Shows one embedded news list inside a fragment, passes lifecycle callbacks through to the list,
 * and reports back navigation to a BackListener. onCreateView inflates the layout, but the list is
 * looked up, focused, created and started only when initView is called afterwards. Until then the
 * lifecycle forwarders do nothing.
 */
package magic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.magic.xposek.R;
import com.qihoo360.newssdk.exportui.NewsEmbedListView;

/**
 * Fragment hosting a single embedded news list.
 */
public class NewsSingleFragment extends ImmersiveFragment {
    private final String tag = "NewsSingleFragment";
    private View rootView;
    private NewsEmbedListView portalView;
    private BackListener listener;

    public interface BackListener {
        void onBack();
    }

    public void setListener(BackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a new view the old list is destroyed and dropped, so initView binds the list in the
        // fresh layout.
        if (portalView != null) {
            portalView.callOnDestroy();
            portalView = null;
        }
        rootView = inflater.inflate(R.layout.activity_news_page_single, container, false);
        return rootView;
    }

    public boolean initView() {
        // Setup runs only on the first call for each view; later calls return true without
        // restarting, and false means the view does not exist yet.
        if (portalView == null && rootView != null) {
            portalView = (NewsEmbedListView) rootView.findViewById(R.id.embed_list_view);
            portalView.callOnFocus(true);
            portalView.callOnCreate();
            // Start parameters for manualStart; the scene values are passed through as given.
            Bundle mBundle = new Bundle();
            mBundle.putInt("extra_key_scene", 6517);
            mBundle.putInt("extra_key_subscene", 0);
            mBundle.putInt("extra_key_scene_theme", 0);
            mBundle.putString("extra_key_channel", "youlike");
            portalView.manualStart(mBundle);

            View backView = rootView.findViewById(R.id.set_back);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onBack();
                    }
                }
            });
            return true;
        }
        if (rootView != null) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (portalView != null) {
            portalView.callOnDestroy();
        }
    }

    @Override
    public void onPause() {
        // Pause goes to the list before the fragment pauses, and resume below also reaches it
        // before super.
        if (portalView != null) {
            portalView.callOnPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (portalView != null) {
            portalView.callOnResume();
        }
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true in every case, so the host never handles back itself for this fragment.
        if (listener != null) {
            listener.onBack();
        }

        return true;
    }
}
