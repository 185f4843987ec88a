/*
 * Static GL ES 2.0 helpers that must run on a thread with a current GL context. Shader and program
 * failures are logged and reported as 0. Textures are filled from bitmaps, either into a new name
 * or over an existing one.
 */
package unnamed;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Small OpenGL ES 2 helpers: error checks, program building and bitmap textures.
 */
public class GlUtil {

	/**
	 * Logs each pending GL error with the operation that preceded it.
	 */
	public static void checkGlError(String op) {
		int error;
		// GL can hold several error flags, so the loop reads until GL_NO_ERROR. An error of 1282
		// after "draw" logs "draw: glError 0x502".
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Logger.error(op + ": glError 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Compiles both shaders and links them; 0 when either fails.
	 */
	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (vertexShader == 0 || fragmentShader == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// Once linked, the shaders are no longer needed. Deleting them while attached only flags
		// them, and GL frees them with the program.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		if (status[0] != GLES20.GL_TRUE) {
			Logger.error("could not link program: " + GLES20.glGetProgramInfoLog(program));
			// A program that fails to link is deleted, and 0 is returned instead.
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// 0 is never a valid shader name, so it also marks failure.
		if (compiled[0] == 0) {
			Logger.error("could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Uploads the bitmap as a linear, edge-clamped 2D texture: into a new texture, or into
	 * usedTexId unless it is -1. Returns the texture name.
	 */
	public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
		int textureId = usedTexId;
		// -1 asks for a new texture name; any other value is bound and reused.
		if (textureId == -1) {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			textureId = textures[0];
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		// Filtering and clamping are set on every call, on whichever texture is bound.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if (usedTexId == -1) {
			// A new texture gets storage the bitmap's size. A reused one is written at (0, 0), so
			// its storage must already be at least as large as the bitmap.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		} else {
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		}
		if (recycle) {
			// After upload GL has the pixels, so the bitmap can be recycled when the caller no
			// longer needs it.
			bitmap.recycle();
		}
		return textureId;
	}
}
