/*
 * Renders one sphere whose two longitudinal halves are textured from two images. The fragment
 * shader samples u_TexL where the vertex x is ≥ 0 and u_TexR where it is < 0, using a separate UV
 * set for each. Each row of the vertex buffer repeats one seam vertex so that each half can carry
 * its own 0-to-1 coordinates. The index buffer lists the first half's triangles, then the same
 * triangles shifted onto the second half. draw runs prepare, which binds the program, both
 * textures and the vertex buffer, and then doDraw, which builds the view from the SightPosition,
 * applies the tilt rotations and draws.
 */
package com.velralio.view360.lib.opengl.model;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velralio.view360.lib.opengl.OpenGLException;
import com.velralio.view360.lib.opengl.ShaderProgram;
import com.velralio.view360.lib.opengl.SightPosition;
import com.velralio.view360.lib.opengl.Texture;
import com.velralio.view360.lib.opengl.VertexBufferObject;
import com.velralio.view360.lib.util.VertexDataTextured;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 球面モデルと画像を定義し、メッシュやテクスチャーを保持するクラス.
 */
public class MultiTextureModel {
    // 変数名
    protected static final String MODEL_MATRIX = "u_MMatrix";
    protected static final String PROJECTION_MATRIX = "u_PMatrix";
    protected static final String THETAX_POSITION = "a_Position";
    protected static final String THETAX_UV_L = "a_UV_L";
    protected static final String THETAX_UV_R = "a_UV_R";
    protected static final String TEXTURE_L = "u_TexL";
    protected static final String TEXTURE_R = "u_TexR";
    protected static final String FLIP_VERTICAL = "flip_vertical";

    // モデル変換行列
    protected static float[] mMatrix = new float[16];
    // 透視投影変換
    protected static float[] pMatrix = new float[16];

    // パラメータ数
    protected static final int TEXTURE_PARAM_SIZE = 2;
    protected static final int VERTEX_PARAM_SIZE = 3;
    protected static final int INDEX_PARAM_SIZE = 6;

    // calculate screen parameter
    private double horizontalAngle, elevationAngle;

    // shader
    protected ShaderProgram shader;

    // texture
    protected Texture[] textures = new Texture[2];
    private SightPosition sightPosition;

    // 球を構成する際に緯度方向の要素数
    private static final short SphereVCount = 40;
    // 球を構成する際に経度方向の要素数
    private static final short SphereUCount = 80;
    // 球情報
    private final VertexBufferObject sphereVertices;
    // 球のインデックス情報
    private final VertexBufferObject sphereIndexes;
    // バッファのストライド
    private static final int SPHERE_BUFFER_STRIDE = 4 * (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE + TEXTURE_PARAM_SIZE);
    private static final int TEXTURE_PARAM_OFFSET = 4 * VERTEX_PARAM_SIZE;
    private static final int TEXTURE_2ND_OFFSET = 4 * (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE);

    // キャプチャ画像
    private Bitmap capturedImage;

    // vertexShader
    private static String vertexShaderCode = null;
    // fragmentShader
    private static String fragmentShaderCode = null;

    /**
     * The textures argument needs at least two entries; their references go into this model's own
     * array. The angles are kept for the rotations in doDraw.
     */
    public MultiTextureModel(Texture[] textures, double elevationAngle, double horizontal) throws IOException, OpenGLException {
        sphereVertices = VertexBufferObject.newArray(sphereVertices());
        sphereIndexes = VertexBufferObject.newUnsignedElementArray(sphereIndices());

        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontal;

        this.textures[0] = textures[0];
        this.textures[1] = textures[1];

        if (vertexShaderCode == null) {
            vertexShaderCode = "uniform mat4 u_MMatrix;\nuniform mat4 u_PMatrix;\nattribute vec4 a_Position;\nattribute vec2 a_UV_L;\nattribute vec2 a_UV_R;\nvarying vec2 v_UV_L;\nvarying vec2 v_UV_R;\nvarying float v_PosX;\nvoid main() {\ngl_Position = u_PMatrix * u_MMatrix * a_Position;\nv_UV_L = a_UV_L;\nv_UV_R = a_UV_R;\nv_PosX = a_Position.x;\n}\n";
        }

        if (fragmentShaderCode == null) {
            fragmentShaderCode = "precision highp float;\nvarying vec2 v_UV_L;\nvarying vec2 v_UV_R;\nvarying float v_PosX;\nuniform sampler2D u_TexL;\nuniform sampler2D u_TexR;\nconst highp float M_PI  = 3.14159265358979;\nconst highp float M_PI2 = M_PI/2.0;\nconst highp float M_2PI = M_PI*2.0;\nvoid main() {\n    if (v_PosX >= 0.0) {\n\t\tgl_FragColor = texture2D(u_TexL, v_UV_L);\n\t} else {\n\t\tgl_FragColor = texture2D(u_TexR, v_UV_R);\n\t}\n}\n";
        }

        shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);
        shader.enableAttribHandle(THETAX_POSITION);
        shader.enableAttribHandle(THETAX_UV_L);
        shader.enableAttribHandle(THETAX_UV_R);
        shader.enableUniformHandle(MODEL_MATRIX);
        shader.enableUniformHandle(PROJECTION_MATRIX);
        shader.enableUniformHandle(TEXTURE_L);
        shader.enableUniformHandle(TEXTURE_R);
    }

    /**
     * bitmapの左右をそれぞれテクスチャとして設定する
     *
     */
    protected void createTexture(final Bitmap bitmap, int textureUnitL, int textureUnitR) {
        // 左半分、右半分のテクスチャ作成
        Bitmap leftEyeTexture = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth()/2, bitmap.getHeight());
        Bitmap rightEyeTexture = Bitmap.createBitmap(bitmap, bitmap.getWidth()/2, 0, bitmap.getWidth()/2, bitmap.getHeight());

        textures[0] = new Texture(leftEyeTexture, textureUnitL);
        textures[1] = new Texture(rightEyeTexture, textureUnitR);
    }

    /**
     * 画像の切り替えを行う
     *
     * @param image new image
     */
    public void changeTexture(final Bitmap image) {
        textures[0].release();
        textures[1].release();

        // The units are read from the released textures, so the new halves occupy the same units
        // as before.
        createTexture(image, textures[0].getTextureUnit(), textures[1].getTextureUnit());
    }

    public void clearTexture() {
        // テクスチャの開放
        textures[0].release();
        textures[1].release();
    }

    public void updateMatrix() {
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
    }

    protected void prepare() {
        shader.attach();
        textures[0].active();
        textures[1].active();
        shader.setUniform(TEXTURE_L, textures[0].getSamplerId());
        shader.setUniform(TEXTURE_R, textures[1].getSamplerId());

        // 頂点バッファを設定
        sphereVertices.bind();
        // Each vertex is 28 bytes: a_UV_L starts 12 bytes in, after x,y,z, and a_UV_R starts 20
        // bytes in, after the first UV pair.
        shader.setAttribute(THETAX_UV_L, 2, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        shader.setAttribute(THETAX_UV_R, 2, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_2ND_OFFSET);
        shader.setAttribute(THETAX_POSITION, 3, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);
        shader.setUniform(FLIP_VERTICAL, false);
    }

    /**
     * setCameraAndAngle must be called before the first draw, because sightPosition is read here.
     * The projection gets the longer side, e.g. 1920 for 1920×1080.
     */
    protected void doDraw(int width, int height) {
        int viewportsize = (width > height) ? width : height;

        // 透視投影タイプの設定
        sightPosition.fillPerspective(pMatrix, viewportsize, width, height, BaseModel.NEAR_CLIP_DEFAULT, BaseModel.FAR_CLIP_DEFAULT);

        // rotateM multiplies on the right, so vertices are turned about Z by horizontalAngle
        // first, then about X by the negated elevation, and then by the sight matrix. Both angles
        // are in degrees, as rotateM expects.
        sightPosition.fillSight(mMatrix);
        Matrix.rotateM(mMatrix, 0, -(float) elevationAngle, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(mMatrix, 0, (float) horizontalAngle, 0.0f, 0.0f, 1.0f);
        // Must follow the rotations so that the uploaded uniforms include them.
        updateMatrix();

        // 表面のみカリング
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        sphereIndexes.bind();
        sphereIndexes.drawTriangles();
        sphereIndexes.unbind();
        sphereVertices.unbind();
    }

    public void draw(int width, int height) {
        prepare();
        doDraw(width, height);
    }

    /**
     * Reads RGBA pixels from the lower-left corner of the framebuffer, flips them vertically
     * because GL rows run bottom-up, and keeps a mutable copy.
     */
    protected void capture(int width, int height) {
        byte[] buf = new byte[width * height * 4];
        ByteBuffer bb = ByteBuffer.wrap(buf);
        ((Buffer) bb).position(0);
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        GLES20.glFlush();
        GLES20.glFinish();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);

        capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        capturedImage.copyPixelsFromBuffer(bb);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1.0f, -1.0f);
        capturedImage = Bitmap.createBitmap(capturedImage, 0, 0, width, height, flip, false);
        capturedImage = capturedImage.copy(capturedImage.getConfig(), true);
    }

    public Bitmap getImage() {
        return capturedImage;
    }

    public void setCameraAndAngle(SightPosition sightPosition) {

        this.sightPosition = sightPosition;
    }

    public void setTiltAngle(double elevationAngle, double horizontal) {
        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontal;
    }

    /**
     * Each of the 41 rows holds 82 vertices: columns 0–40, then a copy of column 40's position,
     * then columns 41–80. That makes 41×82 = 3362 vertices.
     */
    private static VertexDataTextured[] sphereVertices() {
        // 四角から成る球体の描画
        // 経度方向の中央で頂点を1つ複製するため、1行あたり SphereUCount+2 個
        VertexDataTextured[] verteces = new VertexDataTextured[(SphereUCount+2)*(SphereVCount+1)];

        for (int i = 0; i < verteces.length; i++)
            verteces[i] = new VertexDataTextured();

        final double radius = 0.9f;
        // 2Dのバッファ番号
        int indexdataIndex = 0;
        for (int i = 0; i <= SphereVCount; i++) {
            final double v = i/(double)SphereVCount;
            final double latitude = v*Math.PI;
            final double y = StrictMath.cos(latitude);
            final double r = StrictMath.sin(latitude);
            // 横方向にテクスチャ分割している場合の基点
            int splitIndex1stTop = 0;
            // この行の先頭のバッファ番号
            int rowTopIndex = indexdataIndex;

            // indexdataIndex advances once per column and once more at j=40 for the duplicate,
            // which keeps each row at 82 slots.
            for (int j = 0; j <= SphereUCount; j++, indexdataIndex++) {
                final double u = j/(double)SphereUCount;
                // a_Position
                final double longtitude = u*2*Math.PI-Math.PI/2;
                verteces[indexdataIndex].vertex.setX((float)(StrictMath.cos(longtitude)*r)*(float)radius);
                verteces[indexdataIndex].vertex.setY((float)(radius*y));
                verteces[indexdataIndex].vertex.setZ((float)(StrictMath.sin(longtitude)*r)*(float)radius);

                // For the first half, texcoord1.x is 2u, e.g. j=20 gives u=0.25 and x=0.5. Here
                // cos(longitude) ≥ 0, so x ≥ 0 and this is the half sampled from u_TexL.
                if (j < SphereUCount/2) {
                    verteces[indexdataIndex].texcoord1.setX((float)(2*u));
                    verteces[indexdataIndex].texcoord1.setY((float)v);
                } else if (j == SphereUCount/2) {
                    verteces[indexdataIndex].texcoord1.setX((float)(2*u));
                    verteces[indexdataIndex].texcoord1.setY((float)v);
                    //-------- ここからのindexで2D画像に切り替わる --------
                    for(int index = rowTopIndex; index <= indexdataIndex; index++){
                        verteces[index].texcoord2.setX(verteces[indexdataIndex].texcoord1.getX());
                        verteces[index].texcoord2.setY(verteces[indexdataIndex].texcoord1.getY());
                    }
                    indexdataIndex++;
                    splitIndex1stTop = indexdataIndex;
                    // The duplicate shares the seam position but starts texcoord2 at 0, so the
                    // second half begins at 0 where the first half ends at 1.
                    verteces[indexdataIndex].vertex.setX(verteces[indexdataIndex-1].vertex.getX());
                    verteces[indexdataIndex].vertex.setY(verteces[indexdataIndex-1].vertex.getY());
                    verteces[indexdataIndex].vertex.setZ(verteces[indexdataIndex-1].vertex.getZ());
                    verteces[indexdataIndex].texcoord2.setX(0);
                    verteces[indexdataIndex].texcoord2.setY((float) v);
                } else {
                    // texcoord2.x is (j−40)/40, e.g. j=60 gives 0.5 and j=80 gives 1.0. Position x
                    // is ≤ 0 here, the u_TexR side.
                    verteces[indexdataIndex].texcoord2.setX((float)(j-(SphereUCount/2))/(float) (SphereUCount/2));
                    verteces[indexdataIndex].texcoord2.setY((float)v);
                    //-------- 終端 --------
                    if(j == SphereUCount){
                        // At the last column, texcoord1 of the duplicate and of the whole second
                        // half is set to (1, v), mirroring the first half's texcoord2.
                        for(int index = splitIndex1stTop; index <= indexdataIndex; index++){
                            verteces[index].texcoord1.setX(verteces[indexdataIndex].texcoord2.getX());
                            verteces[index].texcoord1.setY(verteces[indexdataIndex].texcoord2.getY());
                        }
                    }
                }
            }
        }
        return verteces;
    }

    /**
     * Covers only columns 1–40 over rows 1–40. The two pole rows get one triangle per cell and the
     * other 38 rows get two. That gives 40×3×2 + 38×40×6 = 9360 indices, doubled to 18720 for the
     * second half.
     */
    private static short[] sphereIndices() {
        // 球のインデックス
        short indexdata[] = new short[(SphereUCount / 2) * (SphereVCount - 1) * INDEX_PARAM_SIZE * 2];

        // 四角から成る球体の描画
        // 2Dのバッファ番号
        int indexdataIndex = 0;
        // 原点を含む部分はインデックス2つ余分に追加されているので
        // 原点を含む辺以外は対応がずらされる
        for(short i = 1; i <= SphereVCount; i++){
            for(short j = 1; j <= SphereUCount / 2; j++){
                // With 82 vertices per row, row i column j sits at i*82+j. Here "top" is row i and
                // "bottom" is row i−1.
                final short right_top = (short) (i*(SphereUCount+2)+j);
                final short left_top = (short) (i*(SphereUCount+2)+j-1);
                final short left_bottom = (short) ((i-1)*(SphereUCount+2)+j-1);
                final short right_bottom = (short) ((i-1)*(SphereUCount+2)+j);

                // The vertices of row 40 and of row 0 all sit at a pole, so those rows keep only
                // the triangle that uses one pole vertex.
                if(i == SphereVCount){
                    indexdata[indexdataIndex++] = right_top;
                    indexdata[indexdataIndex++] = left_bottom;
                    indexdata[indexdataIndex++] = right_bottom;
                } else if (i == 1) {
                    indexdata[indexdataIndex++] = right_top;
                    indexdata[indexdataIndex++] = left_top;
                    indexdata[indexdataIndex++] = left_bottom;
                } else {
                    indexdata[indexdataIndex++] = right_top;
                    indexdata[indexdataIndex++] = left_top;
                    indexdata[indexdataIndex++] = left_bottom;
                    indexdata[indexdataIndex++] = right_top;
                    indexdata[indexdataIndex++] = left_bottom;
                    indexdata[indexdataIndex++] = right_bottom;
                }
            }
        }
        //テクスチャ切り替え後のインデックス変更
        final int end2DIndex = indexdataIndex;
        // Adding 41 moves column 0 to the duplicate seam vertex at slot 41 and column 40 to slot
        // 81, so the copied triangles cover the second half with its own UVs. The largest index
        // becomes 40*82+40+41 = 3361, the last vertex.
        short vertext2NumOffset = (short)(SphereVCount+1);
        for(int index2D = 0;index2D<end2DIndex;index2D++){
            indexdata[indexdataIndex++] = (short) (indexdata[index2D]+vertext2NumOffset);
        }
        return indexdata;
    }
}
