/*
 * Overlays horizontal bands on the sampled image, each band showing a sideways-shifted, brightened
 * copy, and moves the bands vertically over time. drawFrame binds the program and uploads the band
 * settings, first advancing the vertical offset when enabled. The offset either scrolls by
 * frameInterval per draw or, with jitter on, jumps to a value seeded from elapsed time.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Random;

public class ScanLineFilter extends EnableableFilter {
	/**
	 * Bands repeat every scan plus non-scan height in texture y, and step marks the last scan
	 * fraction of each period. With heights 0.15 and 1.0 the period is 1.15, and a pixel is in a
	 * band past 1.0 / 1.15 = 0.87 of it. The mix weight is 1 at mid-grey and 0 at black or white,
	 * so bands show mostly on mid-tones.
	 */
	private static final String FRAGMENT_SHADER = "precision mediump float;\n" + 
			"varying highp vec2 vTextureCoord;\n" + 
			"uniform sampler2D sTexture;\n" + 
			"uniform float scanLineHeight;\n" + 
			"uniform float nonscanLineHeight;\n" + 
			"uniform float horizontalOffset;\n" + 
			"uniform float scanLineMultiplier;\n" + 
			"uniform float scanLineVerticalOffset;\n" + 
			"void main()\n" +
			"{\n" +
			"    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
			"    float grayColor = (textureColor.r + textureColor.g + textureColor.b) / 3.0;\n" +
			"    float distanceToHalfGray = abs(grayColor - 0.5);\n" +
			"    float distanceToBoundaries = (0.5 - distanceToHalfGray) * 2.0;\n" +
			"    float totalHeight = nonscanLineHeight + scanLineHeight;\n" +
			"    float currentHeight = fract((vTextureCoord.y + scanLineVerticalOffset) / totalHeight);\n" +
			"    float scanLineFactor = step(nonscanLineHeight / totalHeight, currentHeight);\n" +
			"    float horizontalScanLineOffset = scanLineFactor * horizontalOffset;\n" +
			"    vec3 scanLineColor = clamp(texture2D(sTexture, vTextureCoord + vec2(horizontalOffset, 0.0)).rgb * scanLineMultiplier, 0.0, 1.0);\n" +
			"    vec3 finalColor = mix(textureColor.rgb, scanLineColor, scanLineFactor * distanceToBoundaries);\n" +
			"    gl_FragColor = vec4(finalColor, textureColor.a);\n" +
			"}\n";
	
	// Scan line height
	private float scanLineHeight = 0.01f;

	// Non scan line height
	private float nonscanLineHeight = 0.01f; 
	
	private int randomSeed;
	private boolean jitterEnabled;
	
	// Horizontal offset
	private float horizontalOffset = 0.0005f;
	
	// Multiplier
	private float scanLineMultiplier = 0.9f;
	
	private float verticalOffset = 0.0f;
	private float frameInterval = 0.0f;
	private long elapsedTime;
	private final long startTime = Clock.now();
	private Random random;
	
	public ScanLineFilter() {
		super(TextureType.SAMPLER_2D);
	}

	@Override
	public String getFragmentShader() {
		return FRAGMENT_SHADER;
	}
	
	@Override
	public void init(Context context) {
		super.init(context);
		randomSeed = new Random().nextInt(1000);
		random = new Random();
	}
	
	@Override
	public void drawFrame(int textureId, FloatBuffer vertices) {
		getShaderProgram().use();
		uploadUniforms();
		super.drawFrame(textureId, vertices);
	}

	private void uploadUniforms() {
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("scanLineHeight"), scanLineHeight);
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("nonscanLineHeight"), nonscanLineHeight);
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("horizontalOffset"), horizontalOffset);
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("scanLineMultiplier"), scanLineMultiplier);
		
		if (enabled) {
			advanceOffset();
		}
			
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("scanLineVerticalOffset"), (-verticalOffset));
	}
	
	private void advanceOffset() {
		if (jitterEnabled) {
			elapsedTime = Clock.now() - startTime;
			// The seed changes only when the whole number of frameInterval steps since
			// construction changes, and randomSeed from init makes the sequence differ between
			// instances.
			double offset = elapsedTime / frameInterval;
			random.setSeed((int)offset * randomSeed);
			verticalOffset = random.nextInt() % 1000;
		} else {
			// Without jitter, the offset grows by frameInterval on each draw and resets to 0 once
			// past one band period. With heights 0.01 and 0.01 and an interval of 0.003, it
			// exceeds 0.02 after seven steps and returns to 0 on the next draw.
			verticalOffset = verticalOffset > scanLineHeight + nonscanLineHeight ?  0 : verticalOffset + frameInterval;
		}
	}

	public void setJitter(boolean enabled) {
		jitterEnabled = enabled;
	}
	
	public void setScanLineHeight(float lineHeight) {
		scanLineHeight = lineHeight;
	}
	
	public void setNonscanLineHeight(float lineHeight) {
		nonscanLineHeight = lineHeight;
	}
	
	public void setScanLineMultiplier(float multiplier) {
		scanLineMultiplier = multiplier;
	}

	public void setHorizontalOffset(float horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}
	
	public void setFrameInterval(float interval) {
		frameInterval = interval;
	}
}
