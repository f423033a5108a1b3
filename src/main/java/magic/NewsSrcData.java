/*
 * Holds the news-source settings; the only way to build it is parse, from a JSON object.
 */
package magic;

import org.json.JSONObject;

class NewsSrcData {
    private boolean enabled;
    private long startTime;
    private long endTime;
    private String srcUrl;
    private String titleCn;
    private String titleEn;
    private boolean oneTimePerDay;

    /**
     * Returns null for a null object. Missing fields get defaults: false for both flags, an empty
     * URL, -1 for both times (read by isWithinTimeWindow as no bound) and the built-in titles.
     * Times are compared as seconds since the epoch.
     */
    static NewsSrcData parse(JSONObject joRoot) {
        NewsSrcData data = null;

        if (joRoot != null) {
            data = new NewsSrcData();
            data.enabled = joRoot.optBoolean("enable");
            data.startTime = joRoot.optLong("startTime", -1);
            data.endTime = joRoot.optLong("endTime", -1);
            data.srcUrl = joRoot.optString("newsSrcUrl");
            data.titleCn = joRoot.optString("mainPageNewsTitleCN", "今日爆点");
            data.titleEn = joRoot.optString("mainPageNewsTitleEN", "News");
            data.oneTimePerDay = joRoot.optBoolean("oneTimeInOneDay");
        }

        return data;
    }

    boolean isEnabled() {
        return enabled;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    String getSrcUrl() {
        return srcUrl;
    }

    String getTitleCn() {
        return titleCn;
    }

    String getTitleEn() {
        return titleEn;
    }

    public boolean isOneTimePerDay() {
        return oneTimePerDay;
    }
}
