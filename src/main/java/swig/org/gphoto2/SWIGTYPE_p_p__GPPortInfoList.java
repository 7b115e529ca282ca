/*
 * Carries one native address, fixed at construction or 0 by default; getCPtr returns 0 for a null
 * argument.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__GPPortInfoList {
    private long swigCPtr;

    protected SWIGTYPE_p_p__GPPortInfoList(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__GPPortInfoList() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__GPPortInfoList obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
