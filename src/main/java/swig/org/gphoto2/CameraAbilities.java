/*
 * Holds a native pointer as a long; getCPtr returns it, or 0 for a null wrapper.
 */
package swig.org.gphoto2;

public class CameraAbilities {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CameraAbilities(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CameraAbilities obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
