/*
 * Replaces gluLookAt: post-multiplies the caller's 4x4 matrix by a look-at view matrix and writes
 * the product back into that same array.
 */
package com.velralio.view360.lib.opengl;

import android.opengl.Matrix;

/**
 * GLUの代わりとなる行列計算
 */
public class GLESutil {
    /** Multiplies m by the view matrix of gluLookAt (eye, center, up). */
    public static void gluLookAt(float[] m, float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                                 float upX, float upY, float upZ) {
        float[] lookAt = new float[16];
        float[] result = new float[16];
        Matrix.setLookAtM(lookAt, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        // multiplyMM's result must not overlap an input, hence the scratch array and the copy
        // back.
        Matrix.multiplyMM(result, 0, m, 0, lookAt, 0);
        System.arraycopy(result, 0, m, 0, 16);
    }
}
