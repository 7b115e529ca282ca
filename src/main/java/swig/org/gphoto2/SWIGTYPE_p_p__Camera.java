/*
 * Keeps a native address in a long field; getCPtr returns that field, or 0 for a null wrapper.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__Camera {
    private long swigCPtr;

    protected SWIGTYPE_p_p__Camera(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__Camera() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__Camera obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
