package app.ui.rows;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.message.CardRowData;
import app.res.ItemIds;
import app.res.LayoutRes;
import app.screens2.ResultListScreen;
import app.ui.FontFactory;

/**
 * A member of the care team on a care team list: the provider's picture, name and sub label, the
 * place and the availability, in the provider card's layout. A tap goes to the screen like any
 * other row; the card has no profile link or tooltip, which ProfileRow adds for search results.
 */
public final class CardRowView extends TableRow {
    private final MainActivity activity;
    private final ResultListScreen screen;
    private final LinearLayout container;
    private final int position;

    public CardRowView(MainActivity activity, CardRowData card, ResultListScreen screen, LinearLayout container, int position) {
        super(activity);
        this.rowData = card;
        this.activity = activity;
        this.screen = screen;
        this.container = container;
        this.position = position;

        // Inflated before binding: every bind step looks inside the card.
        inflateLayout();
        setTag(ItemIds.rowDataTag, card);
        bind(card);
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        backgroundView = inflater.inflate(LayoutRes.profileRow, null);
        backgroundView.setDuplicateParentStateEnabled(true);
        addView(backgroundView);
    }

    private void bind(CardRowData card) {
        bindPicture(card);
        bindLine(ItemIds.locationLabel, card.locationSubtitle, FontFactory.listCellSubtitleFont());
        bindLine(ItemIds.availableNowLabel, card.availableNow, FontFactory.fieldBodyFont().inBold());
        bindLine(ItemIds.languagesLabel, card.graySubtitle, FontFactory.fieldBodyFont());
        // The card has no profile link of its own.
        View link = findViewById(ItemIds.profileLink);
        if (link != null) {
            link.setVisibility(View.GONE);
        }

        setupClick(screen, card, this);
        bindBrandColor(card);
        bindRightLabel(card);
        bindNameLabel(card);
        bindSubLabel(card);
        bindBackground(screen, card, position);
        addToLayout(screen, card, position, container);
    }

    private void bindPicture(CardRowData card) {
        WebImageView picture = findViewById(ItemIds.profileImage);
        if (picture == null) {
            return;
        }
        if (TextUtils.isEmpty(card.profileImage)) {
            picture.setVisibility(View.GONE);
        } else {
            picture.setVisibility(View.VISIBLE);
            picture.loadImageUrl(card.profileImage, false);
        }
    }

    /** Shows text in the card's line with this id, or hides the line when the text is empty. */
    private void bindLine(int id, String text, FontStyle font) {
        TextView line = findViewById(id);
        if (line == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            line.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
            line.setText(text);
            FontStyle.setFont(line, font);
        }
    }
}
