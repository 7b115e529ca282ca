/*
 * Builds IndexedDocument objects that pair a fixed index with freshly read source content.
 */
package print.io;

import java.io.IOException;

public class DocumentFactory implements DocumentProvider
{
  private final int index;
  private final ContentSource source;
  
  DocumentFactory(int i, ContentSource s)
  {
    this.index = i;
    this.source = s;
  }
  
  @Override
  public Document create()
  {
    try
    {
      return createDocument();
    }
    catch (IOException exception)
    {
      // create declares no checked exceptions, so a read failure is rethrown unchecked with the
      // original IOException kept as its cause.
      throw new DocumentException(exception.getMessage(), exception);
    }
  }
  
  @Override
  public Document createDocument()
    throws IOException
  {
    return new IndexedDocument(this.index, this.source.read());
  }
}
