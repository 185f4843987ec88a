/*
 * Holds the scale, rotation and clear colour a filter draws with, plus the id of an external
 * texture created lazily with GL calls. getTextureId and reset touch GL state, so they need the
 * filter's context current.
 */
package unnamed;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A filter's input: the external texture that a SurfaceTexture fills, and the scale, rotation
 * and clear colour with which the filter draws it.
 */
public class VideoTransform {

	/**
	 * BLACK is cloned on every assignment, so writing into the array that getClearColor returns
	 * never changes this shared default. setClearColor keeps the caller's array as given.
	 */
	private static final float[] BLACK = {0f, 0f, 0f, 1f};

	private float[] clearColor = BLACK.clone();
	private float scaleX = 1f;
	private float scaleY = 1f;
	private float rotationAngle;
	/**
	 * -1 marks that no texture exists yet. getTextureId creates one, and reset deletes it and sets
	 * the id back to -1.
	 */
	private int textureId = -1;

	public void setIdentity() {
		scaleX = 1f;
		scaleY = 1f;
		rotationAngle = 0f;
		clearColor = BLACK.clone();
	}

	/**
	 * The clear colour, red, green, blue and alpha from 0 to 1.
	 */
	public float[] getClearColor() {
		return clearColor;
	}

	public void setClearColor(float[] rgba) {
		clearColor = rgba;
	}

	/**
	 * The external (OES) texture, made on first use on the GL thread.
	 */
	public int getTextureId() {
		if (textureId == -1) {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId = textures[0];
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
			// Linear filtering scales the frame smoothly, and clamping to the edge keeps border
			// pixels from sampling the opposite side.
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		return textureId;
	}

	/**
	 * Deletes the texture; the next getId makes a new one.
	 */
	public void reset() {
		if (textureId != -1) {
			GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
			textureId = -1;
		}
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	/**
	 * Sets the scale; it does not multiply the one before.
	 */
	public void scale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	/**
	 * Sets the rotation about the view's axis, in degrees.
	 */
	public void setRotation(float angle) {
		rotationAngle = angle;
	}

	public float getRotationAngle() {
		return rotationAngle;
	}

	/**
	 * The rotation axis is fixed at (0, 0, 1), so rotationAngle always turns the picture within
	 * the screen plane.
	 */
	public float getRotationX() {
		return 0f;
	}

	public float getRotationY() {
		return 0f;
	}

	public float getRotationZ() {
		return 1f;
	}
}
