/*
 * Wraps a native list record by its address, with get/set pairs for count and abilities that pass
 * that address to gphoto2JNI. A list made by the public constructor owns its memory and frees it
 * once through delete, also called from finalize.
 */
package swig.org.gphoto2;

public class _CameraAbilitiesList {
    /**
     * Cleared before the native delete so the record is freed no more than once.
     */
    protected boolean swigCMemOwn;
    private long swigCPtr;

    protected _CameraAbilitiesList(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(_CameraAbilitiesList list) {
        return list == null ? 0 : list.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Zeroes swigCPtr afterwards, so repeat calls and finalize find nothing to free.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                gphoto2JNI.delete__CameraAbilitiesList(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public void setCount(int count) {
        gphoto2JNI._CameraAbilitiesList_count_set(this.swigCPtr, this, count);
    }

    public int getCount() {
        return gphoto2JNI._CameraAbilitiesList_count_get(this.swigCPtr, this);
    }

    /**
     * A null argument is sent as address 0 through getCPtr.
     */
    public void setAbilities(CameraAbilities abilities) {
        gphoto2JNI._CameraAbilitiesList_abilities_set(this.swigCPtr, this, CameraAbilities.getCPtr(abilities), abilities);
    }

    /**
     * Returns null for address 0; otherwise wraps it with a false ownership flag.
     */
    public CameraAbilities getAbilities() {
        long cPtr = gphoto2JNI._CameraAbilitiesList_abilities_get(this.swigCPtr, this);
        return cPtr == 0 ? null : new CameraAbilities(cPtr, false);
    }

    public _CameraAbilitiesList() {
        this(gphoto2JNI.new__CameraAbilitiesList(), true);
    }
}
