/*
 * Wraps a native port-info list held by a raw pointer and passes reads and writes of its info and
 * count fields to native calls. It frees the native memory only if this object owns it.
 */
package swig.org.gphoto2;

public class _GPPortInfoList {
  private long cPtr;
  protected boolean swigCMemOwn;

  protected _GPPortInfoList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(_GPPortInfoList obj) {
    // A null wrapper gives the pointer 0.
    return (obj == null) ? 0 : obj.cPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Clearing the ownership flag and setting the pointer to 0 make later calls, such as the one
   * from finalize, do nothing.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gphoto2JNI.delete__GPPortInfoList(cPtr);
      }
      cPtr = 0;
    }
  }

  public void setInfo(GPPortInfo value) {
    gphoto2JNI._GPPortInfoList_info_set(cPtr, this, GPPortInfo.getCPtr(value), value);
  }

  public GPPortInfo getInfo() {
    long infoPtr = gphoto2JNI._GPPortInfoList_info_get(cPtr, this);
    // The returned wrapper does not own its pointer, so deleting it never frees memory held by
    // this list.
    return (infoPtr == 0) ? null : new GPPortInfo(infoPtr, false);
  }

  public void setCount(long value) {
    gphoto2JNI._GPPortInfoList_count_set(cPtr, this, value);
  }

  public long getCount() {
    return gphoto2JNI._GPPortInfoList_count_get(cPtr, this);
  }

  public _GPPortInfoList() {
    this(gphoto2JNI.new__GPPortInfoList(), true);
  }

}
