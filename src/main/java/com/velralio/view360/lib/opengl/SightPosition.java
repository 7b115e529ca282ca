/*
 * Keeps the viewer's yaw, pitch and roll, a view angle and fling velocities, and turns them into
 * projection and model-view matrices. Scrolls add degrees directly. Flings set per-step velocities
 * that applyFling adds and decays on each call. updateCameraAngleAndPosition passes the angle to
 * GazingPoint to get the camera distance and field of view used by fillSight and fillPerspective,
 * so it must run after the angle changes. initPosition stores the base orientation that clearSight
 * and updateYaw(float) use.
 */
package com.velralio.view360.lib.opengl;

import android.opengl.Matrix;

/**
 * 視点の位置（角度）を管理するクラス
 */
public class SightPosition {
  /**
   * 慣性をかけるイベント発生時の頻度
   */
  private static final int MOTION_EVENT_FREQUENCY = 60;

  /**
   * Default view angle, and also the degrees that one full view size maps to in the distance and
   * fling conversions.
   */
  private static final float ANGLE_DEFAULT = 200f;

  private static final float SCROLL_MODIFIER_RATE = 2f;

  /**
   * 画角の下限に加える補正値
   */
  private static final float ANGLE_CORRECTION = 0.1f;

  /**
   * 下側限界
   */
  private static final float DIP_LIMIT = -90f;

  /**
   * 一周の角度
   */
  private static final float ROUND = 360f;

  /**
   * 上側限界
   */
  private static final float ELEVATION_LIMIT = 90f;

  /**
   * 動いていたモノが、完全にとまる閾値
   */
  private static final float MOVE_SPEED_MIN = 0.1f;

  /**
   * 慣性の減速率
   */
  private static final float MOVE_SLOW_DOWN_RATE = 0.98f;

  private float cameraZ;
  private float cameraAngle;

  private float angle = ANGLE_DEFAULT;

  /**
   * Base orientation captured by initPosition.
   */
  private float initialYaw;
  private float initialPitch;
  private float initialRoll;

  private float displayYaw;
  private float displayPitch;
  private float displayRoll;

  // スクロール量の感度補正
  private float scrollModifier = 1.0f;
  // フリック速度の感度補正
  private float flingModifier = 1.0f;

  // フリック値の保持
  private float flingX;

  private float flingY;


  private final GazingPoint calculator = new GazingPoint();


  public void clearFling() {
    flingX = 0;
    flingY = 0;
  }

  /**
   * Restores the default angle and the orientation saved by initPosition, stops any fling, and
   * recomputes the camera values.
   */
  public void clearSight() {
    angle = ANGLE_DEFAULT;
    displayYaw = initialYaw;
    displayPitch = initialPitch;
    displayRoll = initialRoll;
    clearFling();
    updateCameraAngleAndPosition();
  }

  /**
   * スクロールとフリックの感度補正を設定する.
   *
   * @param val ScreenSizeValue
   */
  public void setGestureModifier(float val) {
    // Example: val 2 gives flingModifier 2 and scrollModifier 1, so fling velocities are halved
    // and one scroll unit adds 60 degrees.
    flingModifier = val;
    scrollModifier = flingModifier / SCROLL_MODIFIER_RATE;
  }

  /**
   * @return 画角
   */
  public float getAngle() {
    return angle;
  }

  /**
   * @param angle 画角
   */
  public void setAngle(float angle) {
    this.angle = angle;
    // Clamps to (60, 286]: 50 becomes 60.1 and 300 becomes 286. Camera values are not recomputed
    // here.
    if (this.angle <= 60) {
      this.angle = 60f + ANGLE_CORRECTION;
    } else if (this.angle > 286) {
      this.angle = 286;
    }
  }

  public void initPosition() {
    initialYaw = displayYaw;
    initialPitch = displayPitch;
    initialRoll = displayRoll;
  }

  public float getYaw() {
    return displayYaw;
  }

  public void setYaw(float yaw) {
    displayYaw = yaw;
  }

  /**
   * Sets yaw relative to the saved base, wrapping once into [0, 360). Base 350 plus 20 gives 10,
   * and base 10 minus 30 gives 340.
   */
  public void updateYaw(float yaw){
    if ( initialYaw + yaw < 0 ){
      displayYaw = initialYaw + yaw + 360;
    }else if ( initialYaw + yaw >= 360 ) {
      displayYaw = initialYaw + yaw - 360;
    }else{
      displayYaw = initialYaw + yaw;
    }

  }

  public float getPitch() {
    return displayPitch;
  }

  public void setPitch(float pitch) {
    this.displayPitch = pitch;
  }

  public float getRoll() {
    return displayRoll;
  }

  public void setRoll(float roll) {
    this.displayRoll = roll;
  }

  public float getCameraZ() {
    return cameraZ;
  }

  public void setCameraZ(float cameraZ) {
    this.cameraZ = cameraZ;
  }

  public float getCameraAngle() {
    return cameraAngle;
  }

  public void setCameraAngle(float cameraAngle) {
    this.cameraAngle = cameraAngle;
  }

  /**
   * スクロール値に応じてヨーを加算する
   *
   * @param scrollX スクロール値
   */
  public void addYaw(float scrollX) {
    setNormalizedYaw(displayYaw + 60 * scrollX / scrollModifier);
  }

  /**
   * 角度を直接ヨーに加算する
   *
   * @param deltaAngle 角度
   */
  public void addYawByAngle(float deltaAngle) {
    setNormalizedYaw(displayYaw + deltaAngle);
  }

  /**
   * ビューの大きさを基準にスクロール値を角度に換算して加算する
   *
   * @param scrollX   スクロール値
   * @param viewWidth ビューの幅
   */
  public void addYaw(float scrollX, float viewWidth) {
    setNormalizedYaw(displayYaw + distanceToDegree(scrollX, viewWidth));
  }

  public void addPitch(float scrollY) {
    setNormalizedPitch(displayPitch + 60 * scrollY / scrollModifier);
  }

  public void addPitch(float scrollY, float viewHeight) {
    setNormalizedPitch(displayPitch + distanceToDegree(scrollY, viewHeight));
  }

  /**
   * フリック値を設定する.
   *
   * @param flingX フリックX値
   */
  public void setFlingX(float flingX) {
    this.flingX = flingX / flingModifier;
  }

  /**
   * 基準サイズに対するフリック値を設定する.
   *
   * @param flingValue フリックX値
   * @param baseSize   基準サイズ
   */
  public void setFlingX(float flingValue, float baseSize) {
    this.flingX = flingToAngleVelocity(flingValue, baseSize);
  }

  public void setFlingY(float flingY) {
    this.flingY = flingY / flingModifier;
  }

  public void setFlingY(float flingValue, float screenWidth) {
    this.flingY = flingToAngleVelocity(flingValue, screenWidth);
  }

  /**
   * 経度・緯度方向の距離に対する変換角度
   */
  private float distanceToDegree(float distance, float viewSize) {
    // One full view size maps to 200 degrees, so 540 of 1080 px gives 100 degrees.
    float angle = ANGLE_DEFAULT * distance;
    return angle / viewSize;
  }

  /**
   * フリック速度を1イベントあたりの角度変化量に変換する.
   *
   * @param flingVelotity フリック速度
   * @param viewWidth     基準となる幅
   * @return 角度変化量
   */
  private float flingToAngleVelocity(float flingVelotity, float viewWidth) {
    // Converts velocity per second into degrees per event at 60 events per second, then halves it.
    // For example, 1200 px/s over 1000 px gives 1200*200/(2*1000*60) = 2 degrees.
    float degreeValue = 1.0f * ANGLE_DEFAULT;
    float widthMoreValue = 2.0f * viewWidth * MOTION_EVENT_FREQUENCY;
    float ret = flingVelotity * degreeValue / widthMoreValue;
    return ret;
  }

  public void stopFling() {
    flingX = 0f;
    flingY = 0f;
  }

  /**
   * フリックのイベントがある場合、角度情報を更新させる
   */
  public void applyFling() {
    // Velocities decay before they are applied, so a fling of 2 first moves 1.96 degrees. Each
    // call multiplies by 0.98 until the magnitude drops below 0.1, at which point it becomes zero.
    updateFlingX();
    updateFlingY();
    updateYaw();
    updatePitch();
  }

  /**
   * フリック量でヨーを更新する
   */
  public void updateYaw() {
    setNormalizedYaw(displayYaw + flingX);
  }

  public void updatePitch() {
    if (0 != flingY) {
      setNormalizedPitch(displayPitch + flingY);
    }
  }

  public void updateFlingX() {
    // 速度が無くなればおわる---
    if (-MOVE_SPEED_MIN < flingX && flingX < MOVE_SPEED_MIN) {
      flingX = 0f;
    } else {
      flingX *= MOVE_SLOW_DOWN_RATE;
    }
  }

  public void updateFlingY() {
    // 速度が無くなればおわる---
    if (-MOVE_SPEED_MIN < flingY && flingY < MOVE_SPEED_MIN) {
      flingY = 0f;
    } else {
      flingY *= MOVE_SLOW_DOWN_RATE;
    }
  }

  /**
   * 画角からカメラ位置とカメラの画角を更新する
   */
  public void updateCameraAngleAndPosition() {
    calculator.changeAngle(angle);
    cameraZ = calculator.getCameraZ();
    cameraAngle = calculator.getCameraAngle();
  }

  /**
   * Leaves the fling velocities, the base orientation and the camera values unchanged.
   */
  public void reset() {
    angle = ANGLE_DEFAULT;
    displayYaw = 0;
    displayPitch = 0;
    displayRoll = 0;
  }

  public void fillPerspective(float[] pMatrix, int minLength, int width, int height, float nearZ, float farZ) {
    // cameraAngle is a full angle in degrees, so multiplying it by PI/360 gives half of it in
    // radians. The longer side is scaled by longer/minLength. Example: cameraAngle 90, nearZ 1,
    // 1920x1080, minLength 1080 gives dist 1.78, top 1.0 and right 1.78, so the 1080 side spans
    // the full angle.
    float dist = 0f;
    float left, right, bottom, top;
    // 画角の半分のtanから近クリップ面の大きさを求める
    dist = nearZ * (float) Math.tan(cameraAngle * (Math.PI / 360));

    if (width > height) {
      if (minLength > 0) {
        dist = dist * width / minLength;
      }
      top = dist * height / width;
      bottom = -top;
      right = dist;
      left = -dist;
    } else {
      if (minLength > 0) {
        dist = dist * height / minLength;
      }
      right = dist * width / height;
      left = -right;
      top = dist;
      bottom = -top;
    }

    Matrix.frustumM(pMatrix, 0, left, right, bottom, top, nearZ, farZ);
  }
  
  /**
   * The camera sits on the Z axis at cameraZ, looking at the origin with Y up. rotateM multiplies
   * on the right, so vertices are rotated by yaw, then pitch, then roll.
   */
  public void fillSight(float[] mMatrix){
    // Modelを結合して,MV変換行列を得る
    Matrix.setIdentityM(mMatrix, 0);
    GLESutil.gluLookAt(mMatrix, 0, 0, cameraZ, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
    Matrix.rotateM(mMatrix, 0, displayRoll, 0f, 0f, 1.0f);
    Matrix.rotateM(mMatrix, 0, displayPitch, 1.0f, 0f, 0f);
    Matrix.rotateM(mMatrix, 0, displayYaw, 0f, 1.0f, 0f);
  }
  
  /**
   * Copies the view for a second image with yaw shifted by angleH; the sum is not normalized. Only
   * angle, the camera values, the modifiers and pitch are copied.
   */
  public SightPosition getAnotherSight(float angleH) {
    SightPosition ret = new SightPosition();
    ret.angle = this.angle;
    ret.cameraAngle = this.cameraAngle;
    ret.cameraZ = this.cameraZ;
    ret.flingModifier = this.flingModifier;
    ret.displayPitch = this.displayPitch;
    ret.scrollModifier = this.scrollModifier;
    ret.displayYaw = this.displayYaw + angleH;
    return ret;
  }

  /**
   * Any value below 0 becomes 360 and any value above 360 becomes 0, so an overshoot lands on the
   * opposite boundary instead of the remainder.
   */
  private void setNormalizedYaw(float yaw) {
    if (yaw < 0) {
      displayYaw = 360f;
    } else if (yaw > 360f) {
      displayYaw = 0;
    } else {
      displayYaw = yaw;
    }
  }

  /**
   * Clamps pitch to [-90, 90].
   */
  private void setNormalizedPitch(float pitch) {
    if (pitch < DIP_LIMIT) {
      displayPitch = DIP_LIMIT;
    } else if (pitch > ELEVATION_LIMIT) {
      displayPitch = ELEVATION_LIMIT;
    } else {
      displayPitch = pitch;
    }
  }

}
