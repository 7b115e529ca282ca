/*
 * Builds a textured sphere of radius 0.9 as a GPU vertex buffer plus an index buffer. It compiles
 * a shader that samples one texture and can flip the V coordinate, then draws the sphere as
 * indexed triangles. prepare binds the vertex buffer and points the position and UV attributes
 * into it, and doDraw binds the index buffer, draws and unbinds both, so the two must run in that
 * order, as draw does. updateMatrix fills the shared static matrices from a SightPosition and
 * uploads them.
 */
package com.velralio.view360.lib.opengl.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velralio.view360.lib.opengl.OpenGLException;
import com.velralio.view360.lib.opengl.ShaderProgram;
import com.velralio.view360.lib.opengl.SightPosition;
import com.velralio.view360.lib.opengl.VertexBufferObject;

import java.io.IOException;

/**
 * 全画面プレビュー用の球面モデル
 */
public class FullScreenPreviewSphereModel extends BaseModel {

    // 球を構成する際に緯度方向の要素数
    private static final short sphereVCount = 40;
    // 球を構成する際に経度方向の要素数
    private static final short sphereUCount = 80;

    // UV変換座標
    private final float stMatrix[] = new float[16];

    // GPU頂点バッファ
    private final VertexBufferObject sphereVertices;
    // GPUインデックスバッファ
    private final VertexBufferObject sphereIndices;

    // UV変換行列のラベル
    private static final String ST_MATRIX = "u_STMatrix";

    // 球の頂点プロパティのストライド
    private static final int SPHERE_BUFFER_STRIDE = 4 * (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE);
    // 頂点バッファ内のテクスチャ情報位置
    private static final int TEXTURE_PARAM_OFFSET = 4 * VERTEX_PARAM_SIZE;

    // vertexShader
    private static String vertexShaderCode = null;
    // fragmentShader
    private static String fragmentShaderCode = null;

    /**
     * Mesh buffers are built first, then the texture on unit 0, then the shader. The shader
     * sources are static and are assigned only on the first construction.
     */
    public FullScreenPreviewSphereModel(Bitmap bitmap, double elevationAngle, double azimuth) throws IOException, OpenGLException {
        sphereVertices = VertexBufferObject.newArray(sphereVertices());
        sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());
        createModel(bitmap);

        if (vertexShaderCode == null) {
            vertexShaderCode = "uniform mat4 u_MMatrix;\nuniform mat4 u_PMatrix;\nattribute vec4 a_Position;\nattribute vec2 a_UV;\nvarying vec2 v_UV;\nuniform bool flip_vertical;\nvoid main() {\n gl_Position = u_PMatrix * u_MMatrix * a_Position;\n if (flip_vertical){\n  v_UV = vec2(a_UV.x, 1.0-a_UV.y);\n } else {\n  v_UV = a_UV;\n }\n}";
        }

        if (fragmentShaderCode == null) {
            fragmentShaderCode = "precision mediump float;\nvarying vec2 v_UV;\nuniform sampler2D u_Tex;\nconst highp float M_PI  = 3.14159265358979;\nconst highp float M_PI2 = M_PI/2.0;\nconst highp float M_2PI = M_PI*2.0;\nvoid main() {\ngl_FragColor = texture2D(u_Tex, v_UV);\n}\n";
        }

        shader = new ShaderProgram(vertexShaderCode, fragmentShaderCode);
        shader.enableAttribHandle(THETAX_POSITION);
        shader.enableAttribHandle(THETAX_UV);
        shader.enableUniformHandle(MODEL_MATRIX);
        shader.enableUniformHandle(PROJECTION_MATRIX);
        shader.enableUniformHandle(TEXTURE);
        shader.enableUniformHandle(FLIP_VERTICAL);
    }

    /**
     * Builds a grid of 41 rows × 81 columns = 3321 vertices, each stored as x,y,z followed by u,v,
     * for 16605 floats. Columns 0 and 80 share a position, so u runs from 0 to 1 around the sphere
     * without wrapping.
     */
    private static float[] sphereVertices() {
        float[] f = new float[(sphereUCount + 1) * (sphereVCount + 1) * (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE)];

        final double radius = 0.9f;
        // 3Dの頂点初期化
        for (int i = 0, ii = 0; i <= sphereVCount; i++) {
            // v goes from 0 to 1 down the rows and latitude from 0 to π, so row 0 is the pole at
            // y=+0.9 and row 40 the pole at y=−0.9. r is the ring radius before scaling.
            final double v = i / (double) sphereVCount;
            final double latitude = v * Math.PI;
            final double y = StrictMath.cos(latitude);
            final double r = StrictMath.sin(latitude);
            for (int j = 0; j <= sphereUCount; j++) {
                final double u = j / (double) sphereUCount;
                // a_Position
                final double longtitude = u * 2 * Math.PI - Math.PI / 2;
                f[ii++] = (float) (StrictMath.cos(longtitude) * r) * (float) radius;
                f[ii++] = (float) y * (float) radius;
                f[ii++] = (float) (StrictMath.sin(longtitude) * r) * (float) radius;

                // a_UV
                f[ii++] = (float) (1 * u);
                f[ii++] = (float) v;
            }
        }
        return f;
    }

    /**
     * Two triangles per cell over 80×40 cells gives 19200 indices. The largest index, 39*81+80+81
     * = 3320, is the last vertex and still fits in a short.
     */
    private static short[] sphereIndices() {
        // 球のインデックス
        short indexdata[] = new short[sphereUCount * sphereVCount * INDEX_PARAM_SIZE];

        for (short i = 0, ii = 0; i < sphereVCount; i++) {
            // Each row holds 81 vertices, so area is the first vertex of row i, and adding 81
            // reaches the same column in the next row.
            final short area = (short)(i * (sphereUCount + 1));

            for (short j = 0; j < sphereUCount; j++) {
                final short left = (short)(area + j);
                final short right = (short)(area + j + 1 );
                final short leftbottom = (short)(left + sphereUCount + 1);
                final short rightbottom = (short)(right + sphereUCount + 1);

                // Both triangles of the cell wind in the same direction, which the face culling in
                // prepare depends on.
                indexdata[ii++] = left;
                indexdata[ii++] = right;
                indexdata[ii++] = leftbottom;

                indexdata[ii++] = leftbottom;
                indexdata[ii++] = right;
                indexdata[ii++] = rightbottom;
            }
        }
        return indexdata;
    }

    @SuppressLint("FloatMath")
    public void createModel(Bitmap bitmap) {
        // テクスチャの作成
        texture = createTexture(bitmap, GLES20.GL_TEXTURE0);
    }

    /**
     * Reads the attributes from the bound vertex buffer instead of client-side FloatBuffers. Each
     * vertex is 20 bytes, and its UV starts 12 bytes in, after the three position floats.
     */
    @Override
    protected void prepare() {
        shader.attach();
        texture.active();

        shader.setUniform(TEXTURE, texture.getSamplerId());

        // 表面のみカリング
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // 頂点バッファを設定
        sphereVertices.bind();
        shader.setAttribute(THETAX_UV, 2, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        shader.setAttribute(THETAX_POSITION, 3, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);
        shader.setUniform(FLIP_VERTICAL, flipVertical);
    }

    /**
     * Depends on prepare having bound sphereVertices. The index buffer is unbound first, then that
     * vertex buffer.
     */
    @Override
    protected void doDraw(int width, int height) {
        sphereIndices.bind();
        sphereIndices.drawTriangles();
        sphereIndices.unbind();
        sphereVertices.unbind();
    }

    /**
     * Writes into the static mMatrix and pMatrix, so any other instance that uploads them later
     * sees these values. The near and far clip planes are 0.1 and 100.
     */
    public void updateMatrix(SightPosition sight, final int viewportsize, final int width, final int height) {

        // 透視投影タイプの設定
        sight.fillPerspective(pMatrix, viewportsize, width, height, NEAR_CLIP_DEFAULT, FAR_CLIP_DEFAULT);
        // sightで視点・原点・位置決定
        sight.fillSight(mMatrix);
        // 行列計算結果を反映
        shader.setUniformMatrix4(MODEL_MATRIX, mMatrix);
        shader.setUniformMatrix4(PROJECTION_MATRIX, pMatrix);
        shader.setUniformMatrix4(ST_MATRIX, stMatrix);
    }

    @Override
    public void setTiltAngle(double elevationAngle, double azimuth) {

    }
}
