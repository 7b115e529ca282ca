package print.io;

/**
 * Stand-in for the print.io (Gooten) SDK's document at a given index (made by DocumentFactory):
 * the index and the content read for it.
 */
class IndexedDocument implements Document {
    final int index;
    final byte[] content;

    IndexedDocument(int index, byte[] content) {
        this.index = index;
        this.content = content;
    }
}
