/*
 * Holds the document selection layout's root and its four document-type buttons, each found by id
 * once in bind. The constructor is private, and a missing button makes bind throw with its name,
 * so no binding ever holds a null button.
 */
package com.ixsafen.android.sdk.capture.databinding;

import android.view.View;

import com.ixsafen.android.sdk.capture.R;

/**
 * Views of ixsafen_fragment_document_selection, looked up once: one button per document type.
 */
public final class IxsafenFragmentDocumentSelectionBinding {
    private final View rootView;
    public final View passport;
    public final View drivingLicence;
    public final View identityCard;
    public final View residencePermit;

    private IxsafenFragmentDocumentSelectionBinding(View rootView, View passport, View drivingLicence, View identityCard, View residencePermit) {
        this.rootView = rootView;
        this.passport = passport;
        this.drivingLicence = drivingLicence;
        this.identityCard = identityCard;
        this.residencePermit = residencePermit;
    }

    /**
     * The same view that bind was given.
     */
    public View getRoot() {
        return rootView;
    }

    /**
     * Throws when the view lacks one of the buttons, naming its id.
     */
    public static IxsafenFragmentDocumentSelectionBinding bind(View rootView) {
        return new IxsafenFragmentDocumentSelectionBinding(rootView,
                require(rootView, R.id.passport, "passport"),
                require(rootView, R.id.drivingLicence, "drivingLicence"),
                require(rootView, R.id.identityCard, "identityCard"),
                require(rootView, R.id.residencePermit, "residencePermit"));
    }

    /**
     * findViewById searches the root and its descendants; throwing here instead of passing null on
     * keeps the public fields non-null.
     */
    private static View require(View rootView, int id, String name) {
        View view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return view;
    }
}
