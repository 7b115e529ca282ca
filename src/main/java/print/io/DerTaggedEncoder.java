/*
 * Writes a value under a context-specific tag in DER form, either wrapping the value's full
 * encoding (explicit) or putting the new tag in place of the value's own leading tag byte
 * (implicit). An empty object yields a constructed tag with no content.
 */
package print.io;

import java.io.IOException;

public class DerTaggedEncoder
        extends AbstractTaggedObject {
    private static final byte[] emptyContent = new byte[0];

    public DerTaggedEncoder(
            int tagNo,
            EncodableValue obj) {
        super(tagNo, obj);
    }

    public DerTaggedEncoder(
            boolean explicit,
            int tagNo,
            EncodableValue obj) {
        super(explicit, tagNo, obj);
    }

    // 0xA0 = constructed context-specific tag, 0x80 = primitive context-specific tag
    @Override
    void writeTo(DerOutputStream out) throws IOException {
        if (!empty) {
            byte[] bytes = obj.getEncodable().getEncoded("DER");
            int flags;
            if (explicit) {
                flags = 0xA0;
                out.writeEncoded(flags, tagNo, bytes);
            } else {
                // Implicit tagging keeps the constructed bit (0x20) of the inner value's first
                // byte, so a constructed inner value stays constructed.
                if ((bytes[0] & 0x20) != 0) {
                    flags = 0xA0;
                } else {
                    flags = 0x80;
                }
                out.writeTag(flags, tagNo);
                // Offset 1 skips only the inner tag byte; the inner length and content are copied
                // unchanged.
                out.write(bytes, 1, bytes.length - 1);
            }
        } else {
            out.writeEncoded(0xA0, tagNo, emptyContent);
        }
    }
}
