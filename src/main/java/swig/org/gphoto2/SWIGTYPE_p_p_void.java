/*
 * Holds a native address with no further state; getCPtr returns it, or 0 when the wrapper is null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p_void {
    private long swigCPtr;

    protected SWIGTYPE_p_p_void(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p_void() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p_void obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
