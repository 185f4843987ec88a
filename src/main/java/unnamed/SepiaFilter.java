/*
 * Supplies a fragment body that multiplies each sampled colour by a fixed colour matrix.
 */
package unnamed;

public class SepiaFilter extends GlFilter {
	public SepiaFilter(TextureType textureType){
		super(textureType);
	}
	
	@Override
	protected String getFragmentBody() {
		// vec * mat treats the colour as a row, so red becomes 0.3588r + 0.7044g + 0.1368b;
		// intensity 1.0 keeps only that result.
		return "lowp float intensity = 1.0;\n" +
					   "lowp mat4 colorMatrix = mat4(0.3588, 0.7044, 0.1368, 0.0, 0.2990, 0.5870, 0.1140, 0.0, 0.2392, 0.4696, 0.0912, 0.0, 0, 0, 0, 1.0);\n" + 
					   "\n" + 
					   "    lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" + 
					   "    lowp vec4 outputColor = textureColor * colorMatrix;\n" + 
					   "    gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * textureColor);\n";
	}
}
