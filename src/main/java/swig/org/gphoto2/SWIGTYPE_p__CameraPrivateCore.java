/*
 * Gives a native address its own Java type, so only parameters of this type accept it; it owns
 * nothing, and getCPtr returns 0 for null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p__CameraPrivateCore {
  private long swigCPtr;

  protected SWIGTYPE_p__CameraPrivateCore(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p__CameraPrivateCore() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p__CameraPrivateCore obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
