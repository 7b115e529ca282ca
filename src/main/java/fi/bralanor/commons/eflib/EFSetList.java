/*
 * Presents a list of SetInfo records as a List of MediaSet, building a new EFSet on each get.
 * Writes go through to the wrapped list, so its owner sees them.
 */
package fi.bralanor.commons.eflib;

import fi.bralanor.commons.domain.SetInfo;
import fi.bralanor.commons.media.MediaSet;

import java.util.AbstractList;
import java.util.List;

public class EFSetList extends AbstractList<MediaSet> {

    List<SetInfo> _setList;

    public EFSetList(List<SetInfo> setList){
      _setList = setList;
    }
    
    
    public MediaSet get(int index){
        return new EFSet(_setList.get(index), false);
      }
    
    /**
     * The element is cast to EFSet, so any other MediaSet throws ClassCastException. The returned
     * wrapper holds the SetInfo that was replaced, because List.set returns the old element.
     */
    public MediaSet set(int index, MediaSet element){
        return new EFSet(_setList.set(index, ((EFSet) element).getSetInfo() ), false);
      }
    
    public int size(){
        return _setList.size();
      }

    @Override
    protected void finalize() throws Throwable {
      dispose();
    }
  
    /**
     * Drops the reference to the caller's list, since the constructor stores it without copying.
     */
    private void dispose(){
      if (_setList != null){
        _setList = null;
      }
    }

}
