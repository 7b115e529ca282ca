/*
 * Wraps a native address as a long field; getCPtr returns it, and null becomes 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_time_t {
    private long swigCPtr;

    protected SWIGTYPE_p_time_t(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_time_t() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_time_t obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
