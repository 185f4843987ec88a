/*
 * Holds shader sources, links them into a GL program and caches name lookups. Call build, then
 * link on the GL thread, before use or any lookup. link and release clear the cache, so no
 * location outlives its program.
 */
package unnamed;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * A filter's linked program and the locations of its attributes and uniforms.
 */
public class ShaderProgram {

	private String vertexSource;
	private String fragmentSource;
	/**
	 * -1 means no program is linked.
	 */
	private int programId = -1;
	private final Map<String, Integer> locations = new HashMap<>();

	public void build(String vertexSource, String fragmentSource) {
		this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
	}

	/**
	 * Compiles and links the sources given to build; returns the program id.
	 */
	public int link() {
		// Deletes any earlier program first, so relinking does not leave the old one behind.
		release();
		programId = GlUtil.createProgram(vertexSource, fragmentSource);
		return programId;
	}

	public void use() {
		GLES20.glUseProgram(programId);
	}

	/**
	 * The location of an attribute or, failing that, a uniform of the name; -1 when the program has
	 * neither.
	 */
	public int getUniformLocation(String name) {
		Integer cached = locations.get(name);
		if (cached != null) {
			return cached;
		}
		// Attributes are tried first, so a name that exists as both reports the attribute's
		// location.
		int location = GLES20.glGetAttribLocation(programId, name);
		if (location < 0) {
			location = GLES20.glGetUniformLocation(programId, name);
		}
		// Misses (-1) are cached too, so an absent name is looked up only once per program.
		locations.put(name, location);
		return location;
	}

	public void release() {
		// A linked program has a positive id; 0 and -1 have nothing to delete.
		if (programId > 0) {
			GLES20.glDeleteProgram(programId);
		}
		programId = -1;
		locations.clear();
	}
}
