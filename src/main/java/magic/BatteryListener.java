package magic;

/**
 * Callbacks run on whichever thread calls the registry's notify methods.
 */
public interface BatteryListener {
    public void onBatteryChanged(BatteryInfo info);

    public void onPowerConnected();

    public void onPowerDisconnected();
}
