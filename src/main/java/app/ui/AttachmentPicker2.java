/*
 * Builds and shows the attachment chooser dialog and prepares picked attachments for upload.
 * showAttachmentDialog fills the activity's options dialog with take-photo, choose-photo and
 * choose-file options, as radio buttons or as icon text rows, and wires each option to its
 * callback. It adds the options to the radio group and shows the dialog only after checking camera
 * permission and, below API 29, storage permission, requesting any that are missing first. Picked
 * uploads are read through openUriStream, which re-encodes jpg, jpeg and png content as JPEG at
 * JPEG_QUALITY. resolveFileSize records the available() count of that stream, and createImageFile
 * makes a timestamped JPG file in the public pictures folder.
 */
package app.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.display.DensityUtils;
import imaging.BitmapDecoder;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.ItemIds;
import app.res.StringIds;
import app.ui.form.TextStyles;
import app.ui.util.TextViewKt;
import app.ui.util.ViewAccessibilityKt;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.PhotoUpload;
import com.gardafen.members.sdk.views.TDTextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import app.util.DebugLog;

public final class AttachmentPicker2 {
    /**
     * JPEG quality from 0 to 100 used by compressToStream. It is a non-final package-visible
     * static, so changing it affects every later compression, including the re-encoding done by
     * openUriStream and recompressStream.
     */
    static int JPEG_QUALITY = 70;

    /**
     * Encodes the whole bitmap into memory as JPEG and returns a stream over those bytes, so
     * available() on the result equals the encoded size; resolveFileSize relies on that count.
     */
    public static InputStream compressToStream(
            Bitmap bitmap) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * RADIO builds the options with SdkUtils.createRadioButton; TEXT builds them with
     * createOptionView as text rows with a leading icon.
     */
    public enum PickerMode {RADIO, TEXT}

    /**
     * Builds one TEXT-mode option row with wrap-content size, 14dp top and bottom margins and
     * regular typography. It has a left icon 10dp from the text, tinted with the same color as the
     * text, and accessibility info that reports the row's class as Button so it is announced as
     * actionable.
     */
    private static TextView createOptionView(Context context, int iconRes) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int dp14 = DensityUtils.intDpToPx(14);
        layoutParams.topMargin = dp14;
        layoutParams.bottomMargin = dp14;
        layoutParams.gravity = 0x10;
        textView.setLayoutParams(layoutParams);

        int color = ContextCompat.getColor(context, ColorRes.optionText);
        TextViewKt.applyTypography(textView, TextStyles.regularStyle);
        textView.setTextColor(buildTextColors(color));
        textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        textView.setCompoundDrawablePadding(DensityUtils.intDpToPx(10));
        TextViewKt.tintCompoundDrawables(textView, color);
        ViewAccessibilityKt.setAccessibilityInfoAction(textView, (host, info) -> {
            info.setClassName(Button.class.getName());
            return Unit.INSTANCE;
        });
        return textView;
    }

    /**
     * Entries are matched in order: the first state set gets pressedColor from
     * PulseColors.normalizeColor, and the empty set matches every state, so it must stay last as
     * the fallback to normalColor.
     */
    private static ColorStateList buildTextColors(int normalColor) {
        final int[][] states = new int[][]{new int[]{16842919}, new int[0]};
        int pressedColor = PulseColors.normalizeColor(normalColor);
        final int[] colors = new int[]{pressedColor, normalColor};
        return new ColorStateList(states, colors);
    }


    /**
     * Returns a folder named by the photoDirectoryName string under the public Pictures directory.
     * When storage is mounted, mkdirs returns false if the folder already exists, so exists() is
     * checked before logging and returning null. When storage is not mounted the state is only
     * logged and the folder object is returned without being created.
     */
    private static File getPhotoDirectory(Activity activity) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(StringIds.photoDirectoryName));
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // ensure that the directory is created.
            if (!dir.mkdirs() && !dir.exists()) {
                DebugLog.logError(AttachmentPicker2.class, "failed to create directory");
                return null;
            }
        } else {
            DebugLog.logError(AttachmentPicker2.class, "External storage is not mounted READ/WRITE.");
        }
        return dir;
    }

    /**
     * From API 29, or when no file path was recorded, the content is opened through the
     * ContentResolver by uri, and jpg, jpeg or png content is decoded and re-encoded as JPEG in
     * memory. Below API 29 with a path, the file is read directly and returned unchanged.
     */
    public static InputStream openUriStream(Context activity, PhotoUpload upload) throws FileNotFoundException {
        InputStream inputStream = null;
        if (Build.VERSION.SDK_INT >= 29 || upload.pathTo == null) {
            ContentResolver cr = activity.getContentResolver();
            inputStream = cr.openInputStream(upload.uri);
            if (isImageFile(upload)) {
                inputStream = recompressStream(inputStream);
            }
        } else {
            // not scoped storage yet
            inputStream = new FileInputStream(new File(upload.pathTo));
        }
        return inputStream;
    }

    /**
     * Produces IMG_ followed by year, month, day, an underscore, then hour, minute and second in
     * the default time zone. Two calls in the same second give the same name, but createImageFile
     * still gets distinct files because createTempFile inserts its own unique part.
     */
    public static String createImageName() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return "IMG_" + sdf.format(new Date());
    }

    /**
     * Stores the size in upload.fileSize and returns it. For images this is the size after
     * recompression, not the original file's size. Any failure, including a failed open or decode,
     * is logged and 0 is returned, leaving upload.fileSize unchanged.
     */
    public static long resolveFileSize(Context activity, PhotoUpload upload) {
        long fileSize = 0;
        try {
            fileSize = upload.fileSize = openUriStream(activity, upload).available();
        } catch (Exception ex) {
            String uri = String.valueOf(upload.uri);
            DebugLog.logError(AttachmentPicker2.class, "error getting file size for uri: "
                    + uri);
        }
        return fileSize;
    }

    /**
     * Compares the extension constant's name without regard to case, so JPG and jpeg both match.
     * Any other type is not recompressed by openUriStream.
     */
    public static boolean isImageFile(PhotoUpload photoUpload) {
        String ext = photoUpload.fileExtension.name();
        return ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png");
    }

    /**
     * Shows the next button only while some option is checked; RadioGroup reports -1 as the
     * checked id when the selection is cleared.
     */
    private static void updateVisibility(final TextView nextButton,
                                         final RadioGroup group, final int checkedId) {
        if (checkedId != -1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * Option views are added to the radio group, and the dialog is shown, only after the
     * permission check, so nothing is visible until permissions are settled. On MainActivity the
     * externalActivityOpen flag is set while the dialog or the permission prompt is up. It is
     * cleared when cancel is pressed or when a permission result arrives.
     */
    @SuppressLint("NewApi")
    public static void showAttachmentDialog(MainActivity2 activity, Runnable takePhotoCallback,
                                            Runnable choosePhotoCallback, Runnable chooseFileCallback,
                                            String allowedFileTypes, PickerMode pickerMode) {
        // The dialog's layout supplies the pickerTitle, pickerSubTitle, pickerCancel,
        // pickerOptions and pickerNext views looked up below. The dialog is only shown later, once
        // permissions are held.
        final Dialog dialog = activity.createOptionsDialog();

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).externalActivityOpen = true;
        }
        TextView titleTextView = dialog.findViewById(ItemIds.pickerTitle);
        TextView subtitleTextView = null;
        // With no allowed types given, a default list is used; both branches put the list into the
        // same sentence with the 15 MB limit.
        String filesDescText = allowedFileTypes;
        if (filesDescText == null || filesDescText.isEmpty()) {
            filesDescText = "JPG, JPEG, PNG, GIF, PDF, DOCX, DOC, XLSX, XLS";
            filesDescText = String.format("Acceptable file types: %s. 15 MB max per file.", filesDescText);
        } else {
            filesDescText = String.format("Acceptable file types: %s. 15 MB max per file.", allowedFileTypes);
        }

        // With a file option, the subtitle holds the upload heading and the title shows the
        // accepted-types line in a light regular font, both centered. Otherwise only the title is
        // set, to the photo prompt.
        if (chooseFileCallback != null) {
            subtitleTextView = dialog.findViewById(ItemIds.pickerSubTitle);
            subtitleTextView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subtitleTextView.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            subtitleTextView.setLayoutParams(params);
            subtitleTextView.setText(SdkTracker.appTheme.localize("Upload attachments"));
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(SdkTracker.appTheme.localize(filesDescText));
            titleTextView.setTypeface(FontFactory.fontRegular().inLight().getTypeface());
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            // TITLE
            titleTextView.setText(SdkTracker.appTheme.localize("Add Existing Photo or Take New Photo"));
        }
        // Whichever view carries the heading text is the one marked as an accessibility heading.
        TextView titleTextView2 = subtitleTextView != null ? subtitleTextView : titleTextView;
        ViewCompat.setAccessibilityDelegate(titleTextView2, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });

        // CANCEL
        final TDTextView cancelTextView = (TDTextView) dialog.findViewById(ItemIds.pickerCancel);
        // Cancel clears the flag before dismissing, so the activity no longer treats an external
        // screen as open.
        cancelTextView.setAccessibilityText(SdkTracker.appTheme.localize("Cancel upload attachments"));
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).externalActivityOpen = false;
                }
                activity.dismissDialog();
            }
        });


        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(ItemIds.pickerOptions);

        final View takePhotoButton;
        final View choosePhotoButton;
        final View chooseFileButton;

        // In RADIO mode the views are later cast to TextView and RadioButton, so
        // SdkUtils.createRadioButton must return RadioButton instances.
        boolean isRadio = pickerMode == PickerMode.RADIO;

        if (isRadio) {
            takePhotoButton = SdkUtils.createRadioButton(activity);
            choosePhotoButton = SdkUtils.createRadioButton(activity);
            chooseFileButton = SdkUtils.createRadioButton(activity);
        } else {
            takePhotoButton = AttachmentPicker2.createOptionView(activity, DrawableIds.ic_attach_icon_take_photo);
            choosePhotoButton = AttachmentPicker2.createOptionView(activity, DrawableIds.ic_pick_photo);
            chooseFileButton = AttachmentPicker2.createOptionView(activity, DrawableIds.ic_select_file);
        }

        ((TextView) takePhotoButton).setText(SdkTracker.appTheme.localize("Take Photo"));
        ((TextView) choosePhotoButton).setText(SdkTracker.appTheme.localize("Choose Existing Photo"));
        // The file option is labeled only when its callback exists; without a callback it is never
        // added to the group, so it stays hidden.
        if (chooseFileCallback != null) {
            ((TextView) chooseFileButton).setText(SdkTracker.appTheme.localize("Choose File"));
        }

        // With the voice assistant on in RADIO mode, selection and action are split: checking an
        // option reveals the next button, and pressing it is handled by OptionClickListener, which
        // gets both photo radio buttons and all three callbacks. Otherwise each option acts on
        // tap, running its callback and then dismissing the dialog, and options without a callback
        // get no listener.
        if (SdkTracker.isVoiceAssistantEnabled() && isRadio) {
            RadioButton nt = (RadioButton) takePhotoButton;
            RadioButton np = (RadioButton) choosePhotoButton;

            final TextView nextButton = (TextView) dialog.findViewById(ItemIds.pickerNext);
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> updateVisibility(nextButton, group, checkedId));

            nextButton.setOnClickListener(new OptionClickListener(nt, takePhotoCallback, np, choosePhotoCallback, chooseFileCallback, activity));
        } else {
            if (takePhotoCallback != null) {
                takePhotoButton.setOnClickListener(v -> {
                    takePhotoCallback.run();
                    activity.dismissDialog();
                });
            }
            if (choosePhotoCallback != null) {
                choosePhotoButton.setOnClickListener(v -> {
                    choosePhotoCallback.run();
                    activity.dismissDialog();
                });
            }
            if (chooseFileCallback != null) {
                chooseFileButton.setOnClickListener(v -> {
                    if (chooseFileCallback != null) {
                        chooseFileCallback.run();
                    }
                    activity.dismissDialog();
                });
            }
        }

        // Camera is checked every time, storage only before scoped storage (API 29). Only the
        // missing ones are requested, and if none are missing the dialog is shown at once.
        boolean haveWriteExternalPermission = Build.VERSION.SDK_INT >= 29
                || activity.checkSelfPermission(WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean haveCameraPermission = activity.checkSelfPermission(CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        List<String> permissionRequestList = new ArrayList<>();

        if (!haveCameraPermission) {
            permissionRequestList.add(CAMERA);
        }
        if (!haveWriteExternalPermission) {
            permissionRequestList.add(WRITE_EXTERNAL_STORAGE);
        }
        // An empty array means every needed permission is already held, and the dialog is shown
        // without asking.
        final String[] permissionsToRequest = permissionRequestList.toArray(new String[permissionRequestList.size()]);

        // these point at variables in this scope.
        final View ultimatePicturesButton = choosePhotoButton;
        // Final aliases captured by the anonymous listener below; they refer to the same views and
        // dialog as the originals.
        final View ultimateAttachmentsButton = chooseFileButton;
        final View ultimateThisButton = takePhotoButton;
        final RadioGroup ultimateThisRadioGroup = radioGroup;
        final Dialog ultimateThisDialog = dialog;
        final PermissionResultListener listenerTemp;
        // Runs when the activity reports a permission result. It re-reads both permissions instead
        // of reading grantResults, and results with other request codes only clear the flag.
        // Example: on API 28 with storage granted and camera denied, the third branch runs and the
        // dialog is shown with only the choose-photo and choose-file options. If storage is
        // missing, which can happen only below API 29, an error is shown instead of the dialog.
        final PermissionResultListener listener = listenerTemp = new PermissionResultListener() {
            @Override
            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).externalActivityOpen = false;
                }
                if (requestCode == 23456) {
                    final boolean havePermissions = Build.VERSION.SDK_INT >= 29
                            || activity.checkSelfPermission(WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
                    final boolean haveCameraPremission = activity.checkSelfPermission(CAMERA)
                            == PackageManager.PERMISSION_GRANTED;

                    if (havePermissions && haveCameraPremission) {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).externalActivityOpen = true;
                        }
                        if (takePhotoCallback != null) {
                            ultimateThisRadioGroup.addView(ultimateThisButton);
                        }
                        if (choosePhotoCallback != null) {
                            ultimateThisRadioGroup.addView(ultimatePicturesButton);
                        }
                        if (chooseFileCallback != null) {
                            ultimateThisRadioGroup.addView(ultimateAttachmentsButton);
                        }

                        ultimateThisDialog.show();
                    } else if (!havePermissions) {  // if WRITE_EXTERNAL_STORAGE permission was denied, show this error.
                        activity.showError(SdkTracker.appTheme.localize("Permission denial error"));
                    } else if (!haveCameraPremission) {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).externalActivityOpen = true;
                        }
                        if (choosePhotoCallback != null) {
                            ultimateThisRadioGroup.addView(ultimatePicturesButton);
                        }
                        if (chooseFileCallback != null) {
                            ultimateThisRadioGroup.addView(ultimateAttachmentsButton);
                        }
                        ultimateThisDialog.show();
                    }
                }
            }
        };

        // Options are added in the order take photo, choose photo, choose file, skipping any
        // without a callback, and the dialog appears at once.
        if (permissionsToRequest.length == 0) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).externalActivityOpen = true;
            }

            if (takePhotoCallback != null) {
                radioGroup.addView(takePhotoButton);
            }
            if (choosePhotoCallback != null) {
                radioGroup.addView(choosePhotoButton);
            }
            if (chooseFileCallback != null) {
                radioGroup.addView(chooseFileButton);
            }
            dialog.show();
        } else {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).externalActivityOpen = true;
            }
            // The listener is registered before the request so the result can reach it; 23456 is
            // the same code the listener checks for.
            activity.setPermissionResultListener(listener);
            activity.requestPermissions(permissionsToRequest, 23456);
        }
    }

    /**
     * Runs one callback chosen by which radio button is checked. Take photo is tried first, then
     * choose photo, and the file callback is used when neither is checked. The dialog is dismissed
     * in every case, even when the chosen callback is null.
     */
    public static void onRadioClick(
            RadioButton takePhotoButton,
            Runnable takePhotoCallback,
            RadioButton choosePhotoButton,
            Runnable choosePhotoCallback,
            Runnable chooseFileCallback,
            MainActivity2 activity,
            View v) {

        if (takePhotoButton.isChecked()) {
            if (takePhotoCallback != null) {
                takePhotoCallback.run();
            }
        } else if (choosePhotoButton.isChecked()) {
            if (choosePhotoCallback != null) {
                choosePhotoCallback.run();
            }
        } else {
            if (chooseFileCallback != null) {
                chooseFileCallback.run();
            }
        }
        activity.dismissDialog();
    }

    /**
     * Decodes the whole stream into a bitmap with BitmapDecoder and re-encodes it, so the output
     * is always JPEG at JPEG_QUALITY whatever the input format.
     */
    public static InputStream recompressStream(InputStream inputStream) {
        final Bitmap bitmap = BitmapDecoder.decode(inputStream);
        return compressToStream(bitmap);
    }

    public interface JsonResultCallback {
        void onResult(JSONObject json);
    }

    /**
     * Creates an empty, uniquely named .JPG file in the photo directory. If getPhotoDirectory
     * returned null, File.createTempFile uses the system temp directory, and an IOException
     * propagates if the file cannot be created.
     */
    public static File createImageFile(Activity activity) throws IOException {
        File file = AttachmentPicker2.getPhotoDirectory(activity);
        String imageFileName = createImageName();
        return File.createTempFile(imageFileName, ".JPG", file);
    }

}
