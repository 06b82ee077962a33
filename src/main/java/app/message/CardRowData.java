package app.message;

import org.json.JSONObject;

import app.base.BaseScreen;

/**
 * A care team or provider card of a list: the title and subtitle of a row plus the provider's
 * picture, place, availability and what the provider offers, from the entry's cell data.
 */
public class CardRowData extends CellModel {
    /** Address of the provider's picture; empty when there is none. */
    public String profileImage = "";
    /** The place shown under the name. */
    public String locationSubtitle = "";
    /** When the provider is available next ("Available now" …); empty when unknown. */
    public String availableNow = "";
    /** A second subtitle, shown in grey. */
    public String graySubtitle = "";
    /** The label of a virtual primary care provider, and the tooltip that explains it. */
    public String vpcpLabel = "";
    public String vpcpTooltip = "";
    /**
     * These flags start false and the card fields start empty; nothing here reads them from
     * rawData.
     */
    public boolean bhAcceptsVideo;
    public boolean bhCanPrescribe;
    public boolean bhIsPsychiatrist;
    public boolean bhNotAcceptingNewPatients;

    /**
     * Only CellModel's own fields are filled from rawData here; the card fields must be set
     * afterwards.
     */
    public CardRowData(CharSequence title, CharSequence subtitle, JSONObject rawData, BaseScreen screen) {
        super(title, subtitle, rawData, screen);
    }
}
