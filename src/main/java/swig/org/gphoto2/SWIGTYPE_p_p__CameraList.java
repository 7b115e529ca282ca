/*
 * Stores a native address set once in a constructor; getCPtr reads it and treats a null wrapper as
 * 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__CameraList {
    private long swigCPtr;

    protected SWIGTYPE_p_p__CameraList(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__CameraList() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__CameraList obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
