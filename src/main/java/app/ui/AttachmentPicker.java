/*
 * Lets the user attach a photo or document for upload from the camera, the gallery or a document
 * picker. showOptions stores the request's PickerOptions and passes the dialog a callback only for
 * each allowed source. Each source starts an external activity, sets the host activity's
 * externalActivityOpen flag and registers a result listener. That listener clears the flag, builds
 * a PhotoUpload and hands it to the UploadListener. The file source reads the stored options for
 * its accepted types, and the camera source keeps pendingPhotoPath between launch and result;
 * loadThumbnail separately shows an icon or preview for a chosen Uri.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import app.res.DrawableIds;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.FileAttachment;
import com.gardafen.members.sdk.data.PhotoUpload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import imaging.BitmapDecoder;
import app.util.DebugLog;

/**
 * creates a dialog to gather photos or files for upload
 * camera: operates the camera to take a photo and delivers it via UploadListener
 * gallery: launches the gallery to pick an existing photo and delivers it via UploadListener
 * file: launches a document picker limited to the allowed file types and delivers the file via UploadListener
 *
 * below Android 10 a photo taken with the camera is written to a temp file whose path is kept;
 * from Android 10 on it is written through the MediaStore and only its Uri and display name are set.
 */
public class AttachmentPicker {

    /** options for allowing different upload types (photo, file)  with validation */
    public static class PickerOptions {
        private final boolean allowCamera;
        private final boolean allowGallery;
        private final boolean allowFiles;

        /**
         * The options' own list of allowed extensions; a null list passed to the constructor
         * leaves it empty, which pickFile treats as no restriction given.
         */
        private final ArrayList<String> types = new ArrayList<>();

        public PickerOptions(boolean allowCamera, boolean allowGallery, boolean allowFiles, List<String> types) {
            this.allowCamera = allowCamera;
            this.allowGallery = allowGallery;
            this.allowFiles = allowFiles;
            if (null != types)
                this.types.addAll(types);
        }

        /**
         * Upper-cases each extension and separates them with a comma and space, e.g. ["pdf",
         * "jpg"] gives "PDF, JPG"; an empty list gives an empty string, and showOptions passes the
         * result to the attachment dialog.
         */
        public String joinTypes() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < types.size(); i++) {
                sb.append(types.get(i).toUpperCase());
                if (i != types.size() - 1)
                    sb.append(", ");
            }
            return sb.toString();
        }

        /**
         * Returns the internal list itself, so a caller that changes it changes these options.
         */
        public ArrayList<String> getTypes() {
            return types;
        }

        public boolean getAllowCamera() {
            return allowCamera;
        }

        public boolean getAllowFiles() {
            return allowFiles;
        }

        public boolean getAllowGallery() {
            return allowGallery;
        }

    }

    public interface OptionsProvider {
        PickerOptions getOptions();
    }

    /**
     * Receives the attachment built on the result path of every source.
     */
    public interface UploadListener {
        void onFileReady(PhotoUpload photoUpload);
    }

    /**
     * Only the file source reports errors, when the picked file's extension is not among the
     * offered types.
     */
    public interface ErrorListener {
        enum FileError {
            UNSUPPORTED_FILE_TYPE,
        }

        void onError(FileError error);
    }

    /**
     * Distinct request codes let each result handler ignore results meant for another request.
     */
    private static final int FROM_GALLERY_REQ = 33331;
    private static final int TAKE_PHOTO_CODE = 33332;
    private static final int FILE_PICK_CODE = 33334;

    private MainActivity activity;
    private UploadListener uploadListener;
    private ErrorListener errorListener;

    /** for an implicit intent, file path can't be passed to the picker, but must be saved */
    private String pendingPhotoPath;

    /** options of the current picker request */
    private PickerOptions options = null;

    /**
     * No error listener is kept, so an unsupported file chosen in the document picker is then
     * dropped without notice.
     */
    public AttachmentPicker(MainActivity activity, UploadListener uploadListener) {
        this(activity, uploadListener, null);
    }

    public AttachmentPicker(MainActivity activity, UploadListener uploadListener, ErrorListener errorListener) {
        this.activity = activity;
        this.uploadListener = uploadListener;
        this.errorListener = errorListener;
    }

    /**
     * skipMedia hides both camera and gallery; with no type list, the file source, when enabled,
     * falls back to the defaults in pickFile.
     */
    public void showChooser(boolean enableFiles, boolean skipMedia) {
        this.showOptions(new PickerOptions(!skipMedia, !skipMedia, enableFiles, null), AttachmentPicker2.PickerMode.RADIO);
    }

    /**
     * Options are stored before the dialog is shown because pickFile reads them later, when the
     * user taps the file source; a null Runnable leaves that source out of the dialog.
     */
    public void showOptions(PickerOptions options, AttachmentPicker2.PickerMode mode) {
        this.options = options;

        Runnable attachFile = options.getAllowFiles() ? () -> pickFile() : null;
        Runnable takePhoto = options.getAllowCamera() ? () -> takePhoto() : null;
        Runnable pickFromGallery = options.getAllowGallery() ? () -> pickFromGallery() : null;
        AttachmentPicker2.showAttachmentDialog(activity, takePhoto, pickFromGallery, attachFile, options.joinTypes(), mode);
    }

    private void pickFile() {
        if (null != activity)
            activity.externalActivityOpen = true;

        // Builds two forms of the accepted types: one type string for setType and an array for
        // EXTRA_MIME_TYPES.
        List<String> types = options.getTypes();
        StringBuilder mimeTypes = new StringBuilder();

        // validate file type and inform the user if not supported
        List<FileAttachment.FileType> allowedTypes = new ArrayList<>();
        boolean hasAudio;
        for (int i = 0; i < types.size(); i++) {
            String s = types.get(i).toLowerCase();
            // Extensions are lowercased before lookup; one with no matching FileType is skipped,
            // so a list of only unknown extensions reaches the empty-list fallback below.
            FileAttachment.FileType type = FileAttachment.FileType.fromExtension(s);
            if (null == type)
                continue;

            // audio types are skipped for a stub build of the host app
            hasAudio = type.getMimeType().contains("audio");
            if (SdkUtils.isStubBuild() && SdkUtils.isHostApp(activity) && hasAudio)
                continue;

            allowedTypes.add(type);
            mimeTypes.append(type.getMimeType());
            if (i < allowedTypes.size() - 1)
                mimeTypes.append("|");
        }
        // With no usable types the accepted set depends on the build: the host app or a stub build
        // gets every FileType whose MIME type does not contain "audio", any other build gets every
        // FileType with a wildcard type string.
        if (allowedTypes.isEmpty()) {
            // no allowed types given for the host app or a stub build:
            // allow all file types except audio files
            if (SdkUtils.isHostApp(activity) || SdkUtils.isStubBuild()) {
                List<FileAttachment.FileType> values = Arrays.asList(FileAttachment.FileType.values());
                for (int i = 0; i < values.size(); i++) {
                    FileAttachment.FileType type = values.get(i);
                    hasAudio = type.getMimeType().contains("audio");
                    if (hasAudio)
                        continue;

                    allowedTypes.add(type);
                    mimeTypes.append(type.getMimeType());
                    if (i < allowedTypes.size() - 1)
                        mimeTypes.append("|");
                }

            } else { // no allowed types given: allow every type, audio included
                allowedTypes.addAll(Arrays.asList(FileAttachment.FileType.values()));
                mimeTypes.append("*/*");
            }
        }

        String[] mimeTypesArray = new String[allowedTypes.size()];
        for (int i = 0; i < allowedTypes.size(); i++) {
            mimeTypesArray[i] = allowedTypes.get(i).getMimeType();
        }

        // GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a stream, and
        // EXTRA_LOCAL_ONLY asks for data already on the device.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.toString());
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypesArray);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        activity.startActivityForResult(intent, FILE_PICK_CODE);
        // The lambda captures allowedTypes, so the result is checked against exactly the list
        // offered in this request and not against later options.
        activity.setActivityResultListener((requestCode, resultCode, data) -> onFilePicked(allowedTypes, requestCode, resultCode, data));
    }

    private void pickFromGallery() {
        if (null != activity)
            activity.externalActivityOpen = true;
        // Picks from the external images collection; this path does no type validation.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        activity.startActivityForResult(pickIntent, FROM_GALLERY_REQ);
        activity.setActivityResultListener((requestCode, resultCode, data) -> onGalleryPicked(requestCode, resultCode, data));
    }

    /** returns the text after the last dot of the display name */
    private static String getFileExtension(Context context, Uri uri) {
        // Takes everything after the last dot: "report.v2.pdf" gives "pdf"; a name without a dot
        // has lastIndexOf -1, so the whole name is returned.
        String extension = getDisplayName(context, uri);
        extension = extension.substring(extension.lastIndexOf(".") + 1);
        return extension;
    }

    /**
     * get file name from the content resolver's cursor, or else from the last path segment
     * @param context used for the content resolver
     * @param uri the file to name
     * @return the display name of the file
     */
    public static String getDisplayName(Context context, Uri uri) {
        String result = null;
        // For content Uris the provider's DISPLAY_NAME column of the first row is used, and the
        // cursor is closed in finally even when reading throws.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (null != cursor && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } finally {
                if (null != cursor)
                    cursor.close();
            }
        }
        // Fallback when the provider gives no name or the Uri is not a content Uri: the last path
        // segment, e.g. "/storage/docs/a.txt" gives "a.txt".
        if (result == null){
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
                result = result.substring(cut + 1);
        }
        return result;
    }

    private void onFilePicked(List<FileAttachment.FileType> allowedTypes, int requestCode, int resultCode, Intent data) {
        // The flag is reset before the result is checked, so a cancelled or unrelated result also
        // clears it.
        if (null != activity)
            activity.externalActivityOpen = false;

        // Cancelled picks, mismatched request codes and a null Intent deliver nothing and report
        // no error.
        if (FILE_PICK_CODE == requestCode && Activity.RESULT_OK == resultCode) {
            if (null != data) {

                String path = SdkUtils.getFilePathFromUri(activity, data);
                PhotoUpload photoUpload = new PhotoUpload(path, "", null);
                photoUpload.uri = data.getData();
                photoUpload.uploadFilename = getDisplayName(activity, photoUpload.uri);
                String rawExtension = getFileExtension(activity, photoUpload.uri);
                // The FileType derived from the display name decides acceptance below: the upload
                // is delivered only if it is one of the types offered in this request.
                photoUpload.fileExtension = PhotoUpload.getExtensionFromString(rawExtension);

                // reject file types that were not offered
                if (!allowedTypes.contains(photoUpload.fileExtension)) {
                    if (null != errorListener)
                        errorListener.onError(ErrorListener.FileError.UNSUPPORTED_FILE_TYPE);
                }
                else
                    uploadListener.onFileReady(photoUpload);
            }
        }
    }

    private void onGalleryPicked(int requestCode, int resultCode, Intent data) {
        if (null != activity)
            activity.externalActivityOpen = false;

        if (FROM_GALLERY_REQ == requestCode && Activity.RESULT_OK == resultCode) {
            if (null != data) {
                String filePath = SdkUtils.getFilePathFromUri(activity, data);
                PhotoUpload photoUpload = new PhotoUpload(filePath, "", null);
                photoUpload.uri = data.getData();
                photoUpload.uploadFilename = getDisplayName(activity, photoUpload.uri);
                // The extension is set to JPG whatever the picked image's actual format is.
                photoUpload.fileExtension = FileAttachment.FileType.JPG;
                uploadListener.onFileReady(photoUpload);
            }
        }
    }

    /**
     * Document, spreadsheet and audio types get a fixed icon and return true, images are decoded
     * and rotated for display, and any other extension gets the generic file icon. Example:
     * "clip.m4a" shows ic_audio, and MP4 is grouped with the audio types.
     */
    public static boolean loadThumbnail(Context context, int size, ImageView imageView, Uri uri, String path) {
        String rawExtension = getFileExtension(context, uri);
        FileAttachment.FileType fileExtension = PhotoUpload.getExtensionFromString(rawExtension);
        if (fileExtension == FileAttachment.FileType.PDF) {
            imageView.setImageResource(DrawableIds.ic_pdf); // pdf
            return true;
        }
        else if (fileExtension == FileAttachment.FileType.DOC ||
                fileExtension == FileAttachment.FileType.DOCX) {
            imageView.setImageResource(DrawableIds.ic_word); // word
            return true;
        }
        else if (fileExtension == FileAttachment.FileType.XLS ||
                fileExtension == FileAttachment.FileType.XLSX) {
            imageView.setImageResource(DrawableIds.ic_excel); // excel
            return true;
        }
        else if (fileExtension == FileAttachment.FileType.MP3 ||
                fileExtension == FileAttachment.FileType.MP4 ||
                fileExtension == FileAttachment.FileType.WAV ||
                fileExtension == FileAttachment.FileType.M4A ||
                fileExtension == FileAttachment.FileType.AAC) {
            imageView.setImageResource(DrawableIds.ic_audio);
            return true;
        }
        else if (fileExtension == FileAttachment.FileType.JPG ||
                fileExtension == FileAttachment.FileType.JPEG ||
                fileExtension == FileAttachment.FileType.PNG ||
                fileExtension == FileAttachment.FileType.GIF) {
            Bitmap bitmap;
            ExifInterface rotationAttr;

            // Image source order: from Android 10 the Uri is always used; on earlier versions an
            // existing file path is preferred and the Uri stream is the last resort. An exception
            // while opening or decoding that stream returns false before rotation.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                bitmap = ImageUtils2.decodeBitmapFromUri(context, uri);
                rotationAttr = ImageUtils2.readExifFromUri(context, uri);
            }
            else if (fileExists(path)) {
                bitmap = ImageUtils2.decodeSampledBitmap(context, path);
                rotationAttr = ImageUtils2.readExif(path);
            }
            else {
                try {
                    bitmap = BitmapDecoder.decode(context.getContentResolver().openInputStream(uri));
                } catch (Exception e) {
                    return false;
                }
                rotationAttr = ImageUtils2.readExifFromUri(context, uri);
            }
            // For image types the return value is whatever ImageUtils2.setRotatedBitmap returns.
            return ImageUtils2.setRotatedBitmap(size, bitmap, rotationAttr, imageView);
        }
        imageView.setImageResource(DrawableIds.ic_file); // file
        return true;
    }

    /**
     * A null path counts as missing, so callers can pass the path of a PhotoUpload that has none.
     */
    private static boolean fileExists(String path) {
        return null != path && new File(path).exists();
    }

    /**
     * From Android 10 the photo goes through the MediaStore; on earlier versions it goes to a temp
     * file exposed through a FileProvider Uri.
     */
    private void takePhoto() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            takePhotoScoped();
        }
        else {
            takePhotoLegacy();
        }
    }

    private void takePhotoLegacy() {
        File imageFile;
        try {
            imageFile = AttachmentPicker2.createImageFile(activity);
            // Stored before launching because the camera result carries no path, and deliverPhoto
            // reads it; any exception in this block is only logged and no camera is started.
            pendingPhotoPath = imageFile.getAbsolutePath();
            Uri providerUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".teladocpicturesprovider", imageFile);
            launchCamera(providerUri, imageFile.getName());
        } catch (Exception e) {
            DebugLog.logError(this, "error setting temp photo file: " + e.getMessage());
        }
    }

    /**
     * Shared by both camera paths; the result listener captures photoUri and fileName so the
     * handler knows where the image was written.
     */
    private void launchCamera(Uri photoUri, String fileName) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.externalActivityOpen = true;
        // Without an app able to handle image capture, nothing is launched and only an error is
        // logged.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
            DebugLog.logError(this, "takePictureIntent activity not resolved");
            return;
        }
        // EXTRA_OUTPUT makes the camera write the full image to photoUri, which is why
        // onCameraResult ignores the returned Intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        activity.startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
        activity.setActivityResultListener((requestCode, resultCode, data) -> onCameraResult(photoUri, fileName, requestCode, resultCode, data));
    }

    private void onCameraResult(Uri photoUri, String fileName, int requestCode, int resultCode, Intent data) {
        activity.externalActivityOpen = false;
        DebugLog.logInfo(this, "takePhotoIntent, resultCode: " + resultCode);
        // Only a successful result with this request code delivers; a cancelled capture delivers
        // nothing.
        if (TAKE_PHOTO_CODE == requestCode && Activity.RESULT_OK == resultCode) {
            deliverPhoto(photoUri, fileName);
        }
    }

    private void deliverPhoto(Uri photoUri, String fileName) {
        // pendingPhotoPath is set only by takePhotoLegacy, so on the MediaStore path the upload
        // has a null path and is identified by its Uri.
        PhotoUpload photoUpload = new PhotoUpload(pendingPhotoPath, "", null);
        photoUpload.uri = photoUri;
        photoUpload.uploadFilename = fileName;
        photoUpload.fileExtension = FileAttachment.FileType.JPG;
        uploadListener.onFileReady(photoUpload);
        // Cleared after delivery so a later capture cannot reuse this path.
        pendingPhotoPath = null;
    }

    private void takePhotoScoped() {
        ContentValues values = new ContentValues();
        // The display name is the generated image name plus ".JPG", and the same name becomes the
        // upload file name.
        String fileName = AttachmentPicker2.createImageName() + "." + "JPG";
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is inserted as pending, with JPEG type and the current time as date taken.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        ContentResolver resolver = activity.getContentResolver();
        // ensure the photo has a media collection URI
        final Uri primaryExternalContent = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // A null Uri means the row could not be inserted, and the camera is then not launched.
        Uri photoUri = resolver.insert(primaryExternalContent, values);
        DebugLog.logInfo(this, "photoUri: " + photoUri);
        if (null == photoUri) {
            DebugLog.logError(this, "photoUri null");
            return;
        }
        // get a stream to write the pending photo
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(photoUri, "w", null)) {
            // set IS_PENDING to 0 when done
            values.clear();
            // The write descriptor opened above is closed when the try block ends; the pending
            // flag is cleared and the camera launched inside it, so an IOException while opening
            // skips both and is only logged.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(photoUri, values, null, null);
            launchCamera(photoUri, fileName);
        } catch (IOException e) {
            DebugLog.logError(this, "error opening file descriptor: " + e.getMessage());
        }
    }
}
