/*
 * Shows an agreement in a web view with an accept button, and decides when that button becomes
 * usable. Callers pass the agreement map through setAgreement; bindScreen then resolves the views
 * from rootView and calls refreshAgreement, and setScrolled(true) calls refreshAgreement again.
 * The button stays greyed out until one of these holds: the agreement needs no scrolling, its
 * "file_url" is absent or empty, or the scrolled flag is set and the web view's size or a scroll
 * event allows it. onShown runs the optional onLoaded callback after the base class has shown the
 * screen.
 */
package app.screens2;

import android.view.View;
import android.widget.TextView;

import app.base.BaseScreen;
import app.res.ColorRes;
import app.res.ItemIds;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ObservableWebView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.HashMap;

public final class AgreementScreen extends BaseScreen {

    public HashMap agreementData;
    public String agreementCode, unreadMessage;
    public boolean acceptHidden;
    public BaseScreen parentScreen;
    public View rootView;
    View scrollContainer;
    TDTextView acceptButton;
    public Runnable onLoaded = null;
    /**
     * Changed only through setScrolled, and setAgreement resets it to false, so each new agreement
     * starts unread.
     */
    private boolean scrolledToEnd;
    private ObservableWebView agreementWebView;
    private TextView titleView;

    private void enableAcceptButton() {
        acceptButton.setTextColor(activity.getResources().getColor(ColorRes.colorEnabled));
        acceptButton.setEnabled(true);
    }

    @Override
    public void onShown() {
        super.onShown();
        if(onLoaded != null){
            onLoaded.run();
        }
    }

    /**
     * True only when the "action_code" value contains both "Read" and "Required", as in
     * "ReadRequired". The value must be a String for the cast.
     */
    public boolean requiresScroll() {
        if (agreementData != null && agreementData.containsKey("action_code")) {
            final String actionCode = (String) agreementData.get("action_code");
            if (actionCode.contains("Read") && actionCode.contains("Required")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to a localized default message when no custom message is set or the custom one is
     * empty.
     */
    public String getUnreadMessage() {
        if (unreadMessage == null || unreadMessage.isEmpty()) {
            return SdkTracker.appTheme.localize("Please review the agreement completely before accepting");
        }
        return unreadMessage;
    }

    public void setAgreement(HashMap agreementData, boolean acceptHidden) {
        setScrolled(false);

        this.agreementData = agreementData;
        this.acceptHidden = acceptHidden;
    }

    /**
     * Only true triggers a refresh; passing false just records the flag.
     */
    public void setScrolled(boolean scrolled) {
        scrolledToEnd = scrolled;
        if (scrolledToEnd) {
            refreshAgreement();
        }
    }

    /**
     * Returns early when there is no agreement. The button logic needs both rootView and the web
     * view, but the file check and the title update below run either way.
     */
    public void refreshAgreement() {
        if (agreementData == null) return;

        if ((rootView != null) && (agreementWebView != null)) {
            if (acceptHidden) {
                hideAcceptButton();
            } else {
                // Starts from the disabled colour; enableAcceptButton switches to the enabled
                // colour and enables the button when a case below applies.
                acceptButton.setTextColor(activity.getResources().getColor(ColorRes.colorDisabled));
                if (requiresScroll()) {
                    if (isScrolledToEnd()) {
                        activity.setLoading(false);
                        // When the parent view is taller than the web view, the button is enabled
                        // at once; otherwise it is enabled by the next scroll reported by the web
                        // view.
                        if (((View) agreementWebView.getParent()).getHeight() > agreementWebView.getHeight()) {
                            enableAcceptButton();
                        } else {
                            agreementWebView.setScrollCallback(new ObservableWebView.ScrollCallback() {
                                @Override
                                public void onScroll() {
                                    enableAcceptButton();
                                }
                            });
                        }
                        activity.showError(getUnreadMessage());
                    }
                } else {
                    enableAcceptButton();
                }
            }
        }

        // Enable accepting when the agreement file is missing
        String fileUrl = null;
        if (agreementData.containsKey("file_url")) {
            fileUrl = (String) agreementData.get("file_url");
        }
        // A missing or empty "file_url" shows an error and still enables the button. The null
        // check covers a bindScreen that ran without a rootView and so found no button.
        if (fileUrl == null || fileUrl.isEmpty()) {
            activity.showError(SdkTracker.appTheme.localize("File not found"));
            if (acceptButton != null) {
                enableAcceptButton();
            }
        }

        // The title changes only for a non-empty name; otherwise titleView keeps its current text.
        if (agreementData.containsKey("agreement_name")) {
            String agreementName = (String) agreementData.get("agreement_name");
            if (agreementName != null && !agreementName.isEmpty()) {
                if (titleView != null) {
                    titleView.setText(agreementName);
                }
            }
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);

        // Views are resolved only when rootView was set before binding. refreshAgreement runs
        // anyway and skips the button logic while agreementWebView is null.
        if (rootView != null) {
            scrollContainer = rootView.findViewById(ItemIds.scrollContainer);
            acceptButton = rootView.findViewById(ItemIds.acceptButton);
            // Starts disabled; only enableAcceptButton turns it on again.
            acceptButton.setEnabled(false);
            agreementWebView = rootView.findViewById(ItemIds.agreementWebView);
            titleView = rootView.findViewById(ItemIds.titleView);
        }
        refreshAgreement();
    }

    /**
     * Needs the acceptButton resolved in bindScreen.
     */
    public void hideAcceptButton() {
        acceptButton.setVisibility(View.GONE);
    }

    public boolean isScrolledToEnd() {
        return scrolledToEnd;
    }
}
