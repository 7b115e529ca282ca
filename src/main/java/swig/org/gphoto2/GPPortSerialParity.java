/*
 * Type-safe enumeration of serial parity modes, pairing each constant with a name and the integer
 * sent across JNI. swigToEnum maps an integer back to the shared constant instance, so constants
 * can be compared by identity. Values are assigned in declaration order: OFF is set to 0
 * explicitly, then EVEN and ODD each take the running counter, giving 1 and 2.
 */
package swig.org.gphoto2;

public final class GPPortSerialParity {
  public final static GPPortSerialParity GP_PORT_SERIAL_PARITY_OFF = new GPPortSerialParity("GP_PORT_SERIAL_PARITY_OFF", 0);
  public final static GPPortSerialParity GP_PORT_SERIAL_PARITY_EVEN = new GPPortSerialParity("GP_PORT_SERIAL_PARITY_EVEN");
  public final static GPPortSerialParity GP_PORT_SERIAL_PARITY_ODD = new GPPortSerialParity("GP_PORT_SERIAL_PARITY_ODD");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The fast path treats the value as an array index, which works here because the values run 0,
   * 1, 2 in array order; otherwise a linear scan runs, and an unmatched value such as 5 throws
   * IllegalArgumentException.
   */
  public static GPPortSerialParity swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + GPPortSerialParity.class + " with value " + swigValue);
  }

  private GPPortSerialParity(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private GPPortSerialParity(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private GPPortSerialParity(String swigName, GPPortSerialParity swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must stay below the constants, because static fields initialize in text order and an array
   * declared earlier would capture nulls.
   */
  private static GPPortSerialParity[] swigValues = { GP_PORT_SERIAL_PARITY_OFF, GP_PORT_SERIAL_PARITY_EVEN, GP_PORT_SERIAL_PARITY_ODD };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
