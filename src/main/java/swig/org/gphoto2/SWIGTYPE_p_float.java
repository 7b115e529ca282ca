/*
 * Wraps a raw native address with no other state; getCPtr returns it, or 0 when passed null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_float {
    private long swigCPtr;

    protected SWIGTYPE_p_float(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_float() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_float obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
