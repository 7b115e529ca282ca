/*
 * Maps the native storage-type integer codes to a fixed set of singleton Java constants, each
 * pairing a name with its code. swigToEnum turns a code back into its constant, while swigValue
 * and toString read a constant's code and name.
 */
package swig.org.gphoto2;

public final class CameraStorageType {
  public final static CameraStorageType GP_STORAGEINFO_ST_UNKNOWN = new CameraStorageType("GP_STORAGEINFO_ST_UNKNOWN", 0);
  public final static CameraStorageType GP_STORAGEINFO_ST_FIXED_ROM = new CameraStorageType("GP_STORAGEINFO_ST_FIXED_ROM", 1);
  public final static CameraStorageType GP_STORAGEINFO_ST_REMOVABLE_ROM = new CameraStorageType("GP_STORAGEINFO_ST_REMOVABLE_ROM", 2);
  public final static CameraStorageType GP_STORAGEINFO_ST_FIXED_RAM = new CameraStorageType("GP_STORAGEINFO_ST_FIXED_RAM", 3);
  public final static CameraStorageType GP_STORAGEINFO_ST_REMOVABLE_RAM = new CameraStorageType("GP_STORAGEINFO_ST_REMOVABLE_RAM", 4);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Looks up by array index first when the code equals its slot, as all codes here do (0 to 4), so
   * 3 returns swigValues[3], FIXED_RAM. Otherwise it scans the array, and it throws
   * IllegalArgumentException for a code no constant holds, such as -1 or 5.
   */
  public static CameraStorageType swigToEnum(int swigValue) {
    // The range checks come before the array access, so an out-of-range code skips the index path
    // without an ArrayIndexOutOfBoundsException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CameraStorageType.class + " with value " + swigValue);
  }

  private CameraStorageType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Sets swigNext to one past this code, so a later constant built with the name-only constructor
   * would take the next number.
   */
  private CameraStorageType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private CameraStorageType(String swigName, CameraStorageType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must stay after the constant declarations, because static fields initialize in textual order.
   */
  private static CameraStorageType[] swigValues = { GP_STORAGEINFO_ST_UNKNOWN, GP_STORAGEINFO_ST_FIXED_ROM, GP_STORAGEINFO_ST_REMOVABLE_ROM, GP_STORAGEINFO_ST_FIXED_RAM, GP_STORAGEINFO_ST_REMOVABLE_RAM };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
