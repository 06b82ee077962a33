/*
 * Streams a PhotoUpload to OkHttp as a request body, taking its MIME type from the upload and its
 * length from fileSize, and reporting progress to a listener.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;
import app.ui.AttachmentPicker2;

public final class PhotoRequestBody extends RequestBody {
    private final static int BUFFER_SIZE = 1024;

    public interface ProgressListener {
        void transferred(long num);
    }

    private Context context;
    private PhotoUpload photo;
    private final ProgressListener listener;

    public PhotoRequestBody(Context context, PhotoUpload photo, final ProgressListener listener) {
        this.context = context;
        this.photo = photo;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        // e.g. "image/jpeg"
        return MediaType.parse(photo.getContentType(context));
    }

    @Override
    public long contentLength() {
        return photo.fileSize;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(AttachmentPicker2.openUriStream(context, photo));
            long total = 0;
            long read;

            while ((read = source.read(sink.getBuffer(), BUFFER_SIZE)) != -1) {
                total += read;
                sink.flush();
                this.listener.transferred(total);
            }
        } finally {
            if (source != null) Util.closeQuietly(source);
        }
    }
}
