/*
 * Each constant holds one GLSL ES function as text, which getSource returns unchanged. Nothing
 * here compiles or joins the snippets. GLSL needs a function declared before it is called, so
 * MOD289, PERMUTE, TAYLOR_INV_SQRT and FADE all come before CNOISE, which calls all four. MOD289
 * also comes before PERMUTE, which calls it. RANDOMIZE, RGB2HSV and HSV2RGB call no other snippet.
 */
package unnamed;

/**
 * GLSL ES helper functions that fragment shaders append after their declarations. A helper that
 * calls another one comes after it, so the constants are used in their order here.
 */
public enum ShaderSnippet {
    /**
     * Returns a value in [0, 1) from the fract of a scaled sine, so the same co always gives the
     * same value.
     */
    RANDOMIZE(
            "float Rand(vec2 co)\n" +
            "{\n" +
            "    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);\n" +
            "}\n"),
    /**
     * The tiny e keeps both divisions finite. For black, c = (0, 0, 0), both d and q.x are 0, so
     * hue and saturation come out 0 instead of NaN.
     */
    RGB2HSV(
            "vec3 rgb2hsv(vec3 c)\n" +
            "{\n" +
            "    vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n" +
            "    vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));\n" +
            "    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n" +
            "    float d = q.x - min(q.w, q.y);\n" +
            "    float e = 1.0e-10;\n" +
            "    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);\n" +
            "}\n"),
    /**
     * Takes hue, saturation and value in c.x, c.y and c.z. With saturation 0 the mix returns
     * K.xxx, so the result is the grey (v, v, v).
     */
    HSV2RGB(
            "vec3 hsv2rgb(vec3 c)\n" +
            "{\n" +
            "    vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "    vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "    return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n"),
    /**
     * Subtracts whole multiples of 289 from each component, so 300.0 becomes 11.0. PERMUTE and
     * CNOISE keep their values in this range through it.
     */
    MOD289(
            "vec4 mod289(vec4 x)\n" +
            "{\n" +
            "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
            "}\n"),
    PERMUTE(
            "vec4 permute(vec4 x)\n" +
            "{\n" +
            "    return mod289(((x*34.0)+1.0)*x);\n" +
            "}\n"),
    TAYLOR_INV_SQRT(
            "vec4 taylorInvSqrt(vec4 r)\n" +
            "{\n" +
            "    return 1.79284291400159 - 0.85373472095314 * r;\n" +
            "}\n"),
    /**
     * Computes 6t^5 - 15t^4 + 10t^3 per component, which maps 0 to 0 and 1 to 1. CNOISE uses it as
     * the blend weight between cell corners.
     */
    FADE(
            "vec2 fade(vec2 t) {\n" +
            "    return t*t*t*(t*(t*6.0-15.0)+10.0);\n" +
            "}\n"),
    /**
     * Takes the four corners of the unit cell around P and derives a gradient for each from the
     * permuted corner indices. Each gradient is scaled by taylorInvSqrt of its squared length and
     * dotted with the offset from that corner. The four results are blended with FADE weights and
     * scaled by 2.3.
     */
    CNOISE(
            "float cnoise(vec2 P)\n" +
            "{\n" +
            "    vec4 Pi = floor(P.xyxy) + vec4(0.0, 0.0, 1.0, 1.0);\n" +
            "    vec4 Pf = fract(P.xyxy) - vec4(0.0, 0.0, 1.0, 1.0);\n" +
            "    Pi = mod289(Pi); // To avoid truncation effects in permutation\n" +
            "    vec4 ix = Pi.xzxz;\n" +
            "    vec4 iy = Pi.yyww;\n" +
            "    vec4 fx = Pf.xzxz;\n" +
            "    vec4 fy = Pf.yyww;\n" +
            "    vec4 i = permute(permute(ix) + iy);\n" +
            "    vec4 gx = fract(i * (1.0 / 41.0)) * 2.0 - 1.0 ;\n" +
            "    vec4 gy = abs(gx) - 0.5 ;\n" +
            "    vec4 tx = floor(gx + 0.5);\n" +
            "    gx = gx - tx;\n" +
            "    vec2 g00 = vec2(gx.x,gy.x);\n" +
            "    vec2 g10 = vec2(gx.y,gy.y);\n" +
            "    vec2 g01 = vec2(gx.z,gy.z);\n" +
            "    vec2 g11 = vec2(gx.w,gy.w);\n" +
            "    vec4 norm = taylorInvSqrt(vec4(dot(g00, g00), dot(g01, g01), dot(g10, g10), dot(g11, g11)));\n" +
            "    g00 *= norm.x;\n" +
            "    g01 *= norm.y;\n" +
            "    g10 *= norm.z;\n" +
            "    g11 *= norm.w;\n" +
            "    float n00 = dot(g00, vec2(fx.x, fy.x));\n" +
            "    float n10 = dot(g10, vec2(fx.y, fy.y));\n" +
            "    float n01 = dot(g01, vec2(fx.z, fy.z));\n" +
            "    float n11 = dot(g11, vec2(fx.w, fy.w));\n" +
            "    vec2 fade_xy = fade(Pf.xy);\n" +
            "    vec2 n_x = mix(vec2(n00, n01), vec2(n10, n11), fade_xy.x);\n" +
            "    float n_xy = mix(n_x.x, n_x.y, fade_xy.y);\n" +
            "    return 2.3 * n_xy;\n" +
            "}\n");

    /**
     * The function's GLSL text ends in a newline, so snippets can be appended one after another.
     */
    private final String source;

    ShaderSnippet(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
