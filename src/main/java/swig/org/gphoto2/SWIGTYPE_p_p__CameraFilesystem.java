/*
 * Wraps one native address with no methods of its own beyond getCPtr, which returns 0 for a null
 * wrapper.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__CameraFilesystem {
    private long swigCPtr;

    protected SWIGTYPE_p_p__CameraFilesystem(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__CameraFilesystem() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__CameraFilesystem obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
