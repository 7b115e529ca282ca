/*
 * Defines a fixed set of camera event constants, each carrying an int value and a name, with
 * swigToEnum mapping an int back to its constant. Each constant takes the next value from
 * swigNext, so in declaration order they get 0 to 4, from GP_EVENT_UNKNOWN to
 * GP_EVENT_CAPTURE_COMPLETE. The constants are built before swigNext's own initializer runs and
 * rely on its default of 0.
 */
package swig.org.gphoto2;

public final class CameraEventType {
  public final static CameraEventType GP_EVENT_UNKNOWN = new CameraEventType("GP_EVENT_UNKNOWN");
  public final static CameraEventType GP_EVENT_TIMEOUT = new CameraEventType("GP_EVENT_TIMEOUT");
  public final static CameraEventType GP_EVENT_FILE_ADDED = new CameraEventType("GP_EVENT_FILE_ADDED");
  public final static CameraEventType GP_EVENT_FOLDER_ADDED = new CameraEventType("GP_EVENT_FOLDER_ADDED");
  public final static CameraEventType GP_EVENT_CAPTURE_COMPLETE = new CameraEventType("GP_EVENT_CAPTURE_COMPLETE");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the array index first, then scans, then throws. Example: 2 returns GP_EVENT_FILE_ADDED
   * at once, while 7 fails both lookups and throws.
   */
  public static CameraEventType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CameraEventType.class + " with value " + swigValue);
  }

  private CameraEventType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Gives a constant an explicit value; constants declared after it are numbered from that value
   * plus one.
   */
  private CameraEventType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private CameraEventType(String swigName, CameraEventType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Kept in value order so the index lookup in swigToEnum succeeds.
   */
  private static CameraEventType[] swigValues = { GP_EVENT_UNKNOWN, GP_EVENT_TIMEOUT, GP_EVENT_FILE_ADDED, GP_EVENT_FOLDER_ADDED, GP_EVENT_CAPTURE_COMPLETE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
