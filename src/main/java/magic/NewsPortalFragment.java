/*
 * Hosts an embedded news portal view, forwards the fragment's lifecycle events to it, and hands
 * back navigation to a BackListener. onCreateView only inflates the layout; initView binds and
 * starts the portal later, and the owner must call it after the view exists. Pause and resume
 * reach the portal only after that binding.
 */
package magic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.magic.xposek.R;
import com.qihoo360.newssdk.exportui.NewsEmbedPortalView;

/**
 * Fragment hosting the embedded news portal page.
 */
public class NewsPortalFragment extends ImmersiveFragment {
    private final String tag = "NewsPortalFragment";
    private View rootView;
    private NewsEmbedPortalView portalView;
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
        // A recreated view gets a fresh layout, so the previous portal is destroyed and cleared
        // here, which lets initView bind the new one.
        if (portalView != null) {
            portalView.callOnDestroy();
            portalView = null;
        }
        rootView = inflater.inflate(R.layout.fragment_news_page, container, false);
        return rootView;
    }

    public boolean initView() {
        // Binds once per created view: later calls find portalView set and just return true, and
        // before onCreateView the method returns false.
        if (portalView == null && rootView != null) {
            portalView = (NewsEmbedPortalView) rootView.findViewById(R.id.embed_list_view);
            // The portal gets focus and its create call before manualStart receives the start
            // bundle.
            portalView.callOnFocus(true);
            portalView.callOnCreate();

            Bundle bundle = new Bundle();
            bundle.putInt("extra_key_scene", 6517);
            bundle.putInt("extra_key_subscene", 0);
            bundle.putInt("extra_key_scene_theme", 0);
            bundle.putString("extra_key_channel", "youlike");
            portalView.manualStart(bundle);

            View backView = rootView.findViewById(R.id.set_back);
            // The on-screen back control reaches the same listener as the system back press.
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
        // The portal is paused before the fragment, and below it is also resumed before super.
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
        // Always consumes the back press, even when no listener is set.
        if (listener != null) {
            listener.onBack();
        }
        return true;
    }
}
