/*
 * Java handle to a native settings block whose only member is a path string, read and written
 * through JNI with the stored pointer. Only instances from the public constructor free native
 * memory, and delete frees it at most once before zeroing the pointer.
 */
package swig.org.gphoto2;

public class GPPortSettingsUsbDiskDirect {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected GPPortSettingsUsbDiskDirect(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GPPortSettingsUsbDiskDirect obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gphoto2JNI.delete_GPPortSettingsUsbDiskDirect(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setPath(String value) {
    gphoto2JNI.GPPortSettingsUsbDiskDirect_path_set(swigCPtr, this, value);
  }

  /**
   * Returns whatever string the native side holds; after delete the call receives address 0.
   */
  public String getPath() {
    return gphoto2JNI.GPPortSettingsUsbDiskDirect_path_get(swigCPtr, this);
  }

  public GPPortSettingsUsbDiskDirect() {
    this(gphoto2JNI.new_GPPortSettingsUsbDiskDirect(), true);
  }

}
