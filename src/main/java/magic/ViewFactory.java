package magic;

import android.content.Context;
import android.view.View;

public interface ViewFactory {
    public View createView(Context context, int type, int style);

    /**
     * showView reports completion through a callback instead of returning the view.
     */
    public void showView(Context context, int type, int style, ViewCallback callback);

    public interface ViewCallback {
        public void onViewReady();
    }
}
