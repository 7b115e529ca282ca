/*
 * Carries a native address set at construction, or 0 from the no-argument constructor; getCPtr
 * yields 0 for null.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__CameraAbilitiesList {
    private long swigCPtr;

    protected SWIGTYPE_p_p__CameraAbilitiesList(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__CameraAbilitiesList() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__CameraAbilitiesList obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
