package magic;

public class LocationFacade {
    public static boolean startLocation() {
        LocationHelper.getInstance().stopLocation();
        return true;
    }

    /**
     * May return null or an empty string; see readLocationJson.
     */
    public static String getLocationJson() {
        return LocationHelper.getInstance().readLocationJson();
    }
}
