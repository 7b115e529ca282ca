package print.io;

import java.io.IOException;

/**
 * Stand-in for the print.io (Gooten) SDK's content supplier (read by DocumentFactory).
 */
public interface ContentSource {
    byte[] read() throws IOException;
}
