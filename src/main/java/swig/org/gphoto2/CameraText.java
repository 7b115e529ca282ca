/*
 * Wraps a native CameraText struct held by its address and exposes its text field through
 * gphoto2JNI calls. The public constructor allocates a struct that this object owns.
 */
package swig.org.gphoto2;

public class CameraText {
  protected CameraText(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CameraText obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before the native free and then zeroes the address, so repeated calls or a
   * later finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gphoto2JNI.delete_CameraText(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setText(String value) {
    gphoto2JNI.CameraText_text_set(swigCPtr, this, value);
  }

  public String getText() {
    return gphoto2JNI.CameraText_text_get(swigCPtr, this);
  }

  public CameraText() {
    this(gphoto2JNI.new_CameraText(), true);
  }

  private long swigCPtr;
  protected boolean swigCMemOwn;

}
