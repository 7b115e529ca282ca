package print.io;

/**
 * Stand-in for the print.io (Gooten) SDK's StoredEntry type (named by ExchangeStore).
 */
public interface StoredEntry {
}
