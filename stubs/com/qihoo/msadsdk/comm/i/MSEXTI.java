/*
 * Stand-in for the ad SDK (com.qihoo.msadsdk): the interfaces through which the SDK asks the host
 * app for external ads (such as the dotting icon) and the item the host answers with.
 */
package com.qihoo.msadsdk.comm.i;

import com.qihoo.msadsdk.comm.source.MSSource;

public interface MSEXTI {

    interface ExtAdRequest {
        void loadExtAd(MSSource source, Object param, Object currentId, ExtAdResponse response);

        void onExtAdClicked(MSSource source, ExtAdItem item);

        void onExtAdShow(MSSource source, ExtAdItem item);
    }

    interface ExtAdResponse {
        void onExtAdLoadSuccess(ExtAdItem item);

        void onExtAdLoadFailed();
    }

    class ExtAdItem {
        private final String uniqueId;
        private final String appName;
        private final String imageUrl;
        private final String shortDesc;
        private final String longDesc;

        public ExtAdItem(String uniqueId, String appName, String imageUrl, String shortDesc, String longDesc) {
            this.uniqueId = uniqueId;
            this.appName = appName;
            this.imageUrl = imageUrl;
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public String getAppName() {
            return appName;
        }
    }
}
