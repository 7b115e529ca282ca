package print.io;

import java.io.IOException;

/**
 * Stand-in for the print.io (Gooten) SDK's ASN.1 tagged object (base of DerTaggedEncoder): a
 * context-specific tag around an inner value, explicit unless told otherwise; no inner value
 * makes it empty.
 */
public abstract class AbstractTaggedObject extends EncodableValue {
    final int tagNo;
    final boolean explicit;
    final boolean empty;
    final EncodableValue obj;

    public AbstractTaggedObject(int tagNo, EncodableValue obj) {
        this(true, tagNo, obj);
    }

    public AbstractTaggedObject(boolean explicit, int tagNo, EncodableValue obj) {
        this.explicit = explicit;
        this.tagNo = tagNo;
        this.obj = obj;
        this.empty = obj == null;
    }

    abstract void writeTo(DerOutputStream out) throws IOException;

    @Override
    public byte[] getEncoded(String encoding) throws IOException {
        DerOutputStream out = new DerOutputStream();
        writeTo(out);
        return out.toByteArray();
    }
}
