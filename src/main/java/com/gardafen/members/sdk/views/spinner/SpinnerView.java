/*
 * Reads cubic curve data from an asset into a shared static list and draws six child views, each
 * path blended between a pair of curves by progress. refresh updates the color, builds each
 * segment's matrix through positionSegment, interpolates the paths and invalidates the children.
 * Subclasses override translateToCenter, getLocalScale and updateColor to change centering, scale
 * and color. onLayout calls refresh, so pathsData needs twelve curves before layout.
 */
package com.gardafen.members.sdk.views.spinner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import mathutil.MathKt;

import app.ui.PulseColors;

public class SpinnerView extends FrameLayout {
  /**
   * Each entry is one curve, a list with a single segment of six-float cubic points; refresh uses
   * indexes 0 to 11 in pairs.
   */
  public static List<List> pathsData = new ArrayList<>();
  PathView firstSegment;
  PathView secondSegment;
  PathView thirdSegment;
  PathView fourthSegment;
  PathView fifthSegment;
  PathView sixthSegment;
  float density;
  Handler handler;
  Matrix matrix;
  float progress = 0;
  private float radius = 0;
  int startColor;
  int endColor;
  int currentColor;
  float rotationA = 0;
  float rotationB = 0;
  float scale = 1;
  private Runnable invalidateTask = new Runnable() {
    @Override
    public void run() {
      refresh();
    }
  };

  public SpinnerView(Context context) {
    super(context);
    init();
  }

  public static void setPathsData(Context context) {
    // Clearing first means a repeated call does not append duplicates.
    pathsData.clear();
    DataInputStream stream = null;
    // Any read failure stops loading without an error, keeping only the curves completed before
    // it.
    try {
      stream = new DataInputStream(new BufferedInputStream(context.getAssets().open("gardafen_sdk/tdspinner.data")));
      // The asset holds a short curve count, then one short point count per curve, then six floats
      // per point.
      int curves = stream.readShort();
      int[] points = new int[curves];
      for (int i = 0; i < curves; ++i) {
        points[i] = stream.readShort();
      }
      for (int i = 0; i < curves; ++i) {
        List<ArrayList<float[]>> segments = new ArrayList<>();
        List<float[]> point = new ArrayList<>();
        for (int j = 0; j < points[i]; ++j) {
          point.add(new float[] {stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat(), stream.readFloat()});
        }
        segments.add((ArrayList<float[]>) point);
        pathsData.add(segments);
      }
    } catch (Exception e) {
    }
  }

  public void init() {
    // Loads only while fewer than the twelve curves refresh needs are present, and later views
    // reuse the static list.
    if (pathsData.size() < 12) {
      setPathsData(getContext());
    }

    Resources resources = getResources();
    DisplayMetrics displaymetrics = resources.getDisplayMetrics();
    density = Float.valueOf(displaymetrics.density);

    handler = new Handler(Looper.getMainLooper());
    startColor = 0xff00B5E2;
    endColor = 0xff5C068C;
    progress = 0f;

    addView(firstSegment = new PathView(getContext()));
    addView(secondSegment = new PathView(getContext()));
    addView(thirdSegment = new PathView(getContext()));
    addView(fourthSegment = new PathView(getContext()));
    addView(fifthSegment = new PathView(getContext()));
    addView(sixthSegment = new PathView(getContext()));
    matrix = new Matrix();

    firstSegment.paint.setColor(endColor);
    secondSegment.paint.setColor(startColor);
    thirdSegment.paint.setColor(endColor);
    fourthSegment.paint.setColor(startColor);
    fifthSegment.paint.setColor(endColor);
    sixthSegment.paint.setColor(startColor);
  }

  /**
   * Updates the current color from the progress.
   */
  public void updateColor() {
    if (progress < 0.38f) {
      currentColor = PulseColors.blendColors(startColor, endColor, 1f * (progress) / 0.38f);
    } else {
      currentColor = endColor;
    }
  }

  /**
   * Builds the path by interpolating between two path data sets and transforms it with the matrix.
   */
  public void interpolatePath(Path path, float progress, List<ArrayList> pathA, List<ArrayList> pathB, Matrix matrix) {
    path.reset();

    // Loop all the segments
    for (int i = 0; i < pathA.size(); ++i) {
      ArrayList<float[]> segA = pathA.get(i);
      ArrayList<float[]> segB = pathB.get(i);

      // The pen starts at the last point's end coordinates. pathB is read with pathA's sizes, so
      // both need the same segment and point counts.
      float xA0 = segA.get(segA.size()-1)[4];
      float xB0 = segB.get(segA.size()-1)[4];
      float yA0 = segA.get(segA.size()-1)[5];
      float yB0 = segB.get(segA.size()-1)[5];
      path.moveTo(MathKt.lerp(xA0, xB0, progress), MathKt.lerp(yA0, yB0, progress));

      // Loop all the points
      for (int j = 0; j < segA.size(); ++j) {
        float[] pointsA = segA.get(j);
        float[] pointsB = segB.get(j);

        // Points before the last are offsets from a running position that grows by each end point;
        // zeroing the offsets makes the last point absolute.
        boolean relative = (j == segA.size() - 1);

        if (relative) {
          xA0 = xB0 = yA0 = yB0 = 0;
        }

        path.cubicTo(MathKt.lerp(xA0 + pointsA[0], xB0 + pointsB[0], progress), MathKt.lerp(yA0 + pointsA[1], yB0 + pointsB[1], progress),
                MathKt.lerp(xA0 + pointsA[2], xB0 + pointsB[2], progress), MathKt.lerp(yA0 + pointsA[3], yB0 + pointsB[3], progress),
                MathKt.lerp(xA0 + pointsA[4], xB0 + pointsB[4], progress), MathKt.lerp(yA0 + pointsA[5], yB0 + pointsB[5], progress));

        if (!relative) {
          xA0 += pointsA[4];
          xB0 += pointsB[4];
          yA0 += pointsA[5];
          yB0 += pointsB[5];
        }
      }
    }
    // Transforming after closing maps the whole path from data coordinates into view pixels with
    // the matrix set by positionSegment.
    path.close();
    path.transform(matrix);
  }

  public void refresh() {
    updateColor();

    // Inner segments take the current color
    secondSegment.paint.setColor(currentColor);
    sixthSegment.paint.setColor(currentColor);
    // The three outer segments sit at fixed angles on a circle of the given radius and spin by
    // rotationB; angle -1 then puts the inner three, which share one matrix, at the center
    // spinning by rotationA.
    positionSegment(90f, rotationB);
    interpolatePath(firstSegment.path, progress, pathsData.get(0), pathsData.get(1), matrix);
    positionSegment(-29.53f, rotationB);
    interpolatePath(thirdSegment.path, progress, pathsData.get(4), pathsData.get(5), matrix);
    positionSegment(-150.47f, rotationB);
    interpolatePath(fifthSegment.path, progress, pathsData.get(8), pathsData.get(9), matrix);


    positionSegment(-1, rotationA);
    interpolatePath(secondSegment.path, progress, pathsData.get(2), pathsData.get(3), matrix);
    interpolatePath(fourthSegment.path, progress, pathsData.get(6), pathsData.get(7), matrix);
    interpolatePath(sixthSegment.path, progress, pathsData.get(10), pathsData.get(11), matrix);
    firstSegment.invalidate();
    secondSegment.invalidate();
    thirdSegment.invalidate();
    fourthSegment.invalidate();
    fifthSegment.invalidate();
    sixthSegment.invalidate();
  }

  public void positionSegment(float angle, float rotation) {
    // Moves the data's reference point to the origin, so scaling and rotation happen about it
    // before translateToCenter places it.
    matrix.setTranslate(-315.443f, -383.68f);
    matrix.postScale(getLocalScale(), getLocalScale());

    float x = 0;
    float y = 0;
    if (angle != -1) {
      // Angle 90 with rotation 0 gives (0, -radius), above the center because screen y grows
      // downward.
      x = (float) (radius * Math.cos(toRadians(angle - rotation)));
      y = -(float) (radius * Math.sin(toRadians(angle - rotation)));
    }

    matrix.postRotate(rotation);
    translateToCenter(x, y);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    refresh();
  }

  public double toRadians(float angdeg) {
    // The constant is pi/180, so 90 degrees becomes about 1.5708.
    return angdeg * 0.017453292f;
  }

  public void translateToCenter(float x, float y) {
    matrix.postTranslate(getWidth() / 2f + x, getHeight() / 2f + y);
  }

  public float getLocalScale() {
    // At density 2 and scale 1 the data is drawn at 2.4 times its size.
    return 1.2f * density * scale;
  }

  // Layer type changes are ignored
  @Override
  public void setLayerType(int layerType, Paint paint) {
  }

  /**
   * View class for each segment.
   */
  class PathView extends View {
    Path path;
    Paint paint;

    public PathView(Context context) {
      super(context);
      path = new Path();
      paint = new Paint();
      paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.drawPath(path, paint);
    }
  }
}
