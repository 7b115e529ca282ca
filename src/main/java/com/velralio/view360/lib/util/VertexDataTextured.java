/*
 * Vertex for textured meshes: one position and two texture coordinate pairs, held in final fields
 * whose values change in place through setters.
 */
package com.velralio.view360.lib.util;

/**
 * 位置と2組のテクスチャ座標を持つ頂点
 */
public class VertexDataTextured {
    public final Vector3 vertex = new Vector3();
    public final Vector2 texcoord1 = new Vector2();
    public final Vector2 texcoord2 = new Vector2();

    public static class Vector2 {
        private float x;
        private float y;

        public float getX() { return x; }
        public float getY() { return y; }
        public void setX(float x) { this.x = x; }
        public void setY(float y) { this.y = y; }
    }

    /**
     * Vector3 inherits x and y and adds z, so a position is three floats.
     */
    public static class Vector3 extends Vector2 {
        private float z;

        public float getZ() { return z; }
        public void setZ(float z) { this.z = z; }
    }
}
