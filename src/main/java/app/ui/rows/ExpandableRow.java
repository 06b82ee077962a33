/*
 * Shows a section as a collapsible row: a header with a title, an arrow and a divider, and below
 * it a vertical container holding one child row per cell. The constructor measures every child row
 * at the screen width and adds up an expanded height. onMeasure then forces the row to the current
 * height, so toggling only animates that height between the collapsed and expanded values and
 * requests a new layout. While expanded, a scroll listener keeps the header pinned to the top of
 * the enclosing scroll view until the section scrolls out. The header is added after the rows
 * container, so it draws above the rows it overlaps.
 */
package app.ui.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.rows.TableRow;
import com.gardafen.members.sdk.views.rows.PharmacyRow;
import com.gardafen.members.sdk.views.rows.ActionMessageRow;
import com.gardafen.members.sdk.views.rows.MessageRow;

import app.message.FilterModel;
import app.message.CardRowData;
import app.message.SectionRowData;
import app.message.CellModel;

import app.res.ViewIds;
import app.res.DrawableIds;
import app.res.ColorRes;

import app.util.DebugLog;
import app.ui.FontFactory;

import app.screens2.ResultListScreen;

/**
 * Collapsible section row: a header with a title and an arrow, followed by the section's
 * rows, which are shown or hidden by animating the row's height.
 */
public final class ExpandableRow extends TableRow {

  /**
   * Static, so it is shared by every instance and recomputed as 55 dp by each constructor.
   */
  private static int collapsedHeight;
  public TextView titleView;
  private boolean animating;
  private ImageView arrowView;
  private ResultListScreen adapter;
  private SectionRowData data;
  /**
   * Starts at collapsedHeight; buildRows adds each row's measured height and a divider height.
   */
  private int expandedHeight;
  /**
   * Set only when an animation ends, or at construction, so it keeps its old value while an
   * animation runs.
   */
  private boolean expanded;
  private int rowIndexOffset;

  private LinearLayout parentContainer;

  private RelativeLayout headerLayout;

  private LinearLayout rowsContainer;

  private Context context;
  /**
   * Height that onMeasure forces, updated on every animation frame.
   */
  private int currentHeight;

  /**
   * Width from the last layout; 0 until the first layout, which keeps onLayout from re-pinning the
   * header on the first pass.
   */
  private int lastWidth;

  private float density = getResources().getDisplayMetrics().density;

  private ScreenScrollView scrollView;

  // While expanded, keeps the header pinned to the top of the scroll view.
  private ScrollChangeListener scrollListener =
      new ScrollChangeListener() {

        @Override
        public void onScrollChanged() {
          // In screen coordinates: if the row's top is below the scroll view's top, or the row is
          // wholly above it, the header stays in place. If at least contentTop of the row is still
          // below the scroll view's top, the header moves down to that top. For example, a row top
          // of 100, a scroll top of 300, a height of 1000 and contentTop 168 give 932 ≥ 300, so
          // the header moves by 200. Otherwise the header rests at the bottom of the row.
          if (!expanded || scrollView == null) {
            headerLayout.setTranslationY(0f);
            return;
          }
          int[] myLocation = new int[] {0, 0};
          getLocationOnScreen(myLocation);
          int[] scrollViewLocation = new int[] {0, 0};
          scrollView.getLocationOnScreen(scrollViewLocation);
          if (myLocation[1] > scrollViewLocation[1]
              || myLocation[1] + currentHeight < scrollViewLocation[1]) {
            headerLayout.setTranslationY(0f);
          } else if (myLocation[1] + currentHeight - contentTop >= scrollViewLocation[1]) {
            headerLayout.setTranslationY(scrollViewLocation[1] - myLocation[1]);
          } else {
            headerLayout.setTranslationY(currentHeight - collapsedHeight);
          }
        }
      };

  /**
   * Header height: the collapsed title area plus the divider under it. It is also the top margin
   * of the rows container.
   */
  private int contentTop;

  /**
   * Creates an expandable row.
   *
   * @param context Android context used to inflate or create views
   * @param data section model whose rows are shown
   * @param adapter screen whose rows are rendered
   * @param parentContainer linear layout receiving rows for the current section
   * @param rowIndexOffset row index offset applied when creating child rows
   */
  public ExpandableRow(
      MainActivity context,
      SectionRowData data,
      ResultListScreen adapter,
      LinearLayout parentContainer,
      int rowIndexOffset) {
    // The collapsed height is set before the null check, so a row without data still measures at
    // 55 dp but has no children.
    super(context);
    collapsedHeight = Math.round(density * 55);
    currentHeight = collapsedHeight;
    expandedHeight = collapsedHeight;
    if (data == null || data.rawData == null) {
      return;
    }
    this.context = context;
    contentTop = collapsedHeight + context.getResources().getDimensionPixelSize(ViewIds.dividerSize);
    this.data = data;
    this.adapter = adapter;
    this.parentContainer = parentContainer;
    this.rowIndexOffset = rowIndexOffset;
    backgroundView = this;
    setHeaderView(context);
    buildRows();
    addView(headerLayout);
    setupRow();
    // A section that starts expanded takes its full height and the arrow rotation for the expanded
    // state, with no animation.
    if (data.expanded) {
      expanded = true;
      currentHeight = expandedHeight;
      arrowView.setRotation(0);
    }
  }

  /**
   * Picks the row class from the cell type and flags. A message cell gets a row only on the two
   * screens named here, and a null cell gives no row. In both cases null is returned, and
   * buildRows skips it.
   */
  private TableRow createRow(CellModel cell, CellModel nextCell, int index) {
    TableRow row = null;
    if (cell != null) {
      // A filter cell is linked to its header row in both directions and recorded in the adapter's
      // filter list.
      if (cell instanceof FilterModel) {
        row =
            new FilterHeaderRow(
                MainActivity.instance, (FilterModel) cell, adapter, parentContainer, index);
        ((FilterModel) cell).filterRowView = (FilterHeaderRow) row;
        adapter.filterRows.add((FilterModel) cell);
        if (((FilterHeaderRow) row).hasSuperHeader) {
          new HeaderRow(
              MainActivity.instance,
              (FilterModel) cell,
              adapter,
              parentContainer,
              index);
        }
      } else if (cell instanceof CardRowData) {
        row =
            new ProfileRow(MainActivity.instance, cell, adapter, parentContainer, index);
      } else if (cell.useMessageCell) {
        if (adapter.screenData.name.equals("MessageCenter")) {
          row =
              new MessageRow(
                  MainActivity.instance, cell, adapter, parentContainer, index, false);
        } else if (adapter.screenData.name.equals("MessageCenterDetail")) {
          row =
              new ActionMessageRow(
                  MainActivity.instance, cell, adapter, parentContainer, index);
          adapter.setRowExpanded(row, cell);
        }
      } else if (cell.useMessageHeaderExtraCell
          || cell.subLabelLower != null && !cell.subLabelLower.toString().isEmpty()) {
        // The last cell has no next cell, and isSimpleRow(null) is false.
        row =
            new FilterCellRow(
                MainActivity.instance,
                cell,
                adapter,
                parentContainer,
                index,
                adapter.isSimpleRow(nextCell));
        adapter.setRowExpanded(row, cell);
      } else {
        row = new PharmacyRow(MainActivity.instance, cell, adapter, parentContainer, index);
        adapter.setRowExpanded(row, cell);
      }
      if (row != null) {
        DebugLog.logInfo(
            this, "Adding row of type: " + row.getClass().getSimpleName());
      }
    }
    return row;
  }

  private void collapse() {
    if (!expanded || animating) {
      return;
    }
    // The height goes from expanded to collapsed over 250 ms. The flags clear when the animation
    // ends, so a click during the animation is ignored by the guard.
    ValueAnimator animator = ValueAnimator.ofFloat(expandedHeight, collapsedHeight);
    animator.setDuration(250);
    animator.addUpdateListener(a -> onCollapseUpdate(a));
    animating = true;
    animator.start();
    animator.addListener(
        new Animator.AnimatorListener() {

          @Override
          public void onAnimationCancel(Animator animation) {}

          @Override
          public void onAnimationEnd(Animator animation) {
            // The header translation is reset and the scroll listener removed, so a collapsed row
            // no longer follows scrolling.
            expanded = false;
            animating = false;
            headerLayout.setTranslationY(0f);
            if (scrollView != null) {
              scrollView.removeScrollListener(scrollListener);
            }
          }

          @Override
          public void onAnimationRepeat(Animator animation) {}

          @Override
          public void onAnimationStart(Animator animation) {}
        });
  }

  private void expand() {
    if (expanded || animating) {
      return;
    }
    // The scroll view is found once, from the nearest ancestor of that type, and the listener is
    // registered before the height starts to grow.
    if (scrollView == null) {
      scrollView = findScrollView(getParent());
    }
    if (scrollView != null) {
      scrollView.addScrollListener(scrollListener);
    }
    ValueAnimator animator = ValueAnimator.ofFloat(collapsedHeight, expandedHeight);
    animator.setDuration(250);
    animator.addUpdateListener(a -> onExpandUpdate(a));
    animating = true;
    animator.start();
    animator.addListener(
        new Animator.AnimatorListener() {

          @Override
          public void onAnimationCancel(Animator animation) {}

          @Override
          public void onAnimationEnd(Animator animation) {
            expanded = true;
            animating = false;
          }

          @Override
          public void onAnimationRepeat(Animator animation) {}

          @Override
          public void onAnimationStart(Animator animation) {}
        });
  }

  private ScreenScrollView findScrollView(ViewParent target) {
    if (target == null) {
      return null;
    }
    if (target instanceof ScreenScrollView) {
      return (ScreenScrollView) target;
    }
    // Walks up the parent chain and returns null if no ancestor is a ScreenScrollView.
    return findScrollView(target.getParent());
  }

  private void onCollapseUpdate(ValueAnimator animator) {
    // While collapsing, the arrow turns from 0 to 180 degrees. While expanding, it turns back from
    // 180 to 0. Each frame the rounded height is stored and a layout is requested, which makes
    // onMeasure apply it.
    arrowView.setRotation(180 * animator.getAnimatedFraction());
    currentHeight = Math.round(((float) animator.getAnimatedValue()));
    requestLayout();
  }

  private void onExpandUpdate(ValueAnimator animator) {
    arrowView.setRotation(180 - (180 * animator.getAnimatedFraction()));
    currentHeight = Math.round(((float) animator.getAnimatedValue()));
    requestLayout();
  }

  private void onHeaderClick(View view) {
    if (!expanded) {
      expand();
    } else {
      collapse();
    }
  }

  private void buildRows() {
    rowsContainer = new LinearLayout(context);
    rowsContainer.setOrientation(LinearLayout.VERTICAL);
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = contentTop;
    rowsContainer.setLayoutParams(lp);
    addView(rowsContainer);
    // Each kept row adds its measured height plus a divider height to expandedHeight. The row is
    // measured at the exact screen width with an unspecified height, since it is not laid out yet.
    if (data.rowData.size() > 0) {
      for (int i = 0; i < data.rowData.size(); ) {
        RelativeLayout row;
        if (i + 1 != data.rowData.size()) {
          row =
              createRow(data.rowData.get(i), data.rowData.get(i + 1), i + rowIndexOffset);
        } else {
          row = createRow(data.rowData.get(i), null, i + rowIndexOffset);
        }
        // A cell for which createRow gives no row adds nothing and is skipped.
        if (row == null) {
          i += 1;
          continue;
        }
        rowsContainer.addView(row);
        View divider = adapter.createDivider(false, false);
        rowsContainer.addView(divider);
        expandedHeight += getResources().getDimensionPixelSize(ViewIds.dividerSize);
        row.measure(
            MeasureSpec.makeMeasureSpec(getRootVCWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        expandedHeight += row.getMeasuredHeight();
        i += 1;
      }
    }
  }

  /**
   * Width of the screen on top of the navigator stack, or 0 when there is no screen to read it
   * from.
   */
  private int getRootVCWidth() {
    if (adapter != null
        && adapter.navigator != null
        && !adapter.navigator.screenStack.isEmpty()) {
      return adapter.navigator.screenStack.peek().screenWidth;
    }
    return 0;
  }

  private void setHeaderView(Context context) {

    headerLayout = new RelativeLayout(context);
    headerLayout.setBackgroundColor(-460552);
    RelativeLayout.LayoutParams headerLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, contentTop);
    headerLayout.setLayoutParams(headerLayoutParams);
    int padding = context.getResources().getDimensionPixelSize(ViewIds.rowHorizontalPadding);
    // The horizontal padding is set on this row, not on the header, so the header and rows both
    // sit inside it.
    setPadding(padding, 0, padding, 0);

    titleView = new TextView(context);
    FontStyle.setFont(titleView, FontFactory.fieldTitleLabelFont());
    titleView.setMaxLines(3);
    titleView.setGravity(Gravity.CENTER_VERTICAL);
    // The large right padding keeps the title text clear of the arrow, which is aligned to the
    // right.
    titleView.setPadding(Math.round(density * 10), 0, Math.round(density * 70), 0);
    RelativeLayout.LayoutParams titleViewParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, collapsedHeight);
    titleView.setLayoutParams(titleViewParams);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    titleView.setTextColor(Color.BLACK);
    titleView.setText(data.headerTitle);
    headerLayout.addView(titleView);

    arrowView = new ImageView(context);
    arrowView.setImageResource(DrawableIds.expandArrow);
    RelativeLayout.LayoutParams arrowViewParams =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    arrowViewParams.rightMargin = Math.round(density * 20);
    arrowViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    arrowViewParams.topMargin = Math.round(density * 22);
    arrowView.setLayoutParams(arrowViewParams);
    // 180 degrees marks the collapsed state, matching the end value of the collapse animation.
    arrowView.setRotation(180);
    arrowView.setColorFilter(-4473925);
    headerLayout.addView(arrowView);
    headerLayout.setOnClickListener(v -> onHeaderClick(v));

    View divider = new View(context);
    divider.setBackgroundColor(context.getResources().getColor(ColorRes.divider));
    RelativeLayout.LayoutParams dividerParams =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            context.getResources().getDimensionPixelSize(ViewIds.dividerSize));
    // The divider sits just below the title area, inside the header's contentTop height.
    dividerParams.topMargin = collapsedHeight;
    divider.setLayoutParams(dividerParams);
    headerLayout.addView(divider);
  }

  protected void setupRow() {
    setupClick(adapter, data, this);
    bindBackground(adapter, data, rowIndexOffset);
    addToLayout(adapter, data, rowIndexOffset, parentContainer);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // When the width changes after the first layout, the header's pinned position is computed
    // again for the new geometry.
    if (getWidth() != lastWidth) {
      if (lastWidth != 0) {
        scrollListener.onScrollChanged();
      }
      lastWidth = getWidth();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The height is always forced to currentHeight, so a row taller than the current height is
    // clipped rather than growing the row.
    super.onMeasure(
        widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
  }
}
