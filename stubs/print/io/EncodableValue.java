package print.io;

import java.io.IOException;

/**
 * Stand-in for the print.io (Gooten) SDK's ASN.1 value type (used by DerTaggedEncoder): a value
 * that can give its encoded bytes.
 */
public abstract class EncodableValue {
    /** The value to encode; a plain value is its own. */
    public EncodableValue getEncodable() {
        return this;
    }

    public abstract byte[] getEncoded(String encoding) throws IOException;
}
