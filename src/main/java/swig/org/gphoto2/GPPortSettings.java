/*
 * Java handle to a native port-settings structure whose members are the serial, USB, disk, USB
 * disk direct and USB SCSI setting blocks. Each getter wraps the native pointer it gets back in a
 * non-owning object, and each setter passes both the raw pointer of the given block and the Java
 * object itself to the native side. Only an instance built with the public constructor owns its
 * native memory; delete frees it once and zeroes the pointer, and finalize calls delete as a
 * fallback.
 */
package swig.org.gphoto2;

public class GPPortSettings {
  /**
   * Native address; becomes 0 after delete, and every later call then passes 0 to the native side.
   */
  private long swigCPtr;
  /**
   * True only when this wrapper must free the native memory; it is cleared before the native free
   * so that no later call can repeat it.
   */
  protected boolean swigCMemOwn;

  protected GPPortSettings(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps a null wrapper to address 0, so a null Java argument reaches the native side as a null
   * pointer.
   */
  protected static long getCPtr(GPPortSettings obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that two threads cannot both see a nonzero pointer and free it twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        gphoto2JNI.delete_GPPortSettings(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setSerial(GPPortSettingsSerial value) {
    // Passing the Java object along with its address keeps that object reachable for the duration
    // of the native call.
    gphoto2JNI.GPPortSettings_serial_set(swigCPtr, this, GPPortSettingsSerial.getCPtr(value), value);
  }

  /**
   * The wrapper is built with ownership false, so deleting or finalizing it never frees anything;
   * a native result of 0 comes back as null.
   */
  public GPPortSettingsSerial getSerial() {
    long cPtr = gphoto2JNI.GPPortSettings_serial_get(swigCPtr, this);
    return (cPtr == 0) ? null : new GPPortSettingsSerial(cPtr, false);
  }

  public void setUsb(GPPortSettingsUSB value) {
    gphoto2JNI.GPPortSettings_usb_set(swigCPtr, this, GPPortSettingsUSB.getCPtr(value), value);
  }

  public GPPortSettingsUSB getUsb() {
    long cPtr = gphoto2JNI.GPPortSettings_usb_get(swigCPtr, this);
    return (cPtr == 0) ? null : new GPPortSettingsUSB(cPtr, false);
  }

  public void setDisk(GPPortSettingsDisk value) {
    gphoto2JNI.GPPortSettings_disk_set(swigCPtr, this, GPPortSettingsDisk.getCPtr(value), value);
  }

  public GPPortSettingsDisk getDisk() {
    long cPtr = gphoto2JNI.GPPortSettings_disk_get(swigCPtr, this);
    return (cPtr == 0) ? null : new GPPortSettingsDisk(cPtr, false);
  }

  public void setUsbdiskdirect(GPPortSettingsUsbDiskDirect value) {
    gphoto2JNI.GPPortSettings_usbdiskdirect_set(swigCPtr, this, GPPortSettingsUsbDiskDirect.getCPtr(value), value);
  }

  public GPPortSettingsUsbDiskDirect getUsbdiskdirect() {
    long cPtr = gphoto2JNI.GPPortSettings_usbdiskdirect_get(swigCPtr, this);
    return (cPtr == 0) ? null : new GPPortSettingsUsbDiskDirect(cPtr, false);
  }

  public void setUsbscsi(GPPortSettingsUsbScsi value) {
    gphoto2JNI.GPPortSettings_usbscsi_set(swigCPtr, this, GPPortSettingsUsbScsi.getCPtr(value), value);
  }

  public GPPortSettingsUsbScsi getUsbscsi() {
    long cPtr = gphoto2JNI.GPPortSettings_usbscsi_get(swigCPtr, this);
    return (cPtr == 0) ? null : new GPPortSettingsUsbScsi(cPtr, false);
  }

  public GPPortSettings() {
    // Allocates a new native structure and takes ownership, so delete or finalize will free it.
    this(gphoto2JNI.new_GPPortSettings(), true);
  }

}
