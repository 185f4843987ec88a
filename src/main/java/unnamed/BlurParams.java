/*
 * Fills a FilterGroup with pairs of BlurPass filters, a horizontal step and then a vertical one,
 * and forwards init and size changes to each of them. Each pass keeps its step in pixels and turns
 * it into texture units at draw time.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A Gaussian blur as separable passes: for each pass a horizontal and a vertical one, pass i
 * reaching sizes[i] pixels. A group that holds it runs its passes in line.
 */
public class BlurParams extends FilterGroup {

    public BlurParams(float[] sizes, int passes) {
        super();
        for (int i = 0; i < passes; i++) {
            // Sizes repeat when passes outnumber them: sizes {1, 2} with 3 passes give steps 1, 2,
            // 1, which makes six filters in all.
            float size = sizes[i % sizes.length];
            addFilter(new BlurPass(size, 0f));
            addFilter(new BlurPass(0f, size));
        }
    }

    /**
     * Only the passes draw; the group itself needs no program or buffers.
     */
    @Override
    public void init(Context context) {
        for (GlFilter filter : filters) {
            filter.init(context);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        for (GlFilter filter : filters) {
            filter.onSizeChanged(width, height, rotation);
        }
    }

    /**
     * Five taps with Gaussian weights along one axis.
     */
    static class BlurPass extends GlFilter {

        private final float stepX;
        private final float stepY;

        BlurPass(float stepX, float stepY) {
            super(TextureType.SAMPLER_2D);
            this.stepX = stepX;
            this.stepY = stepY;
        }

        @Override
        protected String getFragmentDeclarations() {
            return "uniform vec2 texelStep;\n";
        }

        @Override
        protected String getFragmentBody() {
            // The weights sum to 1 (0.2270 + 2 × 0.3162 + 2 × 0.0703), so a flat area keeps its
            // brightness.
            return "gl_FragColor = texture2D(sTexture, vTextureCoord) * 0.2270270270\n" +
                    "    + texture2D(sTexture, vTextureCoord + texelStep * 1.3846153846) * 0.3162162162\n" +
                    "    + texture2D(sTexture, vTextureCoord - texelStep * 1.3846153846) * 0.3162162162\n" +
                    "    + texture2D(sTexture, vTextureCoord + texelStep * 3.2307692308) * 0.0702702703\n" +
                    "    + texture2D(sTexture, vTextureCoord - texelStep * 3.2307692308) * 0.0702702703;\n";
        }

        @Override
        public void drawFrame(int textureId, FloatBuffer vBuffer) {
            // The program must be in use before glUniform2f can set its uniform.
            getShaderProgram().use();
            // The step in pixels divided by the size gives texture units: a step of 2 on width
            // 1000 gives 0.002. A zero size gives step 0 instead of dividing by zero, and all taps
            // then read one point.
            GLES20.glUniform2f(getShaderProgram().getUniformLocation("texelStep"),
                    width > 0 ? stepX / width : 0f, height > 0 ? stepY / height : 0f);
            super.drawFrame(textureId, vBuffer);
        }
    }
}
