/*
 * Renders a message row: an inflated header showing a styled title and subtitle, then one
 * title/value pair of views for each detail in the row's field data. The constructor inflates the
 * header first, because bindData looks up the title inside it. It then builds the spanned header
 * text and adds the children in a fixed order: header, then title, value and an optional divider
 * for each detail. onMeasure walks that order to compute each child's bounds and stores them in a
 * LayoutBounds tag. onLayout then only copies the stored bounds onto the views.
 */
package app.ui.rows;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FieldData2;
import com.gardafen.members.sdk.data.FieldLink;
import com.gardafen.members.sdk.data.MessageDetail;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;

import org.json.JSONObject;

import app.res.ViewIds;
import app.res.ItemIds;
import app.res.LayoutRes;
import app.res.ColorRes;

import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.PulseColors;
import app.ui.TypefaceSpan;

import app.screens2.ResultListScreen;

/**
 * Row showing a message header followed by detail title/value pairs.
 *
 * The row consumes {@link MessageDetail} metadata from {@link FieldData2}; pairs that are
 * not full-line are followed by a divider and may be placed beside the previous pair.
 */
public final class DetailRow extends TableRow {

  /**
   * Header title view looked up inside the inflated header by bindData; it stays null until then.
   */
  public TDTextView titleView;
  private MainActivity activity;

  private ResultListScreen adapter;

  private FormField cell;
  /**
   * Horizontal margin for titles and values, also used as the bottom gap under the last value.
   */
  private final int sidePadding = getResources().getDimensionPixelSize(ViewIds.rowHorizontalPadding);
  /**
   * Half of sidePadding, rounded, used as the top margin of each title; for example 45 px gives
   * 23.
   */
  private final int halfPadding = Math.round(sidePadding / 2f);
  private final int dividerWidth = getResources().getDimensionPixelSize(ViewIds.dividerSize);

  /**
   * Creates a detail row.
   *
   * @param activity activity used for resources and views
   * @param field field definition rendered by this view
   * @param adapter screen whose rows are rendered
   */
  public DetailRow(MainActivity activity, FormField field, ResultListScreen adapter) {
    super(activity);
    this.activity = activity;
    this.cell = field;
    cell.view = this;
    this.adapter = adapter;
    inflateHeader();
    bindData();
  }

  /**
   * The value is wrapped in a new FormField so the label view can render its text and links. Each
   * link is pointed back at that field. A missing or empty value becomes a single space, so the
   * row keeps one line of height.
   */
  private void addValueView(MessageDetail message) {
    FormField f = new FormField();
    f.links = message.links;
    f.title = message.value != null && !message.value.isEmpty() ? message.value : " ";
    f.params = new ArrayList<>();
    if (message.links.size() > 0) {
      for (FieldLink link : f.links) {
        link.field = f;
      }
    }
    f.topMargin = 1;
    TextView view = new FormTextLabelTextView(this.adapter.activity, f, this.adapter);
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = sidePadding;
    lp.rightMargin = sidePadding;
    view.setLayoutParams(lp);
    view.setTypeface(FontFactory.fontRegular().getTypeface());
    // A value that is not full-line sits in a column that may go side by side with another, so it
    // is limited to one line.
    if (!message.isFullLine()) {
      view.setMaxLines(1);
    } else {
      view.setMaxLines(500);
    }
    setLayoutParamsTag(view);
    addView(view);
  }

  /**
   * Starts invisible; onMeasure shows it only when the pair after it is placed in a column beside
   * it. The dividerTag is what onMeasure uses to recognise a divider.
   */
  private void addDivider() {
    View divider = new View(activity);
    divider.setVisibility(INVISIBLE);
    divider.setBackgroundColor(getResources().getColor(ColorRes.divider));
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(dividerWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
    divider.setLayoutParams(lp);
    divider.setTag(ItemIds.dividerTag, true);
    setLayoutParamsTag(divider);
    addView(divider);
  }

  /**
   * The fullLineTag set here is what onMeasure reads to decide whether this pair may share a line
   * with the previous one.
   */
  private void addTitleView(MessageDetail message, int index) {
    FormTextLabelTextView view = new FormTextLabelTextView(adapter.activity);
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = sidePadding;
    lp.rightMargin = sidePadding;
    lp.topMargin = halfPadding;
    view.setLayoutParams(lp);
    view.setText(message.title != null && !message.title.isEmpty() ? message.title : " ");
    view.setTypeface(FontFactory.fontRegular().getTypeface());
    view.setTextColor(PulseColors.resolveColor(activity, "darkGray"));
    view.setMaxLines(1);
    view.setTag(ItemIds.fullLineTag, message.isFullLine);
    setLayoutParamsTag(view);

    addView(view);
  }

  /**
   * Applies the bounds stored by onMeasure; a view without a LayoutBounds tag is left where it is.
   */
  private static void applyLayout(View view) {
    Object tag = view.getTag(ItemIds.layoutBoundsTag);
    if (!(tag instanceof LayoutBounds lp)) {
      return;
    }
    view.layout(lp.left, lp.top, lp.right, lp.bottom);
  }

  /**
   * Returns the right edge plus right margin of the wider of the two views at index-2 and index-3.
   * With a divider at index-1, these are the previous pair's value and title. For example, right
   * edges 400 and 500 with a 48 px margin give 548. It needs index of at least 3.
   */
  private int getColumnRight(int index) {
    View columnView = getChildAt(index - 2);
    RelativeLayout.LayoutParams columnLayout =
        (RelativeLayout.LayoutParams) columnView.getLayoutParams();
    int rightView = getRight(columnView) + columnLayout.rightMargin;
    columnView = getChildAt(index - 3);
    columnLayout = (RelativeLayout.LayoutParams) columnView.getLayoutParams();

    int leftView = getRight(columnView) + columnLayout.rightMargin;
    if (leftView > rightView) {
      rightView = leftView;
    }
    return rightView;
  }

  /**
   * The bottom, right and top getters read stored bounds and return 0 for a view that has no
   * LayoutBounds tag.
   */
  private static int getBottom(View v) {
    Object tag = v.getTag(ItemIds.layoutBoundsTag);
    if (!(tag instanceof LayoutBounds lp)) {
      return 0;
    }
    return lp.bottom;
  }

  private static int getRight(View v) {
    Object tag = v.getTag(ItemIds.layoutBoundsTag);
    if (!(tag instanceof LayoutBounds lp)) {
      return 0;
    }
    return lp.right;
  }

  private static int getTop(View v) {
    Object tag = v.getTag(ItemIds.layoutBoundsTag);
    if (!(tag instanceof LayoutBounds lp)) {
      return 0;
    }
    return lp.top;
  }

  private void inflateHeader() {
    LayoutInflater inflater =
        (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The header must end up as child 0, since onMeasure starts its pair loop at index 1.
    TableRow row = (TableRow) inflater.inflate(LayoutRes.messageHeaderRow, null);
    // Removing the header's bottom padding lets the first detail title sit directly under it.
    row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(), 0);
    int messageGray = PulseColors.resolveColor(activity, "messageCellGray");
    row.setBackgroundColor(messageGray);
    this.setBackgroundColor(messageGray);
    backgroundView = row;
    setLayoutParamsTag(row);
    addView(row);
  }

  /**
   * Only updates the stored bounds; nothing moves until onLayout applies them.
   */
  private static void setBounds(View view, int left, int top, int right, int bottom) {
    Object tag = view.getTag(ItemIds.layoutBoundsTag);
    if (!(tag instanceof LayoutBounds lp)) {
      return;
    }
    lp.setBounds(left, top, right, bottom);
  }

  private void setupDetailViews(FieldData2 fd) {
    // With no details, only the header is shown, so its title's bottom padding is also cleared.
    if (fd == null || fd.details == null || fd.details.size() <= 0) {
      this.titleView.setPadding(
          titleView.getPaddingLeft(), titleView.getPaddingTop(), titleView.getPaddingRight(), 0);
      return;
    }
    for (int i = 0; i < fd.details.size(); i++) {
      MessageDetail message = fd.details.get(i);
      addTitleView(message, i);
      addValueView(message);
      if (!message.isFullLine) {
        addDivider();
      }
    }
  }

  @Override
  public void applyFonts() {
    if (titleView != null) {
      FontStyle.setFont(titleView, FontFactory.messageHeaderTitleFont());
    }
    // Only children that are FormElement instances are validated; other views are skipped.
    for (int i = 0; i < getChildCount(); i++) {
      View v = getChildAt(i);
      if (v instanceof FormElement tdv) {
        tdv.validate();
      }
    }
  }

  protected void bindData() {
    titleView = (TDTextView) backgroundView.findViewById(ItemIds.headerTitle);
    // A missing or non-JSON field_data leaves just the header, with titleView assigned but no text
    // set.
    Object fd = cell.data.get("field_data");
    if (fd == null || !(fd instanceof JSONObject)) {
      return;
    }
    FieldData2 data = new FieldData2((JSONObject) fd, cell);
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(data.headerTitle);
    builder.append(" ");
    builder.append(data.headerSubtitle);
    // The offset of the subtitle splits the text. For "Refill ready" + " " + "Today", the offset
    // is 13, so the title typeface covers characters 0 to 13 and the colour covers 13 to the end.
    int targetLength = builder.toString().indexOf(data.headerSubtitle);
    builder.setSpan(
        new TypefaceSpan(FontFactory.messageHeaderTitleFont().getTypeface()),
        0,
        targetLength,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // An empty subtitle gets no colour span.
    if (!data.headerSubtitle.isEmpty()) {
      builder.setSpan(
          new ForegroundColorSpan(activity.getResources().getColor(ColorRes.headerSubtitle)),
          builder.toString().indexOf(data.headerSubtitle),
          builder.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    titleView.setText(builder);
    setupDetailViews(data);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Stored bounds are applied only when this view's own frame changed.
    if (!changed) {
      return;
    }
    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);
      applyLayout(view);
    }
  }

  /**
   * Children after the header come as title/value pairs; a pair that is not full-line is
   * followed by a divider and is placed beside the previous pair when it fits.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The super call measures all children first, so the measured widths and heights below are
    // current.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Bottom of the pair being placed; it becomes h, the running bottom used when the next pair is
    // stacked.
    int checkH = 0;
    int w = MeasureSpec.getSize(widthMeasureSpec);
    int h = backgroundView.getMeasuredHeight();
    setBounds(backgroundView, 0, 0, backgroundView.getMeasuredWidth(), h);
    View top = null;
    View bottom = null;
    int columnRight = 0;
    for (int i = 1; i < getChildCount(); i++) {
      top = getChildAt(i);
      bottom = getChildAt(i + 1);
      RelativeLayout.LayoutParams titleLL = (RelativeLayout.LayoutParams) top.getLayoutParams();
      Object tag = top.getTag(ItemIds.fullLineTag);
      // The variable is set when the title's tag holds false, meaning the pair is not full-line
      // and is followed by a divider.
      boolean fullLine =
          tag != null && !(boolean) tag && getChildCount() - 3 >= 0;
      boolean side = false;
      if (fullLine) {
        // Only a pair that comes right after a divider can go beside it, and never the first pair.
        side = i != 1 && Boolean.TRUE.equals(getChildAt(i - 1).getTag(ItemIds.dividerTag));
      }
      if (side) {
        int colWidth =
            top.getMeasuredWidth() > bottom.getMeasuredWidth()
                ? top.getMeasuredWidth()
                : bottom.getMeasuredWidth();
        // Checks whether the new column fits. For example, a 548 px base, a wider view of 350 px
        // and 48 px padding give 548 + 350 + 96 = 994. That fits a width of 1080, so the pair goes
        // beside the previous one.
        columnRight = getColumnRight(i) + colWidth + sidePadding * 2;
        if (columnRight > w) {
          side = false;
        }
      }
      if (side) {
        // The side column starts at the top of the previous title, so both columns are aligned at
        // the top.
        int leftColumn = getTop(getChildAt(i - 3));
        int columnH = top.getMeasuredHeight() + leftColumn;
        columnRight = getColumnRight(i) + titleLL.leftMargin;
        setBounds(top, columnRight, leftColumn, columnRight + top.getMeasuredWidth(), columnH);
        checkH = leftColumn + top.getMeasuredHeight();

        RelativeLayout.LayoutParams bodyLL =
            (RelativeLayout.LayoutParams) bottom.getLayoutParams();
        int bodyTop = checkH + bodyLL.topMargin;
        columnH = bodyTop + bottom.getMeasuredHeight();
        setBounds(
            bottom,
            columnRight,
            bodyTop,
            columnRight + bottom.getMeasuredWidth(),
            columnH);
        // The divider between the two columns becomes visible only in this case.
        getChildAt(i - 1).setVisibility(View.VISIBLE);

        checkH += bottom.getMeasuredHeight() + bodyLL.topMargin;
      } else {
        // Without a side column, the title is stacked below the running bottom h, at its own left
        // margin.
        int leftColumn = h + titleLL.topMargin;
        int columnH = leftColumn + top.getMeasuredHeight();
        columnRight = titleLL.leftMargin;
        setBounds(top, columnRight, leftColumn, columnRight + top.getMeasuredWidth(), columnH);
        checkH = h + top.getMeasuredHeight() + titleLL.topMargin;

        RelativeLayout.LayoutParams bodyLL =
            (RelativeLayout.LayoutParams) bottom.getLayoutParams();
        int bodyTop = checkH + bodyLL.topMargin;
        columnH = bodyTop + bottom.getMeasuredHeight();
        columnRight = bodyLL.leftMargin;
        setBounds(bottom, columnRight, bodyTop, columnRight + bottom.getMeasuredWidth(), columnH);
        checkH += bottom.getMeasuredHeight() + bodyLL.topMargin;
      }
      h = checkH;
      // Skips the value view, which was placed together with its title.
      i++;
      if (fullLine) {
        // This pair's own divider is hidden again and laid out against its right edge, from the
        // title top to the value bottom. getColumnRight(i + 2) reads this pair's value and title.
        // The extra increment then skips the divider.
        View divider = getChildAt(i + 1);
        divider.setVisibility(View.INVISIBLE);
        int dividerLeft = getColumnRight(i + 2);
        setBounds(
            divider,
            dividerLeft,
            getTop(getChildAt(i - 1)),
            dividerLeft + dividerWidth,
            getBottom(getChildAt(i)));
        i++;
      }
    }
    // With only the header, the size from super.onMeasure is kept. Otherwise the height ends
    // sidePadding below the last value view.
    if (bottom != null) {
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getBottom(bottom) + sidePadding);
    }
  }

  /**
   * Every child added by this class gets a LayoutBounds here, so onMeasure can store its bounds.
   */
  private void setLayoutParamsTag(View view) {
    view.setTag(ItemIds.layoutBoundsTag, new LayoutBounds());
  }

  /**
   * Bounds in this view's coordinates, computed in onMeasure and applied in onLayout.
   */
  class LayoutBounds {
    int bottom;
    int left;
    int right;

    int top;

    public void setBounds(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }
  }
}
