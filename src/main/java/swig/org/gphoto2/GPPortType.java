/*
 * Enumeration of port transport kinds, each bound to an explicit integer: 0 for none, then powers
 * of two from 1 to 64, with 2 not used. swigValue gives the integer for JNI, and swigToEnum maps
 * an integer back to the shared constant.
 */
package swig.org.gphoto2;

public final class GPPortType {
  public final static GPPortType GP_PORT_NONE = new GPPortType("GP_PORT_NONE", 0);
  public final static GPPortType GP_PORT_SERIAL = new GPPortType("GP_PORT_SERIAL", 1);
  public final static GPPortType GP_PORT_USB = new GPPortType("GP_PORT_USB", 4);
  public final static GPPortType GP_PORT_DISK = new GPPortType("GP_PORT_DISK", 8);
  public final static GPPortType GP_PORT_PTPIP = new GPPortType("GP_PORT_PTPIP", 16);
  public final static GPPortType GP_PORT_USB_DISK_DIRECT = new GPPortType("GP_PORT_USB_DISK_DIRECT", 32);
  public final static GPPortType GP_PORT_USB_SCSI = new GPPortType("GP_PORT_USB_SCSI", 64);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The index fast path succeeds only for 0 and 1, the entries whose value equals their position.
   * For example 4 reads swigValues[4], which is PTPIP with value 16, so the check fails and the
   * scan finds USB at index 2. A value such as 5 matches nothing and throws.
   */
  public static GPPortType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + GPPortType.class + " with value " + swigValue);
  }

  private GPPortType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private GPPortType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private GPPortType(String swigName, GPPortType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Must stay below the constants, because an array declared earlier would be filled with nulls.
   */
  private static GPPortType[] swigValues = { GP_PORT_NONE, GP_PORT_SERIAL, GP_PORT_USB, GP_PORT_DISK, GP_PORT_PTPIP, GP_PORT_USB_DISK_DIRECT, GP_PORT_USB_SCSI };
  /**
   * This runs after all constants are built, so resetting the counter leaves their values
   * unchanged.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
