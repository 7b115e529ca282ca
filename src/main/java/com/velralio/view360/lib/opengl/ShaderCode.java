package com.velralio.view360.lib.opengl;

/**
 * シェーダコード
 */
public class ShaderCode {
    // 2Dテクスチャ用頂点シェーダ
    public static final String MOVIEPRIME_VSH =
            "uniform mat4 u_MMatrix;\n"
                    + "uniform mat4 u_PMatrix;\n"
                    + "uniform mat4 u_STMatrix;\n"
                    + "attribute vec4 a_Position;\n"
                    + "attribute vec4 a_UV;\n"
                    + "varying vec2 v_UV;\n"
                    + "void main() {\n"
                    + "  gl_Position = u_PMatrix * u_MMatrix * a_Position;\n"
                    + "  v_UV = (u_STMatrix * a_UV).xy;\n"
                    + "}\n";

    // 2Dテクスチャ用フラグメントシェーダ
    public static final String MOVIEPRIME_FSH =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "uniform vec4 u_Color;\n"
                    + "varying vec2 v_UV;\n"
                    + "uniform samplerExternalOES u_Tex;\n"
                    + "uniform bool fullRange;\n"
                    + "const highp float GRADATION_RATIO = 219.0 / 255.0;\n"
                    + "const highp float MIN_OF_LIMITED = 16.0 / 255.0;\n"
                    + "highp vec3 fixRGBFullRangeToLimited(const highp vec3 rgb) {\n"
                    + "    return rgb * GRADATION_RATIO + MIN_OF_LIMITED;\n"
                    + "}\n"
                    + "void main() {\n"
                    + "    highp vec4 col = texture2D(u_Tex, v_UV);\n"
                    + "    if (fullRange) {\n"
                    + "        col.rgb = fixRGBFullRangeToLimited(col.rgb);\n"
                    + "    }\n"
                    + "    gl_FragColor = col;\n"
                    + "}\n";

    // 全天球テクスチャ用頂点シェーダ
    public static final String SPHEREVIEW_VSH =
            "uniform mat4 u_MMatrix;\n"
                    + "uniform mat4 u_PMatrix;\n"
                    + "attribute vec4 a_Position;\n"
                    + "attribute vec2 a_UV;\n"
                    + "varying vec2 v_UV;\n"
                    + "uniform bool flip_vertical;\n"
                    + "void main() {\n"
                    + " gl_Position = u_PMatrix * u_MMatrix * a_Position;\n"
                    + " if (flip_vertical){\n"
                    + "  v_UV = vec2(a_UV.x, 1.0-a_UV.y);\n"
                    + " } else {\n"
                    + "  v_UV = a_UV;\n"
                    + " }\n"
                    + "}";

    // 全天球テクスチャ用フラグメントシェーダ
    public static final String SPHEREVIEW_FSH =
            "precision mediump float;\n"
                    + "varying vec2 v_UV;\n"
                    + "uniform sampler2D u_Tex;\n"
                    + "const highp float M_PI  = 3.14159265358979;\n"
                    + "const highp float M_PI2 = M_PI/2.0;\n"
                    + "const highp float M_2PI = M_PI*2.0;\n"
                    + "void main() {\n"
                    + "gl_FragColor = texture2D(u_Tex, v_UV);\n"
                    + "}\n";

    // MovieTextures 全天球テクスチャ用頂点シェーダ
    public static final String MOVIETEXTURES_SPHEREVIEW_VSH =
            "uniform mat4 u_MMatrix;\n"
                    + "uniform mat4 u_PMatrix;\n"
                    + "attribute vec4 a_Position;\n"
                    + "attribute vec2 a_UV_L;\n"
                    + "attribute vec2 a_UV_R;\n"
                    + "varying vec2 v_UV_L;\n"
                    + "varying vec2 v_UV_R;\n"
                    + "varying float v_PosX;\n"
                    + "void main() {\n"
                    + "gl_Position = u_PMatrix * u_MMatrix * a_Position;\n"
                    + "v_UV_L = a_UV_L;\n"
                    + "v_UV_R = a_UV_R;\n"
                    + "v_PosX = a_Position.x;\n"
                    + "}\n";

    // MovieTextures 全天球テクスチャ用フラグメントシェーダ
    public static final String MOVIETEXTURES_SPHEREVIEW_FSH =
            "precision highp float;\n"
                    + "varying vec2 v_UV_L;\n"
                    + "varying vec2 v_UV_R;\n"
                    + "varying float v_PosX;\n"
                    + "uniform sampler2D u_TexL;\n"
                    + "uniform sampler2D u_TexR;\n"
                    + "const highp float M_PI  = 3.14159265358979;\n"
                    + "const highp float M_PI2 = M_PI/2.0;\n"
                    + "const highp float M_2PI = M_PI*2.0;\n"
                    + "void main() {\n"
                    + "    if (v_PosX >= 0.0) {\n"
                    + "\t\tgl_FragColor = texture2D(u_TexL, v_UV_L);\n"
                    + "\t} else {\n"
                    + "\t\tgl_FragColor = texture2D(u_TexR, v_UV_R);\n"
                    + "\t}\n"
                    + "}\n";

}
