/*
 * Represents camera operations as singleton constants with single-bit codes: NONE is 0, and
 * CAPTURE_IMAGE, CAPTURE_VIDEO, CAPTURE_AUDIO, CAPTURE_PREVIEW and CONFIG are 1, 2, 4, 8 and 16.
 * swigValue() and toString() return the code and the name. swigToEnum resolves a code to the one
 * shared instance, so results can be compared by identity.
 */
package swig.org.gphoto2;

public final class CameraOperation {
  public final static CameraOperation GP_OPERATION_NONE = new CameraOperation("GP_OPERATION_NONE", 0);
  public final static CameraOperation GP_OPERATION_CAPTURE_IMAGE = new CameraOperation("GP_OPERATION_CAPTURE_IMAGE", 1 << 0);
  public final static CameraOperation GP_OPERATION_CAPTURE_VIDEO = new CameraOperation("GP_OPERATION_CAPTURE_VIDEO", 1 << 1);
  public final static CameraOperation GP_OPERATION_CAPTURE_AUDIO = new CameraOperation("GP_OPERATION_CAPTURE_AUDIO", 1 << 2);
  public final static CameraOperation GP_OPERATION_CAPTURE_PREVIEW = new CameraOperation("GP_OPERATION_CAPTURE_PREVIEW", 1 << 3);
  public final static CameraOperation GP_OPERATION_CONFIG = new CameraOperation("GP_OPERATION_CONFIG", 1 << 4);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The slot lookup succeeds only for 0, 1 and 2, while 4, 8 and 16 fall through to the linear
   * scan. For example, swigToEnum(16) returns CONFIG at the sixth entry, and a code that is not
   * exactly one listed value, such as 5, throws IllegalArgumentException.
   */
  public static CameraOperation swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CameraOperation.class + " with value " + swigValue);
  }

  private CameraOperation(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private CameraOperation(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private CameraOperation(String swigName, CameraOperation swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static CameraOperation[] swigValues = { GP_OPERATION_NONE, GP_OPERATION_CAPTURE_IMAGE, GP_OPERATION_CAPTURE_VIDEO, GP_OPERATION_CAPTURE_AUDIO, GP_OPERATION_CAPTURE_PREVIEW, GP_OPERATION_CONFIG };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
