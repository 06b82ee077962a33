/*
 * Compiles pairs of one-dimensional blur shader programs, one vertical and one horizontal, that
 * share a caller-supplied vertex shader. Each constructor call builds only the pair for kernel
 * index i, taken from a table of six kernels. The fragment source is generated from that kernel's
 * weights and pixel offsets, with each offset scaled by the size passed in. The resulting program
 * handles and their uniform and attribute locations are stored at index i of public arrays for the
 * renderer to read.
 */
package app.ui;

import android.opengl.GLES20;

import java.util.Locale;

public final class BlurPrograms {
    /**
     * Each array has one slot per kernel row, so six. Only slot i is filled by the constructor;
     * the other slots stay 0.
     */
    public int[] verticalProgram;
    public int[] horizontalProgram;

    public int[] verticalImageLocations;
    public int[] verticalPositionLocations;
    public int[] verticalTexCoordLocations;

    public int[] horizontalImageLocations;
    public int[] horizontalPositionLocations;
    public int[] horizontalTexCoordLocations;

    /**
     * Set from the width and height passed in. Pixel offsets are divided by these to turn them
     * into texture-coordinate steps.
     */
    private int texelWidth, texelHeight;

    /**
     * Row k of this table pairs with row k of offsets. Entry 0 weights the centre sample, and each
     * later entry weights two samples, one on each side. Row 0 sums to one: 0.2941 + 2 × 0.3529 =
     * 1.0.
     */
    private final double[][] weights = {
            {0.29411765933036804, 0.3529411852359772},
            {0.227027028799057, 0.31621623039245605, 0.07027027010917664},
            {0.20064856112003326, 0.3032022714614868, 0.09647344797849655},
            {0.17665225267410278, 0.28103768825531006, 0.11117973923683167, 0.01945645548403263},
            {0.16225287318229675, 0.2674497961997986, 0.12258115410804749, 0.02884262427687645},
            {0.14958243072032928, 0.25304362177848816, 0.1290026307106018, 0.0373428650200367, 0.005819667596369982}
    };

    /**
     * Pixel distances from the centre, indexed like the weights. Entry 0 is unused because the
     * centre sample needs no offset.
     */
    private final double[][] offsets = {
            {0, 1.3333333730697632},
            {0, 1.384615421295166, 3.230769157409668},
            {0, 1.4117647409439087, 3.2941176891326904},
            {0, 1.4285714626312256, 3.3333332538604736, 5.238095283508301},
            {0, 1.440000057220459, 3.359999895095825, 5.28000020980835},
            {0, 1.4482758045196533, 3.379310369491577, 5.310344696044922, 7.241379261016846}
    };

    /**
     * i must be between 0 and 5, or the kernel lookups throw ArrayIndexOutOfBoundsException.
     */
    public BlurPrograms(int vertexShader, int width, int height, int i) {
        this.verticalProgram = new int[weights.length];
        this.horizontalProgram = new int[weights.length];
        this.verticalImageLocations = new int[weights.length];
        this.verticalPositionLocations = new int[weights.length];
        this.verticalTexCoordLocations = new int[weights.length];
        this.horizontalImageLocations = new int[weights.length];
        this.horizontalPositionLocations = new int[weights.length];
        this.horizontalTexCoordLocations = new int[weights.length];

        this.texelWidth = width;
        this.texelHeight = height;

        initPrograms(vertexShader, i);
    }

    private void initPrograms(int vertexShader, int i) {
        // The source is a fragment shader; linkProgram pairs it with the shared vertex shader.
        int verticalFragmentShader = ImageUtils2.compileFragmentShader(verticalShaderSource(weights[i], offsets[i]));
        // The a_Position and a_TextureCoordinates lookups below rely on the vertex shader
        // declaring those attributes. GL returns -1 for a name that is not an active attribute.
        verticalProgram[i] = ImageUtils2.linkProgram(vertexShader, verticalFragmentShader);

        verticalImageLocations[i] = GLES20.glGetUniformLocation(verticalProgram[i], "u_Image");
        verticalPositionLocations[i] = GLES20.glGetAttribLocation(verticalProgram[i], "a_Position");
        verticalTexCoordLocations[i] = GLES20.glGetAttribLocation(verticalProgram[i], "a_TextureCoordinates");

        int horizontalFragmentShader = ImageUtils2.compileFragmentShader(horizontalShaderSource(weights[i], offsets[i]));
        horizontalProgram[i] = ImageUtils2.linkProgram(vertexShader, horizontalFragmentShader);

        horizontalImageLocations[i] = GLES20.glGetUniformLocation(horizontalProgram[i], "u_Image");
        horizontalPositionLocations[i] = GLES20.glGetAttribLocation(horizontalProgram[i], "a_Position");
        horizontalTexCoordLocations[i] = GLES20.glGetAttribLocation(horizontalProgram[i], "a_TextureCoordinates");
    }

    /**
     * Emits one centre tap plus two taps for each further weight, so a row with n weights samples
     * 2n − 1 texels along x.
     */
    private String horizontalShaderSource(double[] weights, double[] offsets) {
        StringBuilder source = new StringBuilder();

        source.append("precision highp float;\n\n")
                .append("uniform sampler2D u_Image;\n" +
        "varying vec2 v_UV;\n" +
        "\n" +
        "void main()\n" +
        "{\n" +
                "    vec4 color = texture2D(u_Image, v_UV) * ")
                .append(formatFloat(weights[0]))
                .append(";\n");

        double offset;
        for (int i = 1; i < weights.length; i++) {
            // For example, offsets[0][1] = 1.3333 with a width of 1080 gives a step of about
            // 0.0012346 in UV units.
            offset = offsets[i] / texelWidth;
            source.append("\n    color += texture2D(u_Image, v_UV + vec2(").append(formatFloat(offset))
                    .append(", 0.0)) * ").append(formatFloat(weights[i])).append(";\n").append("    color += texture2D(u_Image, v_UV - vec2(")
                    .append(formatFloat(offset)).append(", 0.0)) * ").append(formatFloat(weights[i])).append(";\n");
        }

        // Alpha is forced to 1.0, so only the blurred colour channels are kept.
        source.append("\n    gl_FragColor = vec4(color.rgb, 1.0);\n").append('}');

        return source.toString();
}

    /**
     * Same structure as the horizontal source, but the steps go along y and are divided by the
     * height.
     */
    private String verticalShaderSource(double[] weights, double[] offsets) {
        StringBuilder source = new StringBuilder();

        source.append("precision highp float;\n\n")
                .append("uniform sampler2D u_Image;\n" +
                        "varying vec2 v_UV;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    vec4 color = texture2D(u_Image, v_UV) * ")
                .append(formatFloat(weights[0]))
                .append(";\n");

        double offset;
        for (int i = 1; i < weights.length; i++) {
            offset = offsets[i] / texelHeight;
            source.append("    color += texture2D(u_Image, v_UV + vec2(0.0, ")
                    .append(formatFloat(offset)).append(")) * ").append(formatFloat(weights[i])).append(";\n")
                    .append("    color += texture2D(u_Image, v_UV - vec2(0.0, ").append(formatFloat(offset))
                    .append(")) * ").append(formatFloat(weights[i])).append(";\n");
        }

        source.append("\n    gl_FragColor = vec4(color.rgb, 1.0);\n").append('}');

        return source.toString();
    }

    private String formatFloat(double f) {
        // Locale.US keeps a dot as the decimal separator on every device locale. GLSL would not
        // parse a comma here.
        return String.format(Locale.US, "%.16f", f);
    }
}
