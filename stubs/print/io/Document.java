package print.io;

/**
 * Stand-in for the print.io (Gooten) SDK's document type (made by DocumentFactory).
 */
public interface Document {
}
