/*
 * Wraps a native port-description struct by its address and reads and writes its type, name, path
 * and library filename fields through gphoto2JNI. The public constructor allocates a struct this
 * object owns, while the protected one adopts an existing address with caller-chosen ownership.
 * delete frees owned memory once and then zeroes the address.
 */
package swig.org.gphoto2;

public class GPPortInfo {
  protected GPPortInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for null instead of throwing NullPointerException.
   */
  protected static long getCPtr(GPPortInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gphoto2JNI.delete_GPPortInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Passes the enum's integer code, so a null value throws NullPointerException before any native
   * call.
   */
  public void setType(GPPortType value) {
    gphoto2JNI.GPPortInfo_type_set(swigCPtr, this, value.swigValue());
  }

  /**
   * Converts the stored integer back into a GPPortType constant through swigToEnum.
   */
  public GPPortType getType() {
    return GPPortType.swigToEnum(gphoto2JNI.GPPortInfo_type_get(swigCPtr, this));
  }

  public void setName(String value) {
    gphoto2JNI.GPPortInfo_name_set(swigCPtr, this, value);
  }

  public String getName() {
    return gphoto2JNI.GPPortInfo_name_get(swigCPtr, this);
  }

  public void setPath(String value) {
    gphoto2JNI.GPPortInfo_path_set(swigCPtr, this, value);
  }

  public String getPath() {
    return gphoto2JNI.GPPortInfo_path_get(swigCPtr, this);
  }

  public void setLibrary_filename(String value) {
    gphoto2JNI.GPPortInfo_library_filename_set(swigCPtr, this, value);
  }

  public String getLibrary_filename() {
    return gphoto2JNI.GPPortInfo_library_filename_get(swigCPtr, this);
  }

  public GPPortInfo() {
    this(gphoto2JNI.new_GPPortInfo(), true);
  }

  private long swigCPtr;
  protected boolean swigCMemOwn;

}
