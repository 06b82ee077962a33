/*
 * Text view that applies the custom font, starts unfocusable with a focus background, and becomes
 * focusable once given a click listener. When the voice assistant is enabled, a bound screen and
 * cell model let it build a long-press context menu of links. Each menu entry opens its URL
 * through that screen.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;

import accessibility.TextViewAccessibility;

import app.message.CellModel;
import app.screens2.ResultListScreen;
import app.ui.SdkUtils;
import app.ui.ViewHelpers;

import org.json.JSONArray;
import org.json.JSONException;

public class TDTextView extends TextView {

    /**
     * Stays null for ErrorView instances, so setAccessibilityText can only be used on other
     * instances.
     */
    private TextViewAccessibility accessibilityDelegate;
    private ResultListScreen linkHandler;
    private CellModel item;

    public TDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SdkUtils.applyCustomFont(context, this, attrs);

        // Disable focus by default. Focusable status must be
        // explicitly enabled by caller.
        setFocusable(false);

        ViewHelpers.applyFocusBackground(this);

        if (!(this instanceof ErrorView)) {
            accessibilityDelegate = new TextViewAccessibility(this);
            ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);
        }
    }

    /**
     * Both values are read only when the context menu is created; until bind is called, no links
     * menu is built.
     */
    public void bind(ResultListScreen linkHandler, CellModel item) {
        this.linkHandler = linkHandler;
        this.item = item;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {

        //build links menu
        if(SdkTracker.isVoiceAssistantEnabled() && item != null) {

            if( item.rawData != null ) {

                if(item.rawData.has("links")) {
                    // The activity is flagged and notified as soon as a links entry exists, before
                    // any menu item is added.
                    MainActivity.instance.linksMenuOpen = true;
                    MainActivity.instance.onLinksMenuOpened();
                    menu.clear();
                    SubMenu linksMenu = menu.addSubMenu("Links");

                    //listen to clicks on menu
                    try {
                        // A JSON error ends the loop early; items already added stay in the menu.
                        JSONArray links = item.rawData.getJSONArray("links");
                        if(links.length()> 0 ) {
                            for(int i = 0; i < links.length(); i++){
                                String url = links.getJSONObject(i).getString("url");
                                String string = links.getJSONObject(i).getString("string");
                                // Entries whose url equals this one literal get no menu item; each
                                // other entry opens its own url, captured per iteration.
                                if(!url.equals("http://bold")) {
                                    linksMenu.add(string).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            linkHandler.openUrl(url);
                                            // Returning false does not mark the click as consumed.
                                            return false;
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException ignore) {}
                }
            }
        }

        super.onCreateContextMenu(menu);
        // Announced on every call, even when no links menu was built.
        announceForAccessibility(SdkTracker.appTheme.localize("Menu Open"));
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);

        // Make focusable whenever a click listener is assigned.
        if (listener != null) {
            // Passing null does not make the view unfocusable again.
            setFocusable(true);
        }
    }

    public void setAccessibilityText(String value) {
        accessibilityDelegate.setCustomLabel(value);
    }

}
