package magic;

/**
 * Events that make FloatWinManager work out the float status again.
 */
public enum FloatEvent {
    EVENT_INIT, EVENT_SCREEN_ON, EVENT_SCREEN_OFF, EVENT_TOP_ACTIVITY_CHANGE, EVENT_BINDER_DEATH
}
