/*
 * Keeps one native address in a long; getCPtr hands it out, with null mapped to 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_size_t {
    private long swigCPtr;

    protected SWIGTYPE_p_size_t(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_size_t() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_size_t obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
