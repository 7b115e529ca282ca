/*
 * Represents the three storage access modes (read-write, read-only, and read-only with delete) as
 * singleton constants coded 0, 1 and 2. swigValue() gives the code, toString() gives the name, and
 * swigToEnum converts a code back into the matching constant.
 */
package swig.org.gphoto2;

public final class CameraStorageAccessType {
  public final static CameraStorageAccessType GP_STORAGEINFO_AC_READWRITE = new CameraStorageAccessType("GP_STORAGEINFO_AC_READWRITE", 0);
  public final static CameraStorageAccessType GP_STORAGEINFO_AC_READONLY = new CameraStorageAccessType("GP_STORAGEINFO_AC_READONLY", 1);
  public final static CameraStorageAccessType GP_STORAGEINFO_AC_READONLY_WITH_DELETE = new CameraStorageAccessType("GP_STORAGEINFO_AC_READONLY_WITH_DELETE", 2);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Each code equals its position in swigValues, so 0 to 2 are found by direct indexing without
   * the scan. Anything else, such as 3, reaches the scan, finds no match and throws
   * IllegalArgumentException.
   */
  public static CameraStorageAccessType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CameraStorageAccessType.class + " with value " + swigValue);
  }

  /**
   * Assigns the next sequential code and advances the counter, so a constant declared this way
   * after one with an explicit value gets that value plus one.
   */
  private CameraStorageAccessType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private CameraStorageAccessType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private CameraStorageAccessType(String swigName, CameraStorageAccessType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static CameraStorageAccessType[] swigValues = { GP_STORAGEINFO_AC_READWRITE, GP_STORAGEINFO_AC_READONLY, GP_STORAGEINFO_AC_READONLY_WITH_DELETE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
