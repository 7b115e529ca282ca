/*
 * Keeps one pointer value as a long; getCPtr returns it, mapping a null reference to 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_struct__CameraFileInfo_p_void_p_struct__GPContext__int {
    private long swigCPtr;

    protected SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_struct__CameraFileInfo_p_void_p_struct__GPContext__int(long cPtr, boolean futureUse) {
        // The boolean parameter has no effect on the stored value.
        this.swigCPtr = cPtr;
    }

    /**
     * An instance made this way also reports 0, so getCPtr cannot tell it from null.
     */
    protected SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_struct__CameraFileInfo_p_void_p_struct__GPContext__int() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_f_p_struct__CameraFilesystem_p_q_const__char_p_q_const__char_p_struct__CameraFileInfo_p_void_p_struct__GPContext__int obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
