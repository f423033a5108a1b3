package magic;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {
    private List<Listener> listeners = new ArrayList<>();

    /**
     * Listeners run on DaemonHandler's thread, not on the caller's thread. args[0] must be a Bundle,
     * otherwise every listener call fails and is logged.
     */
    public void dispatch(int event, final Object... args) {
        DaemonHandler.post(new Runnable() {

            @Override
            public void run() {
                // Holding the list lock during dispatch makes addListener wait until all listeners
                // have run.
                synchronized (listeners) {
                    for (Listener l : listeners) {
                        try {
                            l.onEvent(event, (Bundle) args[0]);
                        } catch (Exception e) {
                            Logger.error(DebugConfig.LOG_TAG, "", e);
                        }
                    }

                }
            }

        });

    }

    public void addListener(Listener l) {
        synchronized (this.listeners) {
            this.listeners.add(l);
        }
    }

    public interface Listener {
        void onEvent(int event, Bundle data);
    }
}
