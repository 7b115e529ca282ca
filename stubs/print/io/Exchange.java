package print.io;

/**
 * Stand-in for the print.io (Gooten) SDK's Exchange type (named by ExchangeStore).
 */
public interface Exchange {
}
