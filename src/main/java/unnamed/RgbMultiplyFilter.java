/*
 * Scales the red, green and blue of each sampled pixel by three factors kept in fields, all 1.0 by
 * default so the image passes through unchanged. drawFrame uploads the current factors every
 * frame, so setter calls take effect on the next draw.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class RgbMultiplyFilter extends GlFilter {
	private float red = 1.0f;
	private float green = 1.0f;
	private float blue = 1.0f;
	
	public RgbMultiplyFilter() {
		super(TextureType.SAMPLER_2D);
	}

	@Override
	public String getFragmentShader() {
		// Alpha is written as 1.0, so any transparency in the source is dropped.
		return "precision highp float;\n" +
			   "varying highp vec2 vTextureCoord;\n" +
			   "uniform sampler2D sTexture;\n" +
			   "  uniform highp float red;\n" +
			   "  uniform highp float green;\n" +
			   "  uniform highp float blue;\n" +
			   "  \n" +
			   "  void main()\n" +
			   "  {\n" +
			   "      highp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
			   "      \n" +
			   "      gl_FragColor = vec4(textureColor.r * red, textureColor.g * green, textureColor.b * blue, 1.0);\n" +
			   "  }\n";
	}
	
	@Override
	public void init(Context context) {
		super.init(context);
		setRed(red);
		setGreen(green);
		setBlue(blue);
	}
	
	@Override
	public void drawFrame(int textureId, FloatBuffer vertices) {
		// use() must precede the glUniform calls, which target the current program.
		getShaderProgram().use();
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("red"), red);
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("green"), green);
		GLES20.glUniform1f(getShaderProgram().getUniformLocation("blue"), blue);
		super.drawFrame(textureId, vertices);
	}
	
	public void setRed(float value) {
		red = value;
	}
	
	public void setGreen(float value) {
		green = value;
	}
	
	public void setBlue(float value) {
		blue = value;
	}
}
