/*
 * Keeps the pointer and ownership flag given to its constructor; getCPtr maps null to 0.
 */
package swig.org.gphoto2;

public class CameraFunctions {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CameraFunctions(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CameraFunctions obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
