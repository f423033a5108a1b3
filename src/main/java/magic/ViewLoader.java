package magic;

import android.content.Context;
import android.view.View;

public interface ViewLoader {
    /**
     * The view arrives through a callback, not as a return value.
     */
    public void loadView(Context context, int index, LoadCallback callback);

    public interface LoadCallback {
        public void onViewLoaded(View view);
    }
}
