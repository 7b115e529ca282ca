package print.io;

/**
 * Stand-in for the print.io (Gooten) SDK's unchecked document failure (thrown by DocumentFactory).
 */
public class DocumentException extends RuntimeException {
    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
