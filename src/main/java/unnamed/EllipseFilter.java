/*
 * Draws up to two random elliptical arc rings over the sampled image, replacing the covered pixels
 * with a fixed colour at a fixed alpha. init allocates the per-ellipse arrays, and onSizeChanged
 * supplies the aspect ratio. Each drawFrame binds the program, uploads the uniforms and
 * rerandomizes the shapes when enabled. When not enabled, the last shapes are uploaded again and
 * hold still.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Random;

public class EllipseFilter extends EnableableFilter {
	/**
	 * Angles are measured in whole turns (0 to 1), and adding 1 when an angle is below startAngle
	 * lets an arc wrap past zero. With start 0.9 and percent 0.3, a pixel at 0.1 becomes 1.1 and
	 * sits at (1.1 - 0.9) / 0.3 = 0.67 of the arc. A pixel is painted when it lies outside the
	 * shrunken inner ellipse and inside the grown outer one, forming the ring.
	 */
	private static final String FRAGMENT_SHADER = "precision highp float;\n" + 
			"varying vec2 vTextureCoord;\n" + 
			"uniform sampler2D sTexture;\n" + 
			"uniform int ellipseCount;\n" + 
			"uniform float xRadiusArray[10];\n" + 
			"uniform float yRadiusArray[10];\n" + 
			"uniform float xPositionArray[10];\n" + 
			"uniform float yPositionArray[10];\n" + 
			"uniform float rotationArray[10];\n" + 
			"uniform float percentArray[10];\n" + 
			"uniform float ellipseStrength;\n" + 
			"uniform vec3 ellipseColor;\n" + 
			"uniform float ellipseThickness;\n" + 
			"uniform float aspectRatio;\n" + 
			"vec2 GetEllipticalDistance(vec2 relativeCoord, vec2 radius)\n" + 
			"{\n" + 
			"    relativeCoord *= relativeCoord;\n" + 
			"    vec2 denominator = radius * radius;\n" + 
			"    relativeCoord /= denominator;\n" + 
			"    return relativeCoord;\n" + 
			"}\n" + 
			"void main()\n" + 
			"{\n" + 
			"    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" + 
			"    const float M_PI = 3.1415926535897932384626433832795;\n" + 
			"    for(int ellipseIndex = 0; ellipseIndex < ellipseCount; ++ellipseIndex)\n" + 
			"    {\n" + 
			"        float startAngle = rotationArray[ellipseIndex];\n" + 
			"        float endAngle = startAngle + percentArray[ellipseIndex];\n" + 
			"        vec2 ellipsePosition = vec2(xPositionArray[ellipseIndex], yPositionArray[ellipseIndex]);\n" + 
			"        vec2 relativeCoord = vTextureCoord - ellipsePosition;\n" + 
			"        float angle = atan(relativeCoord.y, relativeCoord.x) / (2.0 * M_PI);\n" + 
			"        if(angle < 0.0) angle += 1.0;\n" + 
			"        if(angle < startAngle) angle += 1.0;\n" + 
			"        float relativePercent = (angle - startAngle) / percentArray[ellipseIndex];\n" + 
			"        if(relativePercent >= 0.0 && relativePercent <= 1.0)\n" + 
			"        {\n" + 
			"            vec2 radius = vec2(xRadiusArray[ellipseIndex], yRadiusArray[ellipseIndex]);\n" + 
			"            vec2 denominator = radius * radius;\n" + 
			"            float relativeAspectRatio = aspectRatio * (yRadiusArray[ellipseIndex] / xRadiusArray[ellipseIndex]);\n" + 
			"            vec2 minRadius = radius - (radius * vec2(ellipseThickness * relativeAspectRatio, ellipseThickness));\n" + 
			"            vec2 maxRadius = radius + (radius * vec2(ellipseThickness * relativeAspectRatio, ellipseThickness));\n" + 
			"            vec2 minDistance = GetEllipticalDistance(relativeCoord, minRadius);\n" + 
			"            vec2 maxDistance = GetEllipticalDistance(relativeCoord, maxRadius);\n" + 
			"            if(minDistance.x + minDistance.y >= 1.0 && maxDistance.x + maxDistance.y <= 1.0)\n" + 
			"            {\n" + 
			"                textureColor = vec4(ellipseColor, ellipseStrength);\n" + 
			"            }\n" + 
			"        }\n" + 
			"    }\n" + 
			"    gl_FragColor = textureColor;\n" + 
			"}\n";

	private int ellipseCount;
	private float[] xRadii;
	private float[] yRadii;
	private float[] xPositions;
	private float[] yPositions;
	private float[] rotations;
	private float[] percents;
	
	private float radiusScale;
	private float strength;
	private float[] color;
	
	private float thickness;
	/**
	 * Height over width, set in onSizeChanged; it stays 1.0 until then.
	 */
	private float aspectRatio = 1.0f;
		
	private Random random;
	
	public EllipseFilter() {
		super(TextureType.SAMPLER_2D);
		setRadiusScale(0.01f);
		setStrength(0.75f);
		setColor(new float[] { 0.0f, 0.0f, 0.0f});
		// Ring half-width as a fraction of the radius: with 0.07 the vertical extent runs from
		// 0.93 to 1.07 radii, and the horizontal one is scaled further by the relative aspect
		// ratio.
		thickness = 0.07f;
	}

	@Override
	public String getFragmentShader() {
		return FRAGMENT_SHADER;
	}
	
	@Override
	public void init(Context context) {
		super.init(context);
		random = new Random();
		xRadii = new float[2];
		yRadii = new float[2];
		xPositions = new float[2];
		yPositions = new float[2];
		rotations = new float[2];
		percents = new float[2];
	}
	
	@Override
	public void onSizeChanged(int width, int height, int screenRotation) {
		super.onSizeChanged(width, height, screenRotation);
		this.aspectRatio = (float)(height) / width; 
	}
	
	@Override
	public void drawFrame(int textureId, FloatBuffer vertices) {
		// glUniform calls apply to the program in use, so use() must come before the upload.
		getShaderProgram().use();
		uploadUniforms();
		super.drawFrame(textureId, vertices);
	}

	private void uploadUniforms() {
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("aspectRatio"), aspectRatio);
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("ellipseThickness"), thickness);
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("ellipseStrength"), strength);
		GLES20.glUniform3fv(getShaderProgram().getUniformLocation("ellipseColor"), 1, color, 0);
		
		if (enabled) {
			randomizeEllipses();
		}
		
		GLES20.glUniform1i(getShaderProgram().getUniformLocation("ellipseCount"), ellipseCount);
			
		// Only the first ellipseCount entries are wrapped, matching the count the shader loop
		// reads from its ten-slot arrays.
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("xRadiusArray"), ellipseCount, FloatBuffer.wrap(xRadii, 0, ellipseCount));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("yRadiusArray"), ellipseCount, FloatBuffer.wrap(yRadii, 0, ellipseCount));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("xPositionArray"), ellipseCount, FloatBuffer.wrap(xPositions, 0, ellipseCount));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("yPositionArray"), ellipseCount, FloatBuffer.wrap(yPositions, 0, ellipseCount));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("rotationArray"), ellipseCount, FloatBuffer.wrap(rotations, 0, ellipseCount));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("percentArray"), ellipseCount, FloatBuffer.wrap(percents, 0, ellipseCount));
	}
	
	private void randomizeEllipses() {
		// nextInt(3) yields 0, 1 or 2, which fits the two-slot arrays from init; a count of zero
		// draws no ring that frame.
		ellipseCount = random.nextInt(3);
		for (int index = 0; index < ellipseCount; index++) {
			// Each radius is radiusScale times a factor from 0.8 to just under 1.2, so the default
			// 0.01 gives 0.008 to about 0.012 in texture units.
			xRadii[index] = radiusScale * (random.nextInt(1000) / 1000.0f * 0.40000004f + 0.8f);
			yRadii[index] = radiusScale * (random.nextInt(1000) / 1000.0f * 0.40000004f + 0.8f);
	
			xPositions[index] = random.nextInt(1000) / 1000.0f;
			yPositions[index] = random.nextInt(1000) / 1000.0f;
			
			rotations[index] = random.nextInt(1000) / 1000.0f;
			// Each arc covers 10% to just under 50% of a full turn, starting at a random angle.
			percents[index] = 0.1f + 0.4f * (random.nextInt(1000) / 1000.0f);
		}
	}
	
	public void setRadiusScale(float radiusScale) {
		this.radiusScale = radiusScale;
	}
	
	public void setStrength(float strength) {
		this.strength = strength;
	}
	
	/**
	 * The array is kept by reference and read at each upload, so later changes to it show on the
	 * next frame. It needs at least three entries.
	 */
	public void setColor(float[] color){
		this.color = color;
	}
}
