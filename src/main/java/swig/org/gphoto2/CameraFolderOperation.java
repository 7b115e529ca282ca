/*
 * Represents folder operations as singleton constants whose codes are single bits: NONE is 0, and
 * DELETE_ALL, PUT_FILE, MAKE_DIR and REMOVE_DIR are 1, 2, 4 and 8. swigValue() exposes the code,
 * toString() the name, and swigToEnum maps a code back to its shared constant. Combined bit masks
 * have no constant of their own.
 */
package swig.org.gphoto2;

public final class CameraFolderOperation {
  public final static CameraFolderOperation GP_FOLDER_OPERATION_NONE = new CameraFolderOperation("GP_FOLDER_OPERATION_NONE", 0);
  public final static CameraFolderOperation GP_FOLDER_OPERATION_DELETE_ALL = new CameraFolderOperation("GP_FOLDER_OPERATION_DELETE_ALL", 1 << 0);
  public final static CameraFolderOperation GP_FOLDER_OPERATION_PUT_FILE = new CameraFolderOperation("GP_FOLDER_OPERATION_PUT_FILE", 1 << 1);
  public final static CameraFolderOperation GP_FOLDER_OPERATION_MAKE_DIR = new CameraFolderOperation("GP_FOLDER_OPERATION_MAKE_DIR", 1 << 2);
  public final static CameraFolderOperation GP_FOLDER_OPERATION_REMOVE_DIR = new CameraFolderOperation("GP_FOLDER_OPERATION_REMOVE_DIR", 1 << 3);

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Because the codes are powers of two, the index shortcut only hits for 0, 1 and 2. For
   * swigToEnum(4), slot 4 holds REMOVE_DIR (8), so the scan returns MAKE_DIR instead, and a mask
   * such as 3 matches nothing and throws IllegalArgumentException.
   */
  public static CameraFolderOperation swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + CameraFolderOperation.class + " with value " + swigValue);
  }

  private CameraFolderOperation(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private CameraFolderOperation(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private CameraFolderOperation(String swigName, CameraFolderOperation swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static CameraFolderOperation[] swigValues = { GP_FOLDER_OPERATION_NONE, GP_FOLDER_OPERATION_DELETE_ALL, GP_FOLDER_OPERATION_PUT_FILE, GP_FOLDER_OPERATION_MAKE_DIR, GP_FOLDER_OPERATION_REMOVE_DIR };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
