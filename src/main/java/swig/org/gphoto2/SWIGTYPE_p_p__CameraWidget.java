/*
 * Holds a single native address as a long; getCPtr returns it and maps a null wrapper to 0.
 */
package swig.org.gphoto2;

public class SWIGTYPE_p_p__CameraWidget {
    private long swigCPtr;

    protected SWIGTYPE_p_p__CameraWidget(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_p__CameraWidget() {
        this.swigCPtr = 0;
    }

    protected static long getCPtr(SWIGTYPE_p_p__CameraWidget obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
