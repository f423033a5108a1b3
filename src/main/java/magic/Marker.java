package magic;

/**
 * Declares no methods; implementing it adds a type and no obligations.
 */
public interface Marker {
}
