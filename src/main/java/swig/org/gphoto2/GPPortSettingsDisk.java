/*
 * Wraps one pointer value and an ownership flag set at construction; getCPtr yields 0 for a null
 * argument.
 */
package swig.org.gphoto2;

public class GPPortSettingsDisk {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected GPPortSettingsDisk(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GPPortSettingsDisk obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
