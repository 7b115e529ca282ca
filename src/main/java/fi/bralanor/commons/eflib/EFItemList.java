/*
 * Presents a list of MediaFileInfo records as a read-only List of MediaItem. Each get builds a new
 * EFItem around the stored record, so two calls for one index return distinct objects over the
 * same record. Size follows the wrapped list, and set always throws UnsupportedOperationException.
 */
package fi.bralanor.commons.eflib;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;

import java.util.AbstractList;
import java.util.List;

class EFItemList extends AbstractList<MediaItem> {

    List<MediaFileInfo> _mediaList;

    EFItemList(List<MediaFileInfo> mediaList){
      _mediaList = mediaList;
    }
    
    
    public MediaItem get(int index){
        return new EFItem(_mediaList.get(index), false);
      }
    
    public MediaItem set(int index, MediaItem element){
        throw new UnsupportedOperationException();
    }
    
    public int size(){
        return _mediaList.size();
      }

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  /**
   * Drops the reference to the list given to the constructor, because it is stored without a copy.
   */
  private void dispose() {
    if (_mediaList != null) {
      _mediaList = null;
    }
  }
}
