/*
 * Stores one native address as a long, and getCPtr maps a null wrapper to 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_int {
    private long swigCPtr;

    protected SWIGTYPE_p_int(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_int() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_int obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
