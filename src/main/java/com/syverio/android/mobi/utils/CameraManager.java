/*
 * Drives an Android camera preview onto a SurfaceView and scans each preview frame for a QR code,
 * passing the text after "code=" to a caller's callback. initialize registers the surface
 * listener; startPreview opens the camera once the surface exists, picks a preview size, installs
 * the frame callback and starts autofocus; stopPreview and release tear this down and release the
 * camera. Each frame is wrapped as a YUV luminance source of bestSize dimensions, binarized and
 * decoded; a match is stored in activationCode and delivered through updateHandler. Autofocus
 * re-arms itself every 500 ms while previewing.
 */
package com.syverio.android.mobi.utils;

import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraManager {
    
    public final static String TAG = "CameraManager";
    
    /**
     * Caller-supplied receiver for a decoded code; updateCode is run from updateHandler, the
     * Handler created with this manager.
     */
    public abstract static class QRCodeCallback {
        public abstract void updateCode(String code); 
    }
    
    /**
     * Compared against CameraInfo.facing in findCamera, so these match the platform's back (0) and
     * front (1) facing values.
     */
    public final static int CAM_BACK = 0;
    public final static int CAM_FRONT = 1;
    
    /**
     * Installed as the camera's preview callback in startPreview; it reads bestSize, so the frame
     * layout must match the size set by setBestPreviewFit.
     */
    public class FramePreviewer implements Camera.PreviewCallback {
        public void onPreviewFrame(byte[] data,Camera camera) {            
            BinaryBitmap bbmap = null;
            try {
                // Treats the frame as planar YUV whose first width*height bytes are luminance,
                // cropping the full frame with no mirroring; a 640 x 480 preview gives a 640 x 480
                // source.
                LuminanceSource lsource = new PlanarYUVLuminanceSource(data,
                        bestSize.width,bestSize.height,
                        0,0,bestSize.width,bestSize.height,
                        false);
                bbmap = new BinaryBitmap(new HybridBinarizer(lsource));
            } catch (Exception e) {
                Log.e(TAG, "preview source exception");
                // This catch returns directly; a non-Exception Throwable falls through with bbmap
                // still null and is logged below.
                return;
            } catch (Throwable t) {
                Log.e(TAG, "preview source failure"); 
            }
            if (bbmap == null) {
                Log.e(TAG, "Unable to alloc preview bitmap");
            } else {
                try {
                    Map<DecodeHintType, Boolean> hints =
                        new HashMap<DecodeHintType, Boolean>();
                    // TRY_HARDER trades speed for accuracy on every frame.
                    hints.put(DecodeHintType.TRY_HARDER, true);
                    Result decodeResult = reader.decode(bbmap, hints);
                    String s = decodeResult.getText();
                    if (s != null) {
                        Log.i(TAG, "qr code string decoded");
                        // Only text after "code=" is kept, and idx > 0 ignores a match at index 0.
                        // Example: "x?code=ABCDEFGHIJ" gives idx 2 and substring "ABCDEFGHIJ", 10
                        // characters, which passes the length > 9 check.
                        int idx = s.indexOf("code=");
                        if (idx > 0) {
                            s = s.substring(idx+5);
                            if (s != null && s.length() > 9) {
                                updateActivationCode(s);
                            }
                        }
                    }
                } catch (ChecksumException ex) {
                    Log.e(TAG, "decode checksum exception");
                } catch (NotFoundException nfe) {
                    // ignore - no QR code
                } catch (ReaderException re) {
                    re.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    Log.e(TAG, "frame decode error");
                } finally {
                    // Runs after every frame, decoded or not, so reader state does not carry into
                    // the next frame.
                    reader.reset();
                }
            }
        }
    }
    
    /**
     * Registered in initialize; it keeps surfaceCreated in step so startPreview refuses to open
     * the camera before a surface exists.
     */
    public class CameraPreview implements SurfaceHolder.Callback{
                
        public void surfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            Log.i(TAG,"surfaceChanged: " + format + ", " + width + ", " + height);
            // A size or format change restarts the preview, which releases and reopens the camera
            // and recomputes bestSize.
            if (surfaceCreated) {
                stopPreview();
                startPreview();
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            surfaceCreated = true;
            // Clears the pending-start flag set by startPreview; the preview itself is not started
            // here.
            startPreviewOnReady = false;
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceCreated = false;
        }
    }    
    
    CameraPreview camPreview;
    FramePreviewer framePreview;
    AutoFocuser autoFocuser;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * volatile because autoFocusTask and the preview callbacks read it outside the synchronized
     * start and stop methods.
     */
    volatile Camera cam;
    
    private boolean previewing = false;
    private boolean surfaceCreated = false;
    /**
     * Set when startPreview is called before the surface exists, cleared in surfaceCreated.
     */
    private boolean startPreviewOnReady = false;
    private int cameraToUse;
    private int rotation = 0;
    private QRCodeCallback qrcodeCallback;
    
    private String activationCode;
    
    /**
     * One reader shared by every frame; FramePreviewer resets it after each decode.
     */
    QRCodeMultiReader reader = new QRCodeMultiReader();
    
    /**
     * Chosen in setBestPreviewFit and read for each frame's dimensions; null until the first
     * startPreview.
     */
    private Camera.Size bestSize;
    
    private Handler updateHandler = new Handler();
    
    private Handler autoFocusHandler = new Handler();
    /**
     * Posted by AutoFocuser after each focus pass; it skips if the camera was released meanwhile,
     * and the catch keeps a failure on a stopped camera from propagating.
     */
    private Runnable autoFocusTask = new Runnable() {
        public void run() {
            if (cam != null && autoFocuser != null) {
                try {
                    cam.autoFocus(autoFocuser);
                } catch (Throwable t) {
                    Log.e(TAG,"Autofocus exception");
                }
            }
        }
    };
    
    /**
     * Passes the latest activationCode on updateHandler's thread; qrcodeCallback must have been
     * set by initialize.
     */
    private Runnable updateTask = new Runnable() {
        public void run() {
            qrcodeCallback.updateCode(activationCode);
        }
        };
        
    
    /**
     * Removing the queued task before posting keeps at most one delivery pending, carrying the
     * latest code, when several frames decode within the 1 ms delay.
     */
    private void updateActivationCode(String s) {
        activationCode = s;
        updateHandler.removeCallbacks(updateTask);
        updateHandler.postDelayed(updateTask, 1);
    }
    
    /**
     * Must be called before startPreview; the camera is not opened here but on the first
     * startPreview after the surface is created.
     */
    public void initialize(int cameraToUse,SurfaceView surfaceView,int rotation,
            QRCodeCallback callback) {
        previewing = false;
        this.rotation = rotation;
        this.qrcodeCallback = callback;
        this.cameraToUse = cameraToUse;
        Log.i(TAG,"rotation="+rotation);
        camPreview = new CameraPreview();
        framePreview = new FramePreviewer();
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(camPreview);
        // SURFACE_TYPE_PUSH_BUFFERS is the type older Android versions need for camera preview
        // surfaces.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns the index of the first camera whose facing equals side, or -1 if none matches or the
     * device predates Gingerbread, where per-camera info is unavailable.
     */
    public int findCamera(int side) {
        Camera.CameraInfo cinfo = new Camera.CameraInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int noofCameras = Camera.getNumberOfCameras();
            for (int i = 0;i < noofCameras;i++) {
                Camera.getCameraInfo(i, cinfo);
                Log.i(TAG,"camera info facing="+cinfo.facing);
                if (cinfo.facing == side) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public static boolean macroFocusAvailable(Camera.Parameters camParams) {
        List<String> focusModes = camParams.getSupportedFocusModes();
        for (String s: focusModes) {
            if (s.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Picks a supported size within width x height; a candidate replaces the pick only if larger
     * in both dimensions. With limit 800 x 800 and sizes 640x480, 800x600, 1280x720: 640x480 is
     * taken, 800x600 replaces it, 1280x720 is too wide. If nothing fits, the last listed size is
     * used; false only when the list is empty.
     */
    protected boolean setBestPreviewFit(int height, int width) {
        Camera.Parameters camParms = cam.getParameters();
        List<Camera.Size> sizes = camParms.getSupportedPreviewSizes();
        
        bestSize = null;
        
        Log.i(TAG,"Fit to " + height + " x " + width);
        
        for (Camera.Size size: sizes) {
            String s = "Preview size: " + size.width + " x " + size.height;
            if (size.width <= width && size.height <= height) {
                if (bestSize == null) {
                    bestSize = size;
                } else {
                    if (bestSize.width < size.width && bestSize.height < size.height) {
                        bestSize = size;
                    }
                }
            }
        }
        if (bestSize == null) {
            if (sizes.size() > 0) {
                bestSize = sizes.get(sizes.size()-1);
            } else {
                return false;
            }
        }
        Log.i(TAG,"Using preview size: " + bestSize.width + " x " + bestSize.height);
        camParms.setPreviewSize(bestSize.width,bestSize.height);

        if (CameraManager.macroFocusAvailable(camParms)) {
            camParms.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        } else {
            camParms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        
        int orientation = SyveRioAndroid.mContext.getResources().getConfiguration().orientation;
        
        // Applies size and focus mode in one call; bestSize is what FramePreviewer relies on.
        cam.setParameters(camParms);        
        return true;
    }
    

    /**
     * Synchronized with stopPreview so opening and releasing the camera cannot interleave. Returns
     * false if already previewing, if the surface does not exist yet, or if opening or attaching
     * the camera fails.
     */
    public synchronized boolean startPreview() {
        if (previewing) {
            Log.i(TAG,"already previewing");
            return false;
        }
        if (!surfaceCreated) {
            Log.i(TAG,"Surface not ready");
            startPreviewOnReady = true;
            return false;
        }
        if (cam == null) {
            int camIndex = findCamera(cameraToUse);
            // Falls back to Camera.open(), the default camera, when findCamera finds no match.
            cam = (camIndex >= 0) ? Camera.open(camIndex) : Camera.open();
            if (cam == null) {
                return false;
            }
            cam.setDisplayOrientation(rotation);
        }
        // Limits the preview to 800 x 800; the result is not checked.
        setBestPreviewFit(800,800);
        try {
            cam.setPreviewDisplay(surfaceHolder);
            cam.setPreviewCallback(framePreview);
            cam.startPreview();
            // A new AutoFocuser starts the focus loop.
            autoFocuser = new AutoFocuser();
            cam.autoFocus(autoFocuser);
        } catch (IOException ioe) {
            Log.e(TAG,"Unable to start camera preview");
            ioe.printStackTrace();
            // Released on failure so a later startPreview reopens the camera.
            cam.release();
            cam = null;
            return false;
        }
        previewing = true;
        return true;
    }
    
    /**
     * Stops autofocus and frame delivery before stopping the preview, then releases the camera so
     * the next startPreview reopens it; returns false if not previewing.
     */
    public synchronized boolean stopPreview() {
        if (previewing && cam != null) {
            cam.cancelAutoFocus();
            cam.setPreviewCallback(null);
            cam.stopPreview();
            previewing = false;
            if (cam != null) {
                cam.release();
                cam = null;
            }
            return true;
        }
        return false;
    }
    
    
    public boolean isPreviewing() {
        return previewing;
    }
    
    /**
     * Detaches the surface listener first so surface events cannot restart the preview, then stops
     * it and drops any pending autofocus task.
     */
    public void release() {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(camPreview);
        }
        stopPreview();
        autoFocusHandler.removeCallbacks(autoFocusTask);
    }    
    
    /**
     * Takes effect only when the camera is next opened in startPreview, the only place
     * setDisplayOrientation is called.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
    
    /**
     * After each pass, success or not, it replaces any queued task with one 500 ms later, only
     * while previewing, so stopPreview ends the chain.
     */
    private class AutoFocuser implements Camera.AutoFocusCallback {
        
        public void onAutoFocus(boolean success, Camera camera) {
            if (isPreviewing()) {
                autoFocusHandler.removeCallbacks(autoFocusTask);
                autoFocusHandler.postDelayed(autoFocusTask,500);
            }
        }
    }
    
}
