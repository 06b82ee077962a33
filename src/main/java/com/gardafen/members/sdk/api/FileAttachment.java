/*
 * Pairs a file with a type name, and maps between file extensions, MIME types and type names
 * through a fixed enum. Each lookup scans the constants in declaration order and returns the first
 * exact match.
 */
package com.gardafen.members.sdk.api;

import java.io.File;

public class FileAttachment {
    public File file;
    public String fileType;

    public FileAttachment(File file, String fileType) {
        this.file = file;
        this.fileType = fileType;
    }

    /**
     * Gives the lowercase constant name for a MIME type, or null when the type is unknown.
     */
    static String resolveFileType(String mimeType) {
        return FileType.getTypeNameForMimeType(mimeType);
    }

    @Override
    public String toString() {
        return "file type: " + this.fileType;
    }

    public enum FileType {
        JPG("jpg", "image/jpeg"),
        JPEG("jpeg", "image/jpeg"),
        PNG("png", "image/png"),
        GIF("gif", "image/gif"),
        DOC("doc", "application/msword"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        XLS("xls", "application/vnd.ms-excel"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        PDF("pdf", "application/pdf"),
        MP3("mp3", "audio/mpeg"),
        MP4("mp4", "audio/mp4"),
        M4A("m4a", "audio/mp4"),
        AAC("aac", "audio/aac"),
        WAV("wav", "audio/wav");

        String ext;
        String mimeType;

        FileType(String ext, String mimeType) {
            this.ext = ext;
            this.mimeType = mimeType;
        }

        public static boolean isSupportedMimeType(String mimeType) {
            for (FileType fileType : FileType.values()) {
                // A null MIME type matches no constant, so the result is false.
                if (fileType.mimeType.equals(mimeType)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Several constants share a MIME type, so the first one declared wins: image/jpeg gives
         * "jpg" and audio/mp4 gives "mp4".
         */
        public static String getTypeNameForMimeType(String mimeType) {
            for (FileType fileType : FileType.values()) {
                if (fileType.mimeType.equals(mimeType)) {
                    return fileType.name().toLowerCase();
                }
            }

            return null;
        }

        public static FileType fromExtension(String extension) {
            for (FileType fileType : FileType.values()) {
                // Matching is exact and case-sensitive: "pdf" finds PDF, while "PDF" finds nothing
                // and gives null.
                if (fileType.ext.equals(extension)) {
                    return fileType;
                }
            }

            return null;
        }

        /**
         * Returns null for an unknown extension; "m4a", for example, gives audio/mp4.
         */
        public static String getMimeTypeForExtension(String extension) {
            for (FileType fileType : FileType.values()) {
                if (fileType.ext.equals(extension)) {
                    return fileType.mimeType;
                }
            }

            return null;
        }

        public String getMimeType() {
            return this.mimeType;
        }

        public String getExtension() {
            return this.ext;
        }
    }
}
