/*
 * Java handle to a native USB settings block: in, out and interrupt endpoint numbers,
 * configuration, interface, alternate setting, maximum packet size and a port string. Every
 * accessor is a direct pass-through of the stored pointer and the value to a matching JNI
 * function, and Java applies no range checks. Instances from the public constructor own and free
 * their native memory, while those returned by GPPortSettings.getUsb do not.
 */
package swig.org.gphoto2;

public class GPPortSettingsUSB {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected GPPortSettingsUSB(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, which GPPortSettings.setUsb passes on as a null pointer.
   */
  protected static long getCPtr(GPPortSettingsUSB obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, and clears ownership before freeing, so concurrent or repeated calls free the
   * block at most once; afterwards every accessor passes address 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gphoto2JNI.delete_GPPortSettingsUSB(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The int is stored as given, so any width or sign limits are applied only on the native side.
   */
  public void setInep(int value) {
    gphoto2JNI.GPPortSettingsUSB_inep_set(swigCPtr, this, value);
  }

  public int getInep() {
    return gphoto2JNI.GPPortSettingsUSB_inep_get(swigCPtr, this);
  }

  public void setOutep(int value) {
    gphoto2JNI.GPPortSettingsUSB_outep_set(swigCPtr, this, value);
  }

  public int getOutep() {
    return gphoto2JNI.GPPortSettingsUSB_outep_get(swigCPtr, this);
  }

  public void setIntep(int value) {
    gphoto2JNI.GPPortSettingsUSB_intep_set(swigCPtr, this, value);
  }

  public int getIntep() {
    return gphoto2JNI.GPPortSettingsUSB_intep_get(swigCPtr, this);
  }

  public void setConfig(int value) {
    gphoto2JNI.GPPortSettingsUSB_config_set(swigCPtr, this, value);
  }

  public int getConfig() {
    return gphoto2JNI.GPPortSettingsUSB_config_get(swigCPtr, this);
  }

  public void set_interface(int value) {
    gphoto2JNI.GPPortSettingsUSB__interface_set(swigCPtr, this, value);
  }

  public int get_interface() {
    return gphoto2JNI.GPPortSettingsUSB__interface_get(swigCPtr, this);
  }

  public void setAltsetting(int value) {
    gphoto2JNI.GPPortSettingsUSB_altsetting_set(swigCPtr, this, value);
  }

  public int getAltsetting() {
    return gphoto2JNI.GPPortSettingsUSB_altsetting_get(swigCPtr, this);
  }

  public void setMaxpacketsize(int value) {
    gphoto2JNI.GPPortSettingsUSB_maxpacketsize_set(swigCPtr, this, value);
  }

  public int getMaxpacketsize() {
    return gphoto2JNI.GPPortSettingsUSB_maxpacketsize_get(swigCPtr, this);
  }

  public void setPort(String value) {
    gphoto2JNI.GPPortSettingsUSB_port_set(swigCPtr, this, value);
  }

  public String getPort() {
    return gphoto2JNI.GPPortSettingsUSB_port_get(swigCPtr, this);
  }

  public GPPortSettingsUSB() {
    // Allocates a new native block and takes ownership of it.
    this(gphoto2JNI.new_GPPortSettingsUSB(), true);
  }

}
