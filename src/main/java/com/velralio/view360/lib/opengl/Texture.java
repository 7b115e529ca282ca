/*
 * Wraps one OpenGL texture name together with its target type and texture unit. The constructor
 * creates, configures and binds the texture, and uploads a bitmap if one is given. active() later
 * selects the unit and rebinds the texture for drawing, and release() deletes the name. Every GL
 * call here needs a current GL context.
 */
package com.velralio.view360.lib.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class Texture {
	
	public static final int TEXTURE_EXTERNAL_OES = 0x8D65;
	
	private final int textureType;
	private int textureId;
	private int textureUnit;
	
	public Texture(Bitmap bmp, int textureUnit) {
		this(bmp, GLES20.GL_TEXTURE_2D, textureUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
	}
	
	/**
	 * The new texture is left bound on whichever unit is active at the time. A null or recycled
	 * bitmap gives an allocated name with no image data.
	 */
	public Texture(Bitmap bmp, int textureType, int textureUnit,
			int minFilter, int magFilter, int wrapMode ) {
		GLResult.cleanErrors();
		final int[] textureId = new int[1];
        GLES20.glGenTextures(1, textureId, 0);
        GLResult.logError("glGenTexture", 1);
        GLES20.glBindTexture(textureType, textureId[0]);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
        if ( bmp != null && !bmp.isRecycled() ) {
        	GLUtils.texImage2D(textureType, 0, bmp, 0);
        	GLResult.logError("texImage2D", textureType, textureId[0], bmp);
        }
        this.textureType = textureType;
        this.textureId = textureId[0];
        this.textureUnit = textureUnit;
	}
	
	/**
	 * Creates a texture without image data, for example to back newSurfaceTexture.
	 */
	public Texture(int textureType, int textureUnit) {
		this(null, textureType, textureUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
	}
	
	public void active() {
		GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(textureType, textureId);
    }

    /**
     * Deletes the GL name; the object must not be activated afterwards.
     */
    public void release() {
    	final int[] textureId = new int[1];
    	textureId[0] = this.textureId;
        GLES20.glDeleteTextures(1, textureId, 0);
    }

    /**
     * textureUnit holds a GL_TEXTUREn enum, and subtracting GL_TEXTURE0 gives the index a sampler
     * uniform expects. For example, GL_TEXTURE1 gives 1.
     */
    public int getSamplerId() {
		return textureUnit - GLES20.GL_TEXTURE0;
	}

	public int getTextureUnit() {
		return textureUnit;
	}
	
	public int getTextureId() {
		return textureId;
	}

    public SurfaceTexture newSurfaceTexture() {
        return new SurfaceTexture(textureId);
    }
	
}
