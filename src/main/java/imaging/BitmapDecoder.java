package imaging;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes the pictures that the app shows: files the member picked or took, streams of content
 * the picker returned, and the app's own drawables. Each gives null when the data is not a picture
 * that Android can read.
 */
public final class BitmapDecoder {

    private BitmapDecoder() {
    }

    /**
     * Decodes the file at {@code path}; with {@code options} set to only read the bounds, only the
     * options are filled and null is returned.
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        // BitmapFactory gives null when the file is missing or holds no picture it can decode.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the picture that {@code stream} gives, and closes nothing: the caller owns the
     * stream.
     */
    public static Bitmap decode(InputStream stream) {
        // A null stream gives null instead of throwing, as an unreadable stream does.
        return stream == null ? null : BitmapFactory.decodeStream(stream);
    }

    /**
     * Decodes the app's drawable {@code id} (a bitmap resource).
     */
    public static Bitmap decode(Resources resources, int id) {
        // Null as well when the resource can't be decoded as a bitmap.
        return BitmapFactory.decodeResource(resources, id);
    }
}
