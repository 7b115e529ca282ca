package print.io;

import java.io.IOException;

/**
 * Stand-in for the print.io (Gooten) SDK's document supplier (implemented by DocumentFactory).
 */
public interface DocumentProvider {
    Document create();

    Document createDocument() throws IOException;
}
