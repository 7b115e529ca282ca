package print.io;

/**
 * Stand-in for the print.io (Gooten) SDK's ExchangeRequest type (named by ExchangeStore).
 */
public interface ExchangeRequest {
}
