/*
 * Carries a native address in swigCPtr; the no-argument constructor leaves it at 0, and getCPtr
 * gives 0 for null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_f_p_struct__GPContext_unsigned_int_p_void__void {
    private long swigCPtr;

    protected SWIGTYPE_p_f_p_struct__GPContext_unsigned_int_p_void__void(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_f_p_struct__GPContext_unsigned_int_p_void__void() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_f_p_struct__GPContext_unsigned_int_p_void__void obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
