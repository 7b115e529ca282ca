/*
 * Two-value enumeration of version-report detail, exchanged with native code as integers. SHORT is
 * fixed at 0, and its constructor leaves the counter at 1, which VERBOSE then takes. swigToEnum
 * resolves 0 and 1 through the index fast path and throws IllegalArgumentException for any other
 * value.
 */
package swig.org.gphoto2;

public final class GPVersionVerbosity {
  public final static GPVersionVerbosity GP_VERSION_SHORT = new GPVersionVerbosity("GP_VERSION_SHORT", 0);
  public final static GPVersionVerbosity GP_VERSION_VERBOSE = new GPVersionVerbosity("GP_VERSION_VERBOSE");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static GPVersionVerbosity swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + GPVersionVerbosity.class + " with value " + swigValue);
  }

  private GPVersionVerbosity(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private GPVersionVerbosity(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  /**
   * Alias constructor: copies another constant's value and moves the counter past it.
   */
  private GPVersionVerbosity(String swigName, GPVersionVerbosity swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static GPVersionVerbosity[] swigValues = { GP_VERSION_SHORT, GP_VERSION_VERBOSE };
  /**
   * Static initializers run in text order, so this reset happens after both constants have already
   * taken their values.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
