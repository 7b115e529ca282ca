package print.io;

/**
 * Stand-in for the print.io (Gooten) SDK's checked exception, thrown when the print flow cannot be
 * configured or started.
 */
public class PIOException extends Exception {
    public PIOException(String message) {
        super(message);
    }
}
