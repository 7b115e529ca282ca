/*
 * Wraps a native address in a long field; getCPtr returns it, giving 0 for null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__GPPort {
    private long swigCPtr;

    protected SWIGTYPE_p_p__GPPort(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__GPPort() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__GPPort obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
