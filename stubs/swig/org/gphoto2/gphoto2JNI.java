/*
 * Mirrors the SWIG JNI entry points for libgphoto2 structs as plain Java methods with no native
 * library behind them; setters drop their values, so reading a field back after setting it gives 0
 * or null, unlike the real wrappers, which return what was stored.
 */
package swig.org.gphoto2;

// Stand-in for the SWIG JNI class of libgphoto2, which can't be had here (no libgphoto2 and no USB camera):
// every native struct is absent, so each constructor gives a null pointer and each read gives nothing.
public class gphoto2JNI {
  /**
   * Deleting does nothing here, whereas the real wrapper frees the native struct; the pointers
   * handed out by the constructors are 0, so there is nothing to free.
   */
  public final static void delete_CameraText(long jarg1) {}
  public final static void CameraText_text_set(long jarg1, CameraText jarg1_, String jarg2) {}
  public final static String CameraText_text_get(long jarg1, CameraText jarg1_) { return null; }
  public final static long new_CameraText() { return 0; }
  public final static void delete_GPPortInfo(long jarg1) {}
  public final static void GPPortInfo_type_set(long jarg1, GPPortInfo jarg1_, int jarg2) {}
  public final static int GPPortInfo_type_get(long jarg1, GPPortInfo jarg1_) { return 0; }
  public final static void GPPortInfo_name_set(long jarg1, GPPortInfo jarg1_, String jarg2) {}
  public final static String GPPortInfo_name_get(long jarg1, GPPortInfo jarg1_) { return null; }
  public final static void GPPortInfo_path_set(long jarg1, GPPortInfo jarg1_, String jarg2) {}
  public final static String GPPortInfo_path_get(long jarg1, GPPortInfo jarg1_) { return null; }
  public final static void GPPortInfo_library_filename_set(long jarg1, GPPortInfo jarg1_, String jarg2) {}
  public final static String GPPortInfo_library_filename_get(long jarg1, GPPortInfo jarg1_) { return null; }
  public final static long new_GPPortInfo() { return 0; }
  public final static void delete_GPPortSettings(long jarg1) {}
  /**
   * Nested-struct getters such as this one return a zero pointer instead of the address of the
   * embedded settings struct that the real wrapper gives.
   */
  public final static void GPPortSettings_serial_set(long jarg1, GPPortSettings jarg1_, long jarg2, GPPortSettingsSerial jarg2_) {}
  public final static long GPPortSettings_serial_get(long jarg1, GPPortSettings jarg1_) { return 0; }
  public final static void GPPortSettings_usb_set(long jarg1, GPPortSettings jarg1_, long jarg2, GPPortSettingsUSB jarg2_) {}
  public final static long GPPortSettings_usb_get(long jarg1, GPPortSettings jarg1_) { return 0; }
  public final static void GPPortSettings_disk_set(long jarg1, GPPortSettings jarg1_, long jarg2, GPPortSettingsDisk jarg2_) {}
  public final static long GPPortSettings_disk_get(long jarg1, GPPortSettings jarg1_) { return 0; }
  public final static void GPPortSettings_usbdiskdirect_set(long jarg1, GPPortSettings jarg1_, long jarg2, GPPortSettingsUsbDiskDirect jarg2_) {}
  public final static long GPPortSettings_usbdiskdirect_get(long jarg1, GPPortSettings jarg1_) { return 0; }
  public final static void GPPortSettings_usbscsi_set(long jarg1, GPPortSettings jarg1_, long jarg2, GPPortSettingsUsbScsi jarg2_) {}
  public final static long GPPortSettings_usbscsi_get(long jarg1, GPPortSettings jarg1_) { return 0; }
  public final static long new_GPPortSettings() { return 0; }
  public final static void delete_GPPortSettingsSerial(long jarg1) {}
  public final static void GPPortSettingsSerial_port_set(long jarg1, GPPortSettingsSerial jarg1_, String jarg2) {}
  public final static String GPPortSettingsSerial_port_get(long jarg1, GPPortSettingsSerial jarg1_) { return null; }
  public final static void GPPortSettingsSerial_speed_set(long jarg1, GPPortSettingsSerial jarg1_, int jarg2) {}
  public final static int GPPortSettingsSerial_speed_get(long jarg1, GPPortSettingsSerial jarg1_) { return 0; }
  public final static void GPPortSettingsSerial_bits_set(long jarg1, GPPortSettingsSerial jarg1_, int jarg2) {}
  public final static int GPPortSettingsSerial_bits_get(long jarg1, GPPortSettingsSerial jarg1_) { return 0; }
  public final static void GPPortSettingsSerial_parity_set(long jarg1, GPPortSettingsSerial jarg1_, int jarg2) {}
  public final static int GPPortSettingsSerial_parity_get(long jarg1, GPPortSettingsSerial jarg1_) { return 0; }
  public final static void GPPortSettingsSerial_stopbits_set(long jarg1, GPPortSettingsSerial jarg1_, int jarg2) {}
  public final static int GPPortSettingsSerial_stopbits_get(long jarg1, GPPortSettingsSerial jarg1_) { return 0; }
  public final static long new_GPPortSettingsSerial() { return 0; }
  public final static void delete_GPPortSettingsUSB(long jarg1) {}
  public final static void GPPortSettingsUSB_inep_set(long jarg1, GPPortSettingsUSB jarg1_, int jarg2) {}
  public final static int GPPortSettingsUSB_inep_get(long jarg1, GPPortSettingsUSB jarg1_) { return 0; }
  public final static void GPPortSettingsUSB_outep_set(long jarg1, GPPortSettingsUSB jarg1_, int jarg2) {}
  public final static int GPPortSettingsUSB_outep_get(long jarg1, GPPortSettingsUSB jarg1_) { return 0; }
  public final static void GPPortSettingsUSB_intep_set(long jarg1, GPPortSettingsUSB jarg1_, int jarg2) {}
  public final static int GPPortSettingsUSB_intep_get(long jarg1, GPPortSettingsUSB jarg1_) { return 0; }
  public final static void GPPortSettingsUSB_config_set(long jarg1, GPPortSettingsUSB jarg1_, int jarg2) {}
  public final static int GPPortSettingsUSB_config_get(long jarg1, GPPortSettingsUSB jarg1_) { return 0; }
  public final static void GPPortSettingsUSB__interface_set(long jarg1, GPPortSettingsUSB jarg1_, int jarg2) {}
  public final static int GPPortSettingsUSB__interface_get(long jarg1, GPPortSettingsUSB jarg1_) { return 0; }
  public final static void GPPortSettingsUSB_altsetting_set(long jarg1, GPPortSettingsUSB jarg1_, int jarg2) {}
  public final static int GPPortSettingsUSB_altsetting_get(long jarg1, GPPortSettingsUSB jarg1_) { return 0; }
  public final static void GPPortSettingsUSB_maxpacketsize_set(long jarg1, GPPortSettingsUSB jarg1_, int jarg2) {}
  public final static int GPPortSettingsUSB_maxpacketsize_get(long jarg1, GPPortSettingsUSB jarg1_) { return 0; }
  public final static void GPPortSettingsUSB_port_set(long jarg1, GPPortSettingsUSB jarg1_, String jarg2) {}
  public final static String GPPortSettingsUSB_port_get(long jarg1, GPPortSettingsUSB jarg1_) { return null; }
  public final static long new_GPPortSettingsUSB() { return 0; }
  public final static void delete_GPPortSettingsUsbDiskDirect(long jarg1) {}
  public final static void GPPortSettingsUsbDiskDirect_path_set(long jarg1, GPPortSettingsUsbDiskDirect jarg1_, String jarg2) {}
  public final static String GPPortSettingsUsbDiskDirect_path_get(long jarg1, GPPortSettingsUsbDiskDirect jarg1_) { return null; }
  public final static long new_GPPortSettingsUsbDiskDirect() { return 0; }
  public final static void delete__Camera(long jarg1) {}
  /**
   * The _Camera field getters give 0 rather than the pointers stored in the struct.
   */
  public final static void _Camera_port_set(long jarg1, _Camera jarg1_, long jarg2, GPPort jarg2_) {}
  public final static long _Camera_port_get(long jarg1, _Camera jarg1_) { return 0; }
  public final static void _Camera_fs_set(long jarg1, _Camera jarg1_, long jarg2) {}
  public final static long _Camera_fs_get(long jarg1, _Camera jarg1_) { return 0; }
  public final static void _Camera_functions_set(long jarg1, _Camera jarg1_, long jarg2, CameraFunctions jarg2_) {}
  public final static long _Camera_functions_get(long jarg1, _Camera jarg1_) { return 0; }
  public final static void _Camera_pl_set(long jarg1, _Camera jarg1_, long jarg2) {}
  public final static long _Camera_pl_get(long jarg1, _Camera jarg1_) { return 0; }
  public final static void _Camera_pc_set(long jarg1, _Camera jarg1_, long jarg2) {}
  public final static long _Camera_pc_get(long jarg1, _Camera jarg1_) { return 0; }
  public final static long new__Camera() { return 0; }
  public final static void delete__CameraAbilitiesList(long jarg1) {}
  public final static void _CameraAbilitiesList_count_set(long jarg1, _CameraAbilitiesList jarg1_, int jarg2) {}
  /**
   * The abilities list always reports a count of 0, so a loop bounded by this count reads no
   * entries.
   */
  public final static int _CameraAbilitiesList_count_get(long jarg1, _CameraAbilitiesList jarg1_) { return 0; }
  public final static void _CameraAbilitiesList_abilities_set(long jarg1, _CameraAbilitiesList jarg1_, long jarg2, CameraAbilities jarg2_) {}
  public final static long _CameraAbilitiesList_abilities_get(long jarg1, _CameraAbilitiesList jarg1_) { return 0; }
  public final static long new__CameraAbilitiesList() { return 0; }
  public final static void delete__CameraFilesystemFuncs(long jarg1) {}
  public final static void _CameraFilesystemFuncs_file_list_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  /**
   * Each filesystem callback getter returns 0, a null function pointer, where the real struct
   * holds whatever callback was stored.
   */
  public final static long _CameraFilesystemFuncs_file_list_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_folder_list_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_folder_list_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_put_file_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_put_file_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_delete_all_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_delete_all_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_get_info_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_get_info_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_set_info_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_set_info_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_make_dir_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_make_dir_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_remove_dir_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_remove_dir_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_get_file_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_get_file_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_del_file_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_del_file_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_storage_info_func_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_storage_info_func_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static void _CameraFilesystemFuncs_unused_set(long jarg1, _CameraFilesystemFuncs jarg1_, long jarg2) {}
  public final static long _CameraFilesystemFuncs_unused_get(long jarg1, _CameraFilesystemFuncs jarg1_) { return 0; }
  public final static long new__CameraFilesystemFuncs() { return 0; }
  public final static void delete__GPPortInfoList(long jarg1) {}
  public final static void _GPPortInfoList_info_set(long jarg1, _GPPortInfoList jarg1_, long jarg2, GPPortInfo jarg2_) {}
  /**
   * The port info list reads as empty: its info pointer and its count both come back as 0.
   */
  public final static long _GPPortInfoList_info_get(long jarg1, _GPPortInfoList jarg1_) { return 0; }
  public final static void _GPPortInfoList_count_set(long jarg1, _GPPortInfoList jarg1_, long jarg2) {}
  public final static long _GPPortInfoList_count_get(long jarg1, _GPPortInfoList jarg1_) { return 0; }
  public final static long new__GPPortInfoList() { return 0; }
}
