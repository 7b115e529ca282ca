package print.io;

/**
 * Stand-in for the print.io (Gooten) SDK's ExchangeListener type (named by ExchangeStore).
 */
public interface ExchangeListener {
}
