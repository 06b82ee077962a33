package app.ui;

import android.view.View;
import android.widget.RadioButton;

import com.gardafen.members.sdk.MainActivity2;

/**
 * The Next button of the attachment picker when a screen reader is on: it runs the choice that is
 * checked in the picker's group (take a photo, choose a photo, or else choose a file), then closes
 * the picker.
 */
public class OptionClickListener implements View.OnClickListener {
    private final RadioButton takePhotoButton;
    private final Runnable takePhotoCallback;
    private final RadioButton choosePhotoButton;
    private final Runnable choosePhotoCallback;
    private final Runnable chooseFileCallback;
    private final MainActivity2 activity;

    public OptionClickListener(RadioButton takePhotoButton, Runnable takePhotoCallback,
                               RadioButton choosePhotoButton, Runnable choosePhotoCallback,
                               Runnable chooseFileCallback, MainActivity2 activity) {
        this.takePhotoButton = takePhotoButton;
        this.takePhotoCallback = takePhotoCallback;
        this.choosePhotoButton = choosePhotoButton;
        this.choosePhotoCallback = choosePhotoCallback;
        this.chooseFileCallback = chooseFileCallback;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Runnable choice;
        if (takePhotoButton != null && takePhotoButton.isChecked()) {
            choice = takePhotoCallback;
        } else if (choosePhotoButton != null && choosePhotoButton.isChecked()) {
            choice = choosePhotoCallback;
        } else {
            choice = chooseFileCallback;
        }
        if (choice != null) {
            choice.run();
        }
        activity.dismissDialog();
    }
}
