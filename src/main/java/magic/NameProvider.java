package magic;

/**
 * Single accessor; the interface says nothing about null or empty names.
 */
public interface NameProvider {
    public String getName();
}
