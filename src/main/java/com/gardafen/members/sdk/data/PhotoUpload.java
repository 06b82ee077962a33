/*
 * Describes one file chosen for upload and works out its file type, MIME type and upload name.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.ui.AttachmentPicker;
import com.gardafen.members.sdk.api.FileAttachment.FileType;

public final class PhotoUpload {
    public Uri uri;
    public String base64;
    public int base64hashCode;
    public String uploadFilename = "";
    public String title;
    public long fileSize = 0;
    public FileType fileExtension;
    public String pathTo;
    public String uuid;
    public String type;

    /**
     * Matches by exact, case-sensitive equality with each FileType's extension and falls back to
     * JPG when none match.
     */
    public static FileType getExtensionFromString(final String str) {
        for(FileType ext: FileType.values()) {
            if (ext.getExtension().equals(str)) {
                return ext;
            }
        }
        return FileType.JPG;
    }

    public PhotoUpload(final String thePathTo, final String theTitle, final String theUuid) {
        pathTo = thePathTo;
        title = theTitle;
        uuid = theUuid;
    }

    /**
     * Gets the type for the upload
     */
    String getContentType(final Context context) {
        // A PNG is sent with JPG's MIME type; every other type keeps its own.
        FileType ext = getFileExtension(context);
        if (ext.equals(FileType.PNG)) {
            ext = FileType.JPG;
        }
        return ext.getMimeType();
    }

    /**
     * @param theContext ApplicationContext
     * @return the file extension (i.e. "png")
     */
    public FileType getFileExtension(final Context theContext) {

        if (fileExtension != null) {
            return fileExtension;
        }

        // Takes the text after the last dot of the display name, so "scan.png" gives "png"; a name
        // with no dot is passed whole and resolves to JPG unless it equals an extension.
        final String path = AttachmentPicker.getDisplayName(theContext, uri);
        final String extractedExtension = path.substring(path.lastIndexOf(".") + 1);
        return getExtensionFromString(extractedExtension);
    }

    /**
     * Strips the extension from the uploaded filename
     * @return String the filename w/o the extension
     */
    public String getFileNameWithoutExtension() {
        // A dot at index 0 is not taken as a separator, so ".hidden" is returned whole; "a.b.pdf"
        // gives "a.b", and an empty name gives null.
        if (!TextUtils.isEmpty(uploadFilename)) {
            final int lastDot = uploadFilename.lastIndexOf(".");
            return (lastDot > 0) ? uploadFilename.substring(0, lastDot):uploadFilename;
        }
        return null;
    }
}
