package magic;

/**
 * Mutable holder. One instance reaches every payload listener, so a change made by one is seen by
 * later ones.
 */
public class IntPayload {
    public int value;
}
