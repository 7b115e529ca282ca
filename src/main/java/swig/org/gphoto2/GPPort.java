/*
 * Stores a C pointer value; getCPtr reads it back, answering 0 for null.
 */
package swig.org.gphoto2;

public class GPPort {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected GPPort(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GPPort obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
