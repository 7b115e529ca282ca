/*
 * Stores one native address set by a constructor; getCPtr returns that value or 0 for a null
 * wrapper.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_unsigned_long {
    private long swigCPtr;

    protected SWIGTYPE_p_unsigned_long(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_unsigned_long() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_unsigned_long obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
