package magic;

public class LocationFacade {
    public static boolean startLocation() {
        LocationHelper.getInstance().startLocation();
        return true;
    }

    /**
     * May return null or an empty string; see readLocationJson.
     */
    public static String getLocationJson() {
        return LocationHelper.getInstance().readLocationJson();
    }
}
