/*
 * Holds a native address as a long; getCPtr extracts it so callers can pass it on, with null
 * becoming 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__CameraFile {
    private long swigCPtr;

    protected SWIGTYPE_p_p__CameraFile(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__CameraFile() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__CameraFile obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
