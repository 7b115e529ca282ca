/*
 * Opaque native address holder with no accessors; the boolean constructor flag has no effect, and
 * getCPtr returns 0 for null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p__CameraList {
  private long swigCPtr;

  protected SWIGTYPE_p__CameraList(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p__CameraList() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p__CameraList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
