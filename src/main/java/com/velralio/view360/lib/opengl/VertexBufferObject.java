/*
 * Creates OpenGL buffer objects from Java arrays and keeps their id, binding target, element count
 * and element type for later binding and indexed drawing. Static factories pack float, short or
 * textured-vertex arrays into direct native-order byte buffers. The constructor uploads the data
 * at once through newBuffer, which deletes the buffer again if the upload fails. drawElements
 * passes the type recorded at creation to glDrawElements, so an index buffer must come from the
 * factory that matches its data.
 */
package com.velralio.view360.lib.opengl;

import android.opengl.GLES20;

import com.velralio.view360.lib.util.VertexDataTextured;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VertexBufferObject {

    private final int bufferId;
    private final int target;
    private final int length;
    private final int type;
    private final int sizeInBytes;

    /**
     * The data is uploaded immediately, so a GL context must be current. length counts elements,
     * while sizeInBytes is the buffer's byte capacity.
     */
    public VertexBufferObject( int target, ByteBuffer data, int length, int type ) throws OpenGLException {
        this.bufferId = newBuffer(target, data);
        this.target = target;
        this.length = length;
        this.type = type;
        this.sizeInBytes = data.capacity();
    }

    /**
     * The array-buffer factories hold vertex data; the element-array factories below hold indices
     * for drawElements.
     */
    public static VertexBufferObject newArray( float[] data ) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newArray( short[] data ) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newArray( VertexDataTextured[] data ) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, data);
    }

    /**
     * The unsigned factories record GL_UNSIGNED_SHORT instead of GL_SHORT as the element type.
     */
    public static VertexBufferObject newUnsignedArray( short[] data ) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newElementArray( float[] data ) throws OpenGLException {
        return newInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newElementArray( short[] data ) throws OpenGLException {
        return newInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newUnsignedElementArray( short[] data ) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newInstance( int target, float[] data ) throws OpenGLException {
        final ByteBuffer buffer = allocate(data.length, Float.SIZE);
        buffer.asFloatBuffer()
                .put(data);
        ((Buffer) buffer).position(0);
        return new VertexBufferObject(target, buffer, data.length, GLES20.GL_FLOAT);
    }

    public static VertexBufferObject newInstance( int target, short[] data ) throws OpenGLException {
        return new VertexBufferObject(target, allocate(data), data.length, GLES20.GL_SHORT);
    }

    public static VertexBufferObject newInstance( int target, VertexDataTextured[] data ) throws OpenGLException {
        // Seven floats are interleaved per vertex: position x, y and z, then texcoord1 u and v,
        // then texcoord2 u and v, a 28-byte stride. For example, 100 vertices make 700 floats, or
        // 2800 bytes.
        float dest[] = new float[data.length * 7];
        int index = 0;
        for (int i = 0; i < data.length; i++) {
            dest[index++] = (float) data[i].vertex.getX();
            dest[index++] = (float) data[i].vertex.getY();
            dest[index++] = (float) data[i].vertex.getZ();
            dest[index++] = (float) data[i].texcoord1.getX();
            dest[index++] = (float) data[i].texcoord1.getY();
            dest[index++] = (float) data[i].texcoord2.getX();
            dest[index++] = (float) data[i].texcoord2.getY();
        }
        final ByteBuffer buffer = allocate(dest.length, Float.SIZE);
        buffer.asFloatBuffer()
                .put(dest);
        ((Buffer) buffer).position(0);
        // length records the float count here, not the vertex count.
        return new VertexBufferObject(target, buffer, dest.length, GLES20.GL_FLOAT);

    }

    public static VertexBufferObject newUnsignedInstance( int target, short[] data ) throws OpenGLException {
        return new VertexBufferObject(target, allocate(data), data.length, GLES20.GL_UNSIGNED_SHORT);
    }

    public static ByteBuffer allocate( int length, int bits ) {
        // bits is a size in bits. For example, Float.SIZE is 32, which gives 4 bytes per element,
        // so 3 floats take 12 bytes.
        return allocate(bits / 8 * length);
    }

    public void bind() {
        GLES20.glBindBuffer(target, bufferId);
    }

    public void close() {
        dispose(bufferId);
    }

    public void unbind() {
        GLES20.glBindBuffer(target, 0);
    }

    public int getBufferId() {
        return bufferId;
    }

    public int getLength() {
        return length;
    }

    public int getSizeInBytes() {
        return sizeInBytes;
    }

    public int getTarget() {
        return target;
    }

    public int getType() {
        return type;
    }

    public void drawElements( int mode ) {
        drawElements(mode, length, 0);
    }

    public void drawElements( int mode, int count, int offset ) {
        // offset is a byte offset into the element buffer bound at the time, so bind() must be
        // called first; count is a number of indices.
        GLES20.glDrawElements(mode, count, type, offset);
    }

    public void drawTriangles() {
        drawElements(GLES20.GL_TRIANGLES);
    }

    private static ByteBuffer allocate( int sizeInByte ) {
        // glBufferData reads the data from direct, native-order memory, which is why the buffer is
        // allocated this way.
        return ByteBuffer
                .allocateDirect(sizeInByte)
                .order(ByteOrder.nativeOrder());
    }

    private static ByteBuffer allocate( short[] data ) {
        final ByteBuffer buffer = allocate(data.length, Short.SIZE);
        buffer.asShortBuffer().put(data);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    private static void dispose( int... bufferIds ) {
        // Varargs lets one id, or the ids array from newBuffer, be deleted in a single call.
        GLES20.glDeleteBuffers(bufferIds.length, bufferIds, 0);
    }

    private static int newBuffer( int target, ByteBuffer data ) throws OpenGLException {
        // glGetErrorの前にエラーを初期化
        GLResult.cleanErrors();
        // Positionをリセット
        ((Buffer) data).position(0);
        // OpenGLでバッファを生成
        final int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        GLResult.checkNewObject(ids[0], "glGenBuffers");
        // The target is unbound again after the upload, so callers must bind() before drawing.
        try {
            // OpenGLのバッファを設定状態にする
            GLES20.glBindBuffer(target, ids[0]);
            // OpenGLの状態にバッファデータを転送する
            GLES20.glBufferData(target, data.capacity(), data, GLES20.GL_STATIC_DRAW);
            // OpenGLのバッファの設定状態を解除する
            GLES20.glBindBuffer(target, 0);
            // 結果を確認
            return GLResult.checkResult(ids[0], "glBufferData",
                    target, data.capacity(), GLES20.GL_STATIC_DRAW);
        } catch (final OpenGLException e) {
            // On an OpenGLException or an Error the generated id is deleted before rethrowing, so
            // a failed upload leaves no buffer behind.
            dispose(ids);
            throw e;
        } catch (final Error e) {
            dispose(ids);
            throw e;
        }
    }

}
