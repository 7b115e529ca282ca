/*
 * Wraps a native structure that is held only as a long address, and gives Java a get/set pair for
 * each of its slots through static calls on gphoto2JNI, which receive both the address and this
 * object. The public constructor asks the native side to allocate a structure and takes ownership
 * of it. delete frees the structure at most once and zeroes the address, and finalize calls delete
 * when the object is collected. Setters pass the native address of the wrapper they are given.
 * Getters wrap the returned address in a new non-owning object, or return null when it is zero.
 */
package swig.org.gphoto2;

public class _CameraFilesystemFuncs {
  /**
   * True when this object must free the native structure. delete clears it before the native free,
   * so a second call cannot free the same memory again.
   */
  protected boolean swigCMemOwn;
  /**
   * Native address of the wrapped structure. Zero means nothing is attached, either because it was
   * built with zero or because delete has run; after that, every accessor passes zero to the
   * native side.
   */
  private long swigCPtr;

  /**
   * The caller decides ownership. Passing false makes delete only drop the address without freeing
   * the native memory, while the public constructor passes true.
   */
  protected _CameraFilesystemFuncs(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null object, so a caller can hand a null wrapper to a native call as a zero
   * address without dereferencing it here.
   */
  protected static long getCPtr(_CameraFilesystemFuncs obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs when the object is collected. Because delete checks and zeroes the address, an earlier
   * explicit delete turns this into a no-op.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that two threads, or a thread and the finalizer, cannot both see a nonzero
   * owned address and free it twice. Non-owning instances skip the native free but still have
   * their address zeroed.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before the native call. If the free throws, the address stays set
        // but ownership is already gone, so a later delete only zeroes it.
        swigCMemOwn = false;
        gphoto2JNI.delete__CameraFilesystemFuncs(swigCPtr);
      }
      // Zeroed for owning and borrowed instances alike, so later accessors do not keep using a
      // stale address.
      swigCPtr = 0;
    }
  }

  /**
   * Stores only the native address of value, or 0 when value is null. This object keeps no
   * reference to the Java wrapper that was passed in.
   */
  public void setFile_list_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraList_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_file_list_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraList_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraList_p_void_p_struct__GPContext__int getFile_list_func() {
    // The slot is read fresh from native memory on every call, so it reflects changes made by
    // native code as well as by the setter.
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_file_list_func_get(swigCPtr, this);
    // Each call builds a new wrapper with ownership false, so two calls give distinct Java objects
    // for the same address, and dropping them never frees native memory. A zero slot comes back as
    // null rather than as a wrapper holding 0.
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraList_p_void_p_struct__GPContext__int(cPtr, false);
  }

  public void setFolder_list_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraList_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_folder_list_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraList_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraList_p_void_p_struct__GPContext__int getFolder_list_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_folder_list_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraList_p_void_p_struct__GPContext__int(cPtr, false);
  }

  public void setPut_file_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraFile_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_put_file_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraFile_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraFile_p_void_p_struct__GPContext__int getPut_file_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_put_file_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_struct__CameraFile_p_void_p_struct__GPContext__int(cPtr, false);
  }

  /**
   * Same set/get pattern as above. Only the wrapper type changes from slot to slot, and the type a
   * setter takes matches the type its getter returns.
   */
  public void setDelete_all_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_delete_all_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_void_p_struct__GPContext__int getDelete_all_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_delete_all_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_void_p_struct__GPContext__int(cPtr, false);
  }

  public void setGet_info_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_struct__CameraFileInfo_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_get_info_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_struct__CameraFileInfo_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_struct__CameraFileInfo_p_void_p_struct__GPContext__int getGet_info_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_get_info_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_struct__CameraFileInfo_p_void_p_struct__GPContext__int(cPtr, false);
  }

  public void setSet_info_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_struct__CameraFileInfo_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_set_info_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_struct__CameraFileInfo_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_struct__CameraFileInfo_p_void_p_struct__GPContext__int getSet_info_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_set_info_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_struct__CameraFileInfo_p_void_p_struct__GPContext__int(cPtr, false);
  }

  public void setMake_dir_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_make_dir_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int getMake_dir_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_make_dir_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int(cPtr, false);
  }

  public void setRemove_dir_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_remove_dir_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int getRemove_dir_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_remove_dir_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int(cPtr, false);
  }

  /**
   * Follows the same pattern. A value stored here through a wrapper of this type is read back by
   * getGet_file_func as a new non-owning wrapper of that same type.
   */
  public void setGet_file_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_enum_CameraFileType_p_struct__CameraFile_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_get_file_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_enum_CameraFileType_p_struct__CameraFile_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_enum_CameraFileType_p_struct__CameraFile_p_void_p_struct__GPContext__int getGet_file_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_get_file_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_enum_CameraFileType_p_struct__CameraFile_p_void_p_struct__GPContext__int(cPtr, false);
  }

  public void setDel_file_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_del_file_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int getDel_file_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_del_file_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_void_p_struct__GPContext__int(cPtr, false);
  }

  /**
   * Follows the same pattern. Passing null stores a zero address, and the matching getter then
   * returns null.
   */
  public void setStorage_info_func(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_p_struct__CameraStorageInformation_p_int_p_void_p_struct__GPContext__int value) {
    gphoto2JNI._CameraFilesystemFuncs_storage_info_func_set(swigCPtr, this, SWIGTYPE_p_f_p_struct__CameraFilesystem_p_p_struct__CameraStorageInformation_p_int_p_void_p_struct__GPContext__int.getCPtr(value));
  }

  public SWIGTYPE_p_f_p_struct__CameraFilesystem_p_p_struct__CameraStorageInformation_p_int_p_void_p_struct__GPContext__int getStorage_info_func() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_storage_info_func_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_f_p_struct__CameraFilesystem_p_p_struct__CameraStorageInformation_p_int_p_void_p_struct__GPContext__int(cPtr, false);
  }

  /**
   * Same pattern for this last slot. The getter returns null when the native side reports a zero
   * address.
   */
  public void setUnused(SWIGTYPE_p_p_void value) {
    gphoto2JNI._CameraFilesystemFuncs_unused_set(swigCPtr, this, SWIGTYPE_p_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_p_void getUnused() {
    long cPtr = gphoto2JNI._CameraFilesystemFuncs_unused_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_p_void(cPtr, false);
  }

  /**
   * Allocates through the native side and passes true. This is the only shown construction path
   * that takes ownership, so only instances made here have their memory freed by delete.
   */
  public _CameraFilesystemFuncs() {
    this(gphoto2JNI.new__CameraFilesystemFuncs(), true);
  }

}
