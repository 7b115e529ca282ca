/*
 * Wraps a native record known only by the address in swigCPtr, and forwards get/set calls for its
 * port, fs, functions, pl and pc fields to gphoto2JNI with that address and this wrapper. The
 * public constructor allocates the record and owns it; delete frees an owned record once and
 * zeroes the address, and finalize calls delete. Getters wrap returned addresses with a false
 * ownership flag, or return null for 0.
 */
package swig.org.gphoto2;

public class _Camera {
    /**
     * True only while this wrapper must free the native record; cleared before freeing so the free
     * runs at most once.
     */
    protected boolean swigCMemOwn;
    private long swigCPtr;

    protected _Camera(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * A null argument gives 0, so setters pass a zero address for null.
     */
    protected static long getCPtr(_Camera camera) {
        return camera == null ? 0 : camera.swigCPtr;
    }

    /**
     * Lets garbage collection free an owned record that was never deleted explicitly.
     */
    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so two callers cannot both free the record; after the first call swigCPtr is 0
     * and later calls do nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                gphoto2JNI.delete__Camera(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public void setPort(GPPort port) {
        gphoto2JNI._Camera_port_set(this.swigCPtr, this, GPPort.getCPtr(port), port);
    }

    public GPPort getPort() {
        // An address of 0 becomes null instead of a wrapper.
        long cPtr = gphoto2JNI._Camera_port_get(this.swigCPtr, this);
        return cPtr == 0 ? null : new GPPort(cPtr, false);
    }

    public void setFs(SWIGTYPE_p__CameraFilesystem filesystem) {
        gphoto2JNI._Camera_fs_set(this.swigCPtr, this, SWIGTYPE_p__CameraFilesystem.getCPtr(filesystem));
    }

    public SWIGTYPE_p__CameraFilesystem getFs() {
        long cPtr = gphoto2JNI._Camera_fs_get(this.swigCPtr, this);
        return cPtr == 0 ? null : new SWIGTYPE_p__CameraFilesystem(cPtr, false);
    }

    public void setFunctions(CameraFunctions functions) {
        gphoto2JNI._Camera_functions_set(this.swigCPtr, this, CameraFunctions.getCPtr(functions), functions);
    }

    public CameraFunctions getFunctions() {
        long cPtr = gphoto2JNI._Camera_functions_get(this.swigCPtr, this);
        return cPtr == 0 ? null : new CameraFunctions(cPtr, false);
    }

    public void setPl(SWIGTYPE_p__CameraPrivateLibrary library) {
        gphoto2JNI._Camera_pl_set(this.swigCPtr, this, SWIGTYPE_p__CameraPrivateLibrary.getCPtr(library));
    }

    public SWIGTYPE_p__CameraPrivateLibrary getPl() {
        long cPtr = gphoto2JNI._Camera_pl_get(this.swigCPtr, this);
        return cPtr == 0 ? null : new SWIGTYPE_p__CameraPrivateLibrary(cPtr, false);
    }

    public void setPc(SWIGTYPE_p__CameraPrivateCore core) {
        gphoto2JNI._Camera_pc_set(this.swigCPtr, this, SWIGTYPE_p__CameraPrivateCore.getCPtr(core));
    }

    public SWIGTYPE_p__CameraPrivateCore getPc() {
        long cPtr = gphoto2JNI._Camera_pc_get(this.swigCPtr, this);
        return cPtr == 0 ? null : new SWIGTYPE_p__CameraPrivateCore(cPtr, false);
    }

    /**
     * Takes ownership of the newly allocated record, so delete or finalize frees it.
     */
    public _Camera() {
        this(gphoto2JNI.new__Camera(), true);
    }
}
