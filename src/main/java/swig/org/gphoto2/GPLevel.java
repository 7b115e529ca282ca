/*
 * Represents the two native level codes as singleton constants, LOW as 0 and HIGH as 1, and
 * converts between constant and integer through swigValue and swigToEnum.
 */
package swig.org.gphoto2;

public final class GPLevel {
  public final static GPLevel GP_LEVEL_LOW = new GPLevel("GP_LEVEL_LOW", 0);
  public final static GPLevel GP_LEVEL_HIGH = new GPLevel("GP_LEVEL_HIGH", 1);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Codes 0 and 1 match their array slots, so they return by direct index. Any other value fails
   * the range check, finds no match in the scan and throws IllegalArgumentException.
   */
  public static GPLevel swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + GPLevel.class + " with value " + swigValue);
  }

  private GPLevel(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private GPLevel(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private GPLevel(String swigName, GPLevel swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Listing the constants in code order lets the index path in swigToEnum succeed without
   * scanning.
   */
  private static GPLevel[] swigValues = { GP_LEVEL_LOW, GP_LEVEL_HIGH };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
