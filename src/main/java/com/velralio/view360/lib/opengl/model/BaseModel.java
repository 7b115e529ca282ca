/*
 * Base for textured GL models. draw runs prepare, which attaches the shader, activates the texture
 * and passes the UV buffer, position buffer and flip flag to it; then the subclass's doDraw draws
 * the geometry. The model and projection matrices are static, so all instances share the same two
 * arrays, and updateMatrix uploads whatever they currently hold. capture reads the framebuffer
 * back into a Bitmap that getImage returns.
 */
package com.velralio.view360.lib.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velralio.view360.lib.opengl.ShaderProgram;
import com.velralio.view360.lib.opengl.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public abstract class BaseModel {

    private static final int BYTE_CAPACITY_PER_PIXCEL = 4;

    // 変数名
    protected static final String MODEL_MATRIX = "u_MMatrix";
    protected static final String PROJECTION_MATRIX = "u_PMatrix";
    protected static final String THETAX_POSITION = "a_Position";
    protected static final String THETAX_UV = "a_UV";
    protected static final String TEXTURE = "u_Tex";
    protected static final String FLIP_VERTICAL = "flip_vertical";

    // モデル変換行列
    protected static float mMatrix[] = new float[16];
    // 透視投影変換
    protected static float pMatrix[] = new float[16];

    // パラメータ数
    protected static final int TEXTURE_PARAM_SIZE = 2;
    protected static final int VERTEX_PARAM_SIZE = 3;
    protected static final int INDEX_PARAM_SIZE = 6;

    // 最遠点
    protected static final float FAR_CLIP_DEFAULT = 100f;
    // 最近点
    protected static final float NEAR_CLIP_DEFAULT = 0.1f;

    // shader
    protected ShaderProgram shader;

    // texture
    protected Texture texture;
    // テクスチャー引き当て
    protected FloatBuffer uvBuffer;

    protected FloatBuffer vertexBuffer;

    // キャプチャ画像
    private Bitmap capturedImage;

    // テクスチャ反転
    protected boolean flipVertical = false;

    protected Texture createTexture(final Bitmap bitmap, int textureUnit) {
        return new Texture(bitmap, textureUnit);
    }

    /**
     * The old texture is released first, and the new one is created on the old one's texture unit.
     */
    public void changeTexture(final Bitmap image) {
        texture.release();
        texture = createTexture(image, texture.getTextureUnit());
    }

    public void clearTexture() {
        // テクスチャの開放
        texture.release();
    }

    public void updateMatrix() {
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    protected void prepare() {
        shader.attach();
        texture.active();
        shader.setUniform(TEXTURE, texture.getSamplerId());
        // The sizes 2 and 3 are the u,v and x,y,z components of each vertex.
        shader.setAttribute(THETAX_UV, 2, uvBuffer);
        shader.setAttribute(THETAX_POSITION, 3, vertexBuffer);
        shader.setUniform(FLIP_VERTICAL, flipVertical);
    }

    public void draw(int viewportWidth, int viewportHeight) {
        prepare();
        doDraw(viewportWidth, viewportHeight);
    }

    protected abstract void doDraw(int width, int height);

    protected void capture(int width, int height) {
        // An RGBA read takes 4 bytes per pixel, so 1080×1920 needs 1080*1920*4 = 8,294,400 bytes.
        byte[] buf = new byte[width * height * BYTE_CAPACITY_PER_PIXCEL];
        ByteBuffer bb = ByteBuffer.wrap(buf);
        ((Buffer) bb).position(0);
        // Rows of 4-byte pixels are already 4-byte aligned, so the read adds no row padding and
        // fills the array exactly.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, BYTE_CAPACITY_PER_PIXCEL);
        // glFinish blocks until the earlier draw calls complete, so the read sees the finished
        // frame.
        GLES20.glFlush();
        GLES20.glFinish();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);

        capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        capturedImage.copyPixelsFromBuffer(bb);
        // GL returns rows bottom-up while Bitmap rows run top-down, so a −1 vertical scale turns
        // the image upright.
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1.0f, -1.0f);
        capturedImage = Bitmap.createBitmap(capturedImage, 0, 0, width, height, flip, false);
        // The copy leaves a mutable Bitmap in capturedImage.
        capturedImage = capturedImage.copy(capturedImage.getConfig(), true);
    }

    /**
     * Returns null until capture has run.
     */
    public Bitmap getImage() {
        return capturedImage;
    }

    public void setFlipVertical(boolean flip) {
        this.flipVertical = flip;
    }

    public abstract void setTiltAngle(double elevationAngle, double azimuth);
}
