/*
 * Layers up to five noise layers over the sampled image, each defined by a BlobParams added
 * through addBlob. init fixes the layer count from the list as it stands at that moment. On each
 * enabled drawFrame, the seed and per-layer scales are rerandomized and all layer values are
 * copied from the params into parallel arrays uploaded as uniforms. When not enabled, the previous
 * arrays are reused, so setter changes reach the shader only on an enabled frame.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NoiseBlobFilter extends EnableableFilter {
	/**
	 * The cnoise result is shifted and halved so values near -1..1 land near 0..1. A layer with a
	 * positive threshold paints its colour where noise exceeds the threshold and fades over a band
	 * 2% below it. With threshold 0.7 the band starts at 0.686, and noise 0.693 gives alpha (0.693
	 * - 0.686) * 50 = 0.35 times strength. A threshold of zero or less instead mixes grey noise
	 * into the colour by the layer's strength.
	 */
	private static final String FRAGMENT_SHADER = "precision highp float;\n" + 
			"varying vec2 vTextureCoord;\n" + 
			"uniform sampler2D sTexture;\n" + 
			"uniform float xScaleArray[5];\n" + 
			"uniform float yScaleArray[5];\n" + 
			"uniform float noiseThresholdArray[5];\n" + 
			"uniform float blobStrengthArray[5];\n" + 
			"uniform float blobColorRedArray[5];\n" + 
			"uniform float blobColorGreenArray[5];\n" + 
			"uniform float blobColorBlueArray[5];\n" + 
			"uniform float seed;\n" + 
			"uniform int blobDefCount;\n" + 
			ShaderSnippet.MOD289.getSource() + 
			ShaderSnippet.PERMUTE.getSource() + 
			ShaderSnippet.TAYLOR_INV_SQRT.getSource() + 
			ShaderSnippet.FADE.getSource() + 
			ShaderSnippet.CNOISE.getSource() + 
			"vec4 DrawBlobThresholded(vec4 inputColor, int index, float noise)\n" + 
			"{\n" + 
			"    const float transition = 0.02;\n" + 
			"    float transitionThreshold = noiseThresholdArray[index] * (1.0 - transition);\n" + 
			"    if(noise > noiseThresholdArray[index])\n" + 
			"    {\n" + 
			"        return vec4(blobColorRedArray[index], blobColorGreenArray[index], blobColorBlueArray[index], blobStrengthArray[index]);\n" + 
			"    }\n" + 
			"    else if(noise > transitionThreshold)\n" + 
			"    {\n" + 
			"        float alpha = (noise - transitionThreshold) * (1.0 / transition);\n" + 
			"        return vec4(blobColorRedArray[index], blobColorGreenArray[index], blobColorBlueArray[index], alpha * blobStrengthArray[index]);\n" + 
			"    }\n" + 
			"    else {\n" + 
			"        return inputColor;\n" + 
			"    }\n" + 
			"}\n" + 
			"vec4 DrawNoise(vec4 inputColor, int index, float noise)\n" + 
			"{\n" + 
			"    return mix(inputColor, vec4(noise, noise, noise, 0.5), blobStrengthArray[index]);\n" + 
			"}\n" + 
			"void main()\n" + 
			"{\n" + 
			"    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" + 
			"    for(int index = 0; index < blobDefCount; ++index)\n" + 
			"    {\n" + 
			"        float noise = (cnoise(seed + vTextureCoord * vec2(xScaleArray[index], yScaleArray[index])) + 1.0) / 2.0;\n" + 
			"        if(noiseThresholdArray[index] > 0.0)\n" + 
			"        {\n" + 
			"            textureColor = DrawBlobThresholded(textureColor, index, noise);\n" + 
			"        }\n" + 
			"        else\n" + 
			"        {\n" + 
			"            textureColor = DrawNoise(textureColor, index, noise);\n" + 
			"        }\n" + 
			"    }\n" + 
			"    gl_FragColor = textureColor;\n" + 
			"}\n";

	private Random random;
	private float seed;
	private int blobCount;
	private float[] xScales;
	private float[] yScales;
	private float[] noiseThresholds;
	private float[] blobStrengths;
	private float[] blobRedValues;
	private float[] blobGreenValues;
	private float[] blobBlueValues;
	
	/**
	 * colors must hold at least three entries, read as red, green and blue; the constructor
	 * replaces the field defaults.
	 */
	static class BlobParams {
		float scale = 200;
		float strength = 0.25f;
		float threshold;
		float[] colors;
		
		public BlobParams(float scale, float threshold, float strength, float[] colors) {
			this.scale = scale;
			this.threshold = threshold;
			this.strength = strength;
			this.colors = colors;
		}
	}
	
	private List<BlobParams> blobs = new ArrayList<BlobParams>();
	
	public NoiseBlobFilter() {
		super(TextureType.SAMPLER_2D);
	}

	@Override
	public String getFragmentShader() {
		return FRAGMENT_SHADER;
	}
	
	@Override
	public void init(Context context) {
		super.init(context);
		random = new Random();
		// Capped at five to match the shader's five-slot uniform arrays.
		blobCount = blobs.size() <= 5 ? blobs.size() : 5;
        xScales = new float[blobCount];
		yScales = new float[blobCount];
		noiseThresholds = new float[blobCount];
		blobStrengths = new float[blobCount];
		blobRedValues = new float[blobCount];
		blobGreenValues = new float[blobCount];
		blobBlueValues = new float[blobCount];
	}
	
	@Override
	public void drawFrame(int textureId, FloatBuffer vertices) {
		getShaderProgram().use();
		
		if (enabled) {
			randomizeBlobs();
		}
		
		// Uniforms apply to the program made current by use() above, so that call must come first.
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("seed"), seed);
		GLES20.glUniform1i(getShaderProgram().getUniformLocation("blobDefCount"), blobCount);
				
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("xScaleArray"), xScales.length, FloatBuffer.wrap(xScales));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("yScaleArray"), yScales.length, FloatBuffer.wrap(yScales));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("noiseThresholdArray"), noiseThresholds.length, FloatBuffer.wrap(noiseThresholds));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("blobStrengthArray"), blobStrengths.length, FloatBuffer.wrap(blobStrengths));

		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("blobColorRedArray"), blobRedValues.length, FloatBuffer.wrap(blobRedValues));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("blobColorGreenArray"), blobGreenValues.length, FloatBuffer.wrap(blobGreenValues));
		GLES20.glUniform1fv(getShaderProgram().getUniformLocation("blobColorBlueArray"), blobBlueValues.length, FloatBuffer.wrap(blobBlueValues));
		
		super.drawFrame(textureId, vertices);
	}

	private void randomizeBlobs() {
		// Choose a random seed, so that the noise pattern is randomized
		seed = random.nextInt(1000000);
		for (int index = 0; index < blobCount; index++) {
			BlobParams blob = blobs.get(index);
			if(blob.threshold > 0) { 
				// Thresholded layers get a random factor from 0.5 to just under 2.0 on each axis,
				// with x doubled. For scale 200, x ranges from 200 to about 800 and y from 100 to
				// about 400, so the two axes get different noise frequencies.
				float factor = random.nextInt(10000) / 10000.0f * 1.5f + 0.5f;
				xScales[index] = factor * blob.scale * 2.0f;
				factor = random.nextInt(10000) / 10000.0f * 1.5f + 0.5f;
	            yScales[index] = factor * blob.scale;
			}
			else {
				// Plain noise layers keep the same fixed scale on both axes.
				xScales[index] = blob.scale;
				yScales[index] = blob.scale;
			}
			noiseThresholds[index] = blob.threshold;
			blobStrengths[index] = blob.strength;
			blobRedValues[index] = blob.colors[0];
			blobGreenValues[index] = blob.colors[1];
			blobBlueValues[index] = blob.colors[2];
		}
	}
	
	public void setBlobScale(int index, float scale) {
		// Out-of-range indices are ignored; a new value is copied into the uniform arrays on the
		// next enabled frame.
		if (index >= 0 && index < blobs.size()) {
			blobs.get(index).scale = scale;
		}
	}
	
	public void setBlobStrength(int index, float strength) {
		if (index >= 0 && index < blobs.size()) {
			blobs.get(index).strength = strength;
		}
	}
	
	public void addBlob(BlobParams param) {
		// Must be called before init for the blob to count toward blobCount.
		blobs.add(param);
	}
}
