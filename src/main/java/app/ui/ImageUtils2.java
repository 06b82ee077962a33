/*
 * Static helpers for loading, orienting and square-cropping photos, and for basic OpenGL ES 2.0
 * setup. Images are decoded either from a file path with power-of-two subsampling or from a
 * content Uri. EXIF orientation is read separately and drives setRotatedBitmap, which scales,
 * rotates and center-crops the image into an ARGB_8888 square shown in an ImageView. The GL
 * helpers compile shaders, link a program, create an external OES texture and pick a power-of-two
 * texture size capped by the device limit. They issue GLES20 calls, so they need a current GL
 * context on the calling thread.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Pair;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

import imaging.BitmapDecoder;
import app.util.DebugLog;

public final class ImageUtils2 {

    /**
     * Largest power of two that keeps both halved sides at or above the request; for 8000x6000 with
     * 3000x3000 the result is 2.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        var inSampleSize = 1;
        // Images already within the request on both sides keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Both sides must stay at or above the request, so the result never shrinks a side below it.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                // For 8000x6000 with 3000x3000 the halves are 4000 and 3000. At 1 both pass and
                // the value becomes 2; then 2000 and 1500 fail, so 2 is returned.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static int compileShader(int type, String shaderCode, boolean dumpShaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        int[] shaderStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, shaderStatus, 0);
        // On a failed compile the source and the driver's info log are logged, and the shader
        // handle is returned either way.
        if (shaderStatus[0] == GLES20.GL_FALSE) {
            String errorLog = GLES20.glGetShaderInfoLog(shader);
            DebugLog.logError(ImageUtils2.class, "shader compile ERROR:" + '\n' + shaderCode + '\n' + ":" + errorLog);
        }
        return shader;
    }

    public static Bitmap scaleToAlpha8(Bitmap src, int w, int h) {
        // Only the alpha channel is kept. The whole source is stretched into w by h without
        // keeping its aspect ratio, and src is left for the caller to recycle.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(b);

        Rect srcRect = new Rect();
        srcRect.set(0,0,src.getWidth(), src.getHeight());

        Rect dstRect = new Rect();
        dstRect.set(0,0,w,h);
        canvas.drawBitmap(src, srcRect, dstRect, null);
        return b;
    }

    public static int createTexture(int textureResourceUnit) {
        int[] textures = new int[1];
        GLES20.glActiveTexture(textureResourceUnit);
        GLES20.glGenTextures(1, textures,0);
        // Unbinding and then binding the new name leaves the new texture bound to
        // GL_TEXTURE_EXTERNAL_OES on the given unit when the method returns, with nearest
        // filtering and edge clamping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    static Bitmap decodeSampledBitmap(Context context, String filePath) {
        var options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight. The second pass, with
        // inJustDecodeBounds cleared, decodes at the computed sample size, keeping the decoded
        // size near 3000x3000 or above it.
        options.inJustDecodeBounds = true;
        int reqWidth = 3000, reqHeight = 3000;
        BitmapDecoder.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapDecoder.decodeFile(filePath, options);
    }

    static Bitmap decodeBitmapFromUri(
            Context context,
            Uri uri) {
        var source = ImageDecoder.createSource(context.getContentResolver(), uri);
        Bitmap bmpEx = null;
        try {
            bmpEx = ImageDecoder.decodeBitmap(source);
        } catch (IOException ignore) { }
        return bmpEx;
    }

    static ExifInterface readExifFromUri(
            Context context,
            Uri uri) {
        ExifInterface exifInterface = null;
        try {
            var inputStream = context.getContentResolver().openInputStream(uri);
            exifInterface = new ExifInterface(inputStream);
        } catch (Exception ignore) { }
        return exifInterface;
    }

    public static int linkProgram(int vertexShader, int fragmentShader) {
        // Expects shader handles from compileVertexShader and compileFragmentShader.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * Scales original so its height equals height, keeping the aspect ratio, then takes a centered
     * height-by-height square and applies matrix during the crop. For 4000x3000 and height 1000,
     * the scaled bitmap is 1333x1000 and cropStartX is round(166.5) = 167. Returns the ARGB_8888
     * square first and the scaled intermediate second, so the caller can recycle the intermediate.
     */
    private static Pair<Bitmap, Bitmap> cropCenterSquareHeight(int height, Bitmap original, Matrix matrix) {
        var scaleX = height/(float) original.getHeight();
        var bmpScaled = Bitmap.createScaledBitmap(original,
                Math.round(original.getWidth() * scaleX), height, true);
        var cropStartX = Math.round((bmpScaled.getWidth() - height) / 2f);
        var bmpCropped = Bitmap.createBitmap(bmpScaled, cropStartX,0, height,
                height, matrix, true);
        var bmpCroppedARGB = bmpCropped.copy(Bitmap.Config.ARGB_8888, false);
        // The intermediate crop is recycled only when its config was not already ARGB_8888.
        if (bmpCroppedARGB.getConfig() != bmpCropped.getConfig()) {
            bmpCropped.recycle();
        }
        return new Pair<>(bmpCroppedARGB, bmpScaled);
    }

    /**
     * height is the side of the output square. Returns false when the result is null or anything
     * throws, including a null exif. Once cropping returns, bmp is recycled, so callers must not
     * reuse it.
     */
    static boolean setRotatedBitmap(int height, Bitmap bmp, ExifInterface exif, ImageView destImageView) {
        try{
            var orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            var isRotated = (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    || (orientation == ExifInterface.ORIENTATION_ROTATE_270);
            var matrix = new Matrix();
            Pair<Bitmap, Bitmap> croppedResults;
            if (isRotated) {
                // Landscape sources (height below width) are rotated by the EXIF angle and cropped
                // along their height.
                if (bmp.getHeight() / (float) bmp.getWidth() < 1) {
                    matrix.setRotate(orientation ==
                            ExifInterface.ORIENTATION_ROTATE_90 ? 90f : 270f);
                    croppedResults = cropCenterSquareHeight(height, bmp, matrix);
                }else{
                    croppedResults = cropCenterSquareWidth(height, bmp, matrix);
                }
            } else {
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.setRotate(180f);
                }
                // Square inputs give a ratio of exactly 1 and take the width branch.
                if (bmp.getHeight() / (float) bmp.getWidth() < 1) {
                    croppedResults = cropCenterSquareHeight(height, bmp, matrix);
                } else {
                    croppedResults = cropCenterSquareWidth(height, bmp, matrix);
                }
            }
            // The scaled intermediate is released here, since only the first bitmap is displayed.
            croppedResults.second.recycle();
            bmp.recycle();
            if (croppedResults.first != null) {
                destImageView.setImageBitmap(croppedResults.first);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            DebugLog.logError(ImageUtils2.class, "error setting bitmap: " + e.getMessage());
            return false;
        }
    }

    /**
     * Mirrors cropCenterSquareHeight on the other axis: 3000x4000 with width 1000 scales to
     * 1000x1333 and crops from y = 167.
     */
    private static Pair<Bitmap, Bitmap> cropCenterSquareWidth(int width, Bitmap original, Matrix matrix) {
        var scaleX = width/(float) original.getWidth();
        var bmpScaled = Bitmap.createScaledBitmap(original,
                width, Math.round(original.getHeight() * scaleX), true);
        var cropStartY = Math.round((bmpScaled.getHeight() - width) / 2f);
        var bmpCropped = Bitmap.createBitmap(bmpScaled, 0,cropStartY, width,
                width, matrix, true);
        var bmpCroppedARGB = bmpCropped.copy(Bitmap.Config.ARGB_8888, false);
        if (bmpCroppedARGB.getConfig() != bmpCropped.getConfig()) {
            bmpCropped.recycle();
        }
        return new Pair<>(bmpCroppedARGB, bmpScaled);
    }



    public static int compileVertexShader(String vertexShaderCode) {
        return compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode, true);
    }

    public static int compileFragmentShader(String fragmentShaderCode) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode, true);
    }

    static ExifInterface readExif(String filePath){
        try {
            return new ExifInterface(filePath);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static int getMaxTextureSize(){
        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }
    public static int getTextureSizeFor(float screenDimenValue){
        return clampTextureSize(screenDimenValue, getMaxTextureSize());
    }

    public static int clampTextureSize(float requestedTextureSize, final int maxTextureSize){
        // Rounds the request up to the next power of two from 256 to 8192. 1500 becomes 2048,
        // exactly 1024 stays 1024, and anything at or below 256 gives 256.
        int size = 256;
        if (requestedTextureSize > 4096f) size = 8192;
        else if (requestedTextureSize > 2048f) size = 4096;
        else if (requestedTextureSize > 1024f) size = 2048;
        else if (requestedTextureSize > 512f) size = 1024;
        else if (requestedTextureSize > 256f) size = 512;

        // The device limit wins, so a request of 5000 with a maximum of 4096 returns 4096.
        if (size > maxTextureSize) size = maxTextureSize;

        return size;
    }
}
