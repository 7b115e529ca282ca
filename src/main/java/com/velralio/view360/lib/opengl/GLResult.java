package com.velralio.view360.lib.opengl;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

/**
 * glGetErrorの結果を確認するユーティリティ
 */
public class GLResult {
    private static final String TAG = "GLResult";

    /** Drops errors left by earlier calls so the next check sees only its own. */
    public static void cleanErrors() {
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
        }
    }

    /** A new object's handle must be non-zero and the call must leave no error. */
    public static int checkNewObject(int handle, String call, Object... args) throws OpenGLException {
        checkResult(handle, call, args);
        if (handle == 0) {
            throw new OpenGLException(call + Arrays.toString(args) + " returned no object");
        }
        return handle;
    }

    public static int checkResult(int result, String call, Object... args) throws OpenGLException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new OpenGLException(call + Arrays.toString(args) + " failed: 0x" + Integer.toHexString(error));
        }
        return result;
    }

    public static void logError(String call, Object... args) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, call + Arrays.toString(args) + " failed: 0x" + Integer.toHexString(error));
        }
    }
}
