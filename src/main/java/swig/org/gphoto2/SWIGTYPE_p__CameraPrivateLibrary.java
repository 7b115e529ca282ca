/*
 * Typed, non-owning carrier for a native address; the no-argument constructor yields 0, and
 * getCPtr returns the stored address, or 0 for null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p__CameraPrivateLibrary {
  private long swigCPtr;

  protected SWIGTYPE_p__CameraPrivateLibrary(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p__CameraPrivateLibrary() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p__CameraPrivateLibrary obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
