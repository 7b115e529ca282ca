/*
 * Keeps one native address in swigCPtr, 0 when built with no arguments; getCPtr returns it, or 0
 * if handed null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__CameraStorageInformation {
    private long swigCPtr;

    protected SWIGTYPE_p_p__CameraStorageInformation(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__CameraStorageInformation() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__CameraStorageInformation obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
