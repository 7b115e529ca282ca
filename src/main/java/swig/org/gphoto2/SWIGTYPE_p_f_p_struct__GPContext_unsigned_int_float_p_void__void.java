/*
 * Holds one native address as a long; getCPtr reads it back from an instance, and turns a null
 * instance into 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_f_p_struct__GPContext_unsigned_int_float_p_void__void {
    private long swigCPtr;

    protected SWIGTYPE_p_f_p_struct__GPContext_unsigned_int_float_p_void__void(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_f_p_struct__GPContext_unsigned_int_float_p_void__void() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_f_p_struct__GPContext_unsigned_int_float_p_void__void obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
