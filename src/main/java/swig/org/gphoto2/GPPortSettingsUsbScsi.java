/*
 * A long pointer plus an ownership flag, fixed at construction; getCPtr returns the pointer, or 0
 * when given null.
 */
package swig.org.gphoto2;

public class GPPortSettingsUsbScsi {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected GPPortSettingsUsbScsi(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GPPortSettingsUsbScsi obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
