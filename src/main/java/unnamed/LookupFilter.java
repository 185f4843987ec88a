/*
 * A GlFilter that recolours through a lookup texture. init loads the image for the subclass's type
 * before GlFilter's own setup runs. The declaration adds a second sampler for it, and the body
 * maps the colour already in gl_FragColor through it. Subclasses only supply the type.
 */
package unnamed;

import android.content.Context;

/**
 * Recolours through a 512x512 lookup image of 8x8 tiles, one tile per blue level, that
 * GlFilter.loadLookup picks by the filter's type and binds as sTexture2.
 */
public abstract class LookupFilter extends GlFilter {

    protected LookupFilter(TextureType textureType) {
        super(textureType);
    }

    @Override
    public void init(Context context) {
        // The lookup is loaded before GlFilter.init runs, and getType here is the subclass's.
        loadLookup(getType(), context.getResources());
        super.init(context);
    }

    @Override
    protected String getFragmentDeclarations() {
        return "uniform sampler2D sTexture2;\n";
    }

    @Override
    protected String getFragmentBody() {
        // Blue scaled to 0..63 picks two neighbouring tiles, and red and green give the spot
        // inside each tile. Blue 0.5 gives 31.5: tile 31 (row 3, column 7) and tile 32 (row 4,
        // column 0), mixed half and half. The half-texel offset and the 0.125 - 1/512 span keep
        // samples inside each 64 px tile.
        return "highp float blueColor = gl_FragColor.b * 63.0;\n" +
                "highp vec2 quad1;\n" +
                "quad1.y = floor(floor(blueColor) / 8.0);\n" +
                "quad1.x = floor(blueColor) - (quad1.y * 8.0);\n" +
                "highp vec2 quad2;\n" +
                "quad2.y = floor(ceil(blueColor) / 8.0);\n" +
                "quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n" +
                "highp vec2 texPos1;\n" +
                "texPos1.x = (quad1.x * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * gl_FragColor.r);\n" +
                "texPos1.y = (quad1.y * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * gl_FragColor.g);\n" +
                "highp vec2 texPos2;\n" +
                "texPos2.x = (quad2.x * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * gl_FragColor.r);\n" +
                "texPos2.y = (quad2.y * 0.125) + 0.5 / 512.0 + ((0.125 - 1.0 / 512.0) * gl_FragColor.g);\n" +
                "lowp vec4 newColor1 = texture2D(sTexture2, texPos1);\n" +
                "lowp vec4 newColor2 = texture2D(sTexture2, texPos2);\n" +
                "gl_FragColor = vec4(mix(newColor1, newColor2, fract(blueColor)).rgb, gl_FragColor.a);\n";
    }
}
