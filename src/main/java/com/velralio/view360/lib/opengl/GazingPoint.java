package com.velralio.view360.lib.opengl;

/**
 * 画角からカメラの位置と画角を求める.
 * Up to MAX_CAMERA_ANGLE the camera stays at the sphere's centre and only widens its angle; past it the
 * camera backs away along Z, up to MAX_CAMERA_Z at the widest view angle.
 */
public class GazingPoint {
    private static final float MAX_CAMERA_ANGLE = 120f;
    private static final float MAX_ANGLE = 286f;
    private static final float MAX_CAMERA_Z = 0.9f;

    private float cameraZ;
    private float cameraAngle;

    public void changeAngle(float angle) {
        if (angle <= MAX_CAMERA_ANGLE) {
            cameraAngle = angle;
            cameraZ = 0f;
        } else {
            cameraAngle = MAX_CAMERA_ANGLE;
            cameraZ = MAX_CAMERA_Z * Math.min(1f, (angle - MAX_CAMERA_ANGLE) / (MAX_ANGLE - MAX_CAMERA_ANGLE));
        }
    }

    public float getCameraZ() {
        return cameraZ;
    }

    public float getCameraAngle() {
        return cameraAngle;
    }
}
