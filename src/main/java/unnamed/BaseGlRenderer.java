/*
 * Supplies direct float buffers for a unit quad and its texture coordinates. It keeps a position
 * and size that prepareDraw, called before each draw, turns into the model matrix after running
 * any queued tasks.
 */
package unnamed;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A quad placed in view pixels: its centre is set by setPosition and its size by setSize, and
 * VideoRenderer's projection maps it to the screen.
 */
public abstract class BaseGlRenderer extends BaseRenderer {

	protected static int vertexCount = 4;

	/**
	 * Unit quad around the origin, two floats a vertex, in the order left-bottom, right-bottom,
	 * left-top, right-top.
	 */
	private static final float[] QUAD = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
	/**
	 * Paired vertex by vertex with QUAD: the bottom vertices take v = 1 and the top ones v = 0, so
	 * the texture is flipped vertically on the quad.
	 */
	private static final float[] TEXTURE_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

	protected float[] modelMatrix = new float[16];

	private float positionX;
	private float positionY;
	private float width = 1f;
	private float height = 1f;

	protected static FloatBuffer createVertexBuffer() {
		return floatBuffer(QUAD);
	}

	protected static FloatBuffer createTextureCoords() {
		return floatBuffer(TEXTURE_COORDS);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Four bytes a float, in the native byte order GL reads; position 0 makes reads start at
		// the first vertex.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	public void setPosition(float x, float y) {
		positionX = x;
		positionY = y;
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Runs the queued tasks and sets the model matrix to the quad's place and size.
	 */
	protected void prepareDraw() {
		beforeDraw();
		Matrix.setIdentityM(modelMatrix, 0);
		// scaleM multiplies on the right, so the unit quad is scaled first and then moved: size
		// 200 × 100 at (50, 50) spans x −50 to 150 and y 0 to 100.
		Matrix.translateM(modelMatrix, 0, positionX, positionY, 0f);
		Matrix.scaleM(modelMatrix, 0, width, height, 1f);
	}
}
