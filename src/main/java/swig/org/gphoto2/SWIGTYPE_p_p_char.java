/*
 * Stores a native address as a long; getCPtr reads it back, and a null wrapper yields 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p_char {
    private long swigCPtr;

    protected SWIGTYPE_p_p_char(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p_char() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p_char obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
