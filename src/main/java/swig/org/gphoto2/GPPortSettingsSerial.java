/*
 * Java handle to a native serial-port settings block holding a port string, speed, data bits,
 * parity and stop bits. Each accessor forwards the stored pointer to a matching JNI call. Parity
 * crosses as its integer value and is turned back into a constant with
 * GPPortSerialParity.swigToEnum. Only instances from the public constructor free native memory.
 */
package swig.org.gphoto2;

public class GPPortSettingsSerial {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected GPPortSettingsSerial(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GPPortSettingsSerial obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees at most once: the ownership flag is cleared first and the pointer is zeroed afterwards,
   * so a repeated call does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gphoto2JNI.delete_GPPortSettingsSerial(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setPort(String value) {
    gphoto2JNI.GPPortSettingsSerial_port_set(swigCPtr, this, value);
  }

  public String getPort() {
    return gphoto2JNI.GPPortSettingsSerial_port_get(swigCPtr, this);
  }

  public void setSpeed(int value) {
    gphoto2JNI.GPPortSettingsSerial_speed_set(swigCPtr, this, value);
  }

  public int getSpeed() {
    return gphoto2JNI.GPPortSettingsSerial_speed_get(swigCPtr, this);
  }

  public void setBits(int value) {
    gphoto2JNI.GPPortSettingsSerial_bits_set(swigCPtr, this, value);
  }

  public int getBits() {
    return gphoto2JNI.GPPortSettingsSerial_bits_get(swigCPtr, this);
  }

  public void setParity(GPPortSerialParity value) {
    // A null parity throws NullPointerException here, before any native call is made.
    gphoto2JNI.GPPortSettingsSerial_parity_set(swigCPtr, this, value.swigValue());
  }

  public GPPortSerialParity getParity() {
    // A native value other than 0, 1 or 2 makes swigToEnum throw IllegalArgumentException.
    return GPPortSerialParity.swigToEnum(gphoto2JNI.GPPortSettingsSerial_parity_get(swigCPtr, this));
  }

  public void setStopbits(int value) {
    gphoto2JNI.GPPortSettingsSerial_stopbits_set(swigCPtr, this, value);
  }

  public int getStopbits() {
    return gphoto2JNI.GPPortSettingsSerial_stopbits_get(swigCPtr, this);
  }

  public GPPortSettingsSerial() {
    // Allocates a new native block and owns it; blocks obtained from GPPortSettings.getSerial do
    // not own theirs.
    this(gphoto2JNI.new_GPPortSettingsSerial(), true);
  }

}
