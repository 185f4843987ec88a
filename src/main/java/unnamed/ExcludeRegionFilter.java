/*
 * Holds a focus region (centre point, radius and white-mask flag) in normalized texture
 * coordinates, along with the frame's aspect ratio. It uploads these to the shader on init and
 * again before each frame, then hands drawing to the two-texture pass. Gesture methods convert
 * pixel positions and deltas using the base width and height. Subclasses supply the shader source
 * and decide what an angle means.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public abstract class ExcludeRegionFilter extends TwoInputFilter
{
    private float aspectRatio = 1f;
    private float excludeCirclePoint[] = new float[]{.5f, .5f};
    private float excludeCircleRadius = .25f;
    private boolean whiteMask = false;

    public ExcludeRegionFilter(String fragment)
    {
        super(fragment);
    }

    @Override
    public void init(Context ctx)
    {
        super.init(ctx);
        getShaderProgram().use();
        uploadExcludeCirclePoint(excludeCirclePoint);
        uploadExcludeCircleRadius(excludeCircleRadius);
        uploadWhiteMask(whiteMask);
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation)
    {
        super.onSizeChanged(width, height, rotation);
        // Height over width, e.g. 1080 / 1920 = 0.5625; a width of 0 yields an infinite float, not
        // an exception.
        aspectRatio = (float) height / width;
    }

    @Override
    public void drawFrame(int externalTextureId, FloatBuffer vertexBuffer)
    {
        getShaderProgram().use();
        // Setters only change fields, so each value is uploaded again here to take effect on this
        // frame.
        uploadAspectRatio(aspectRatio);
        uploadExcludeCirclePoint(excludeCirclePoint);
        uploadExcludeCircleRadius(excludeCircleRadius);
        uploadWhiteMask(whiteMask);
        super.drawFrame(externalTextureId, vertexBuffer);
    }

    private void uploadAspectRatio(float aspectRatio)
    {
        getShaderProgram().use();
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("aspectRatio"), aspectRatio);
    }

    private void uploadExcludeCirclePoint(float[] excludeCirclePoint)
    {
        GLES20.glUniform2fv(getShaderProgram().getUniformLocation("excludeCirclePoint"), 1, excludeCirclePoint, 0);
    }

    private void uploadExcludeCircleRadius(float excludeCircleRadius)
    {
        GLES20.glUniform1f(getShaderProgram().getUniformLocation("excludeCircleRadius"), excludeCircleRadius);
    }

    private void uploadWhiteMask(boolean whiteMask)
    {
        GLES20.glUniform1i(getShaderProgram().getUniformLocation("whiteMaskValue"), (whiteMask ? 1 : 0));
    }

    public void setExcludeCirclePoint(float x, float y)
    {
        excludeCirclePoint[0] = normalizeX(x);
        // Screen y grows downward, so it is flipped: with height 1000, y = 250 becomes 0.75.
        excludeCirclePoint[1] = 1 - normalizeY(y);
    }

    public void moveExcludeCirclePoint(float distanceX, float distanceY)
    {
        excludeCirclePoint[0] += normalizeX(distanceX);
        // The y delta is negated for the same flip; nothing clamps the point, so it can leave
        // 0..1.
        excludeCirclePoint[1] += -normalizeY(distanceY);
    }

    public void scaleExcludeCircleRadius(float scaleFactor)
    {
        // Unbounded multiplication; a factor of 0 keeps the radius at 0 for all later scaling.
        excludeCircleRadius *= scaleFactor;
    }

    public void rotate(float rotateFactor)
    {
        addAngle(rotateFactor);
    }

    public void setWhiteMask(boolean whiteMask)
    {
        this.whiteMask = whiteMask;
    }

    /**
     * Unlike setExcludeCirclePoint, x and y are taken as already normalized and stored as given.
     */
    public void setExcludeCircle(float x, float y, float radius, float angle)
    {
        excludeCirclePoint[0] = x;
        excludeCirclePoint[1] = y;
        excludeCircleRadius = radius;
        setAngle(angle);
    }

    public float[] getExcludeCirclePoint()
    {
        // Returns the live array, so writes by the caller change the point uploaded on the next
        // frame.
        return excludeCirclePoint;
    }

    public float getExcludeCircleRadius()
    {
        return excludeCircleRadius;
    }

    public float getAngle()
    {
        return 0f;
    }

    private float normalizeX(float xValue)
    {
        return xValue / width;
    }

    private float normalizeY(float yValue)
    {
        return yValue / height;
    }

    abstract protected void setAngle(float angle);

    abstract protected void addAngle(float angle);
}
