package print.io.analytics;

/**
 * Stand-in for the print.io (Gooten) SDK's ordered-item event. The stand-in takes no order, so
 * none is made.
 */
public class ItemEvent {
}
