/*
 * Shows pharmacy stores either as a list or on a Google map, with a sideways slide between the two
 * and a detail panel that rises from the bottom when a marker is tapped. bindScreen takes the
 * stores from the screen data, sets up the map asynchronously and wires the view selector to
 * showMap and showList; without a usable map only the list is drawn. mapShown and animating gate
 * the two toggles, while slideListener and offsetListViews move the views below the map in step
 * with it. The detail panel's select button copies the store's raw JSON into launchData and the
 * screen action before submitSelection runs.
 */
package app.screens2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.ViewGroupKt;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.DividerView;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.OptionSelectorView;
import com.gardafen.members.sdk.views.MapFieldView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.activity.ActivityExtra;
import app.activity.ActivityType;

import app.message.CellModel;

import app.res.ItemIds;

import app.ui.AppUtils;
import app.ui.JsonConverter;
import app.ui.LocationHelper;
import app.ui.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class PharmacyMapScreen extends DistanceFormatter {
	private MapFieldView mapView;
	private FrameLayout mapContainer;
	private DrawableLinearLayout detailContainer;
	private CtaFieldView detailPresenter;
	private FrameLayout.LayoutParams detailLayoutParams;
	private PharmacyItemScreen detailScreen;
	private com.google.android.gms.maps.GoogleMap googleMap;
	/**
	 * Zoom for the first camera position, used before zoomToPharmacies fits the stores.
	 */
	private int zoomLevel = 15;
	// has this screen fully transitioned to the map view
	private boolean mapShown;
	// is the screen currently animating between states
	private boolean animating;
	/**
	 * Replaced by the list from screen data in bindScreen; also read by the map callbacks, the
	 * list fallback and hasMoreRows.
	 */
	private ArrayList<PharmacyStore> pharmacies = new ArrayList();

	// a fast downward fling dismisses the detail panel
	private GestureDetector flingDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
		// Velocity is divided by SdkTracker.baseFontSize before the 500 threshold, so the speed
		// needed scales with it: with baseFontSize 3 a downward fling must pass 1500 px per
		// second. Upward flings are negative and never dismiss.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e, float velocityX, float velocityY) {
			float dy = velocityY / SdkTracker.baseFontSize;
			if (dy > 500f) {
				hideDetail(true);
				return true;
			}
			return false;
		}
		// Returning true on down lets the panel's touch listener claim the gesture, so later move
		// and up events reach the detector and a fling can be seen.
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	});

	// slides the map horizontally and moves the views below it along with it
	private ValueAnimator.AnimatorUpdateListener slideListener = new ValueAnimator.AnimatorUpdateListener() {
		// The map takes the animated value as its x offset, and each view after it sits one
		// container width further right. With a 1080 px container, -1080 puts the map off screen
		// left and the rows at 0; 0 puts the map at 0 and the rows at 1080, off screen right.
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			mapView.setTranslationX((float)animation.getAnimatedValue());
			float containerX = container.getWidth() + (float)animation.getAnimatedValue();
			int idx = container.indexOfChild(mapView) + 1;
			if (idx <= container.getChildCount()) {
				for(int i = idx; i < container.getChildCount(); i++) {
					View child = container.getChildAt(i);
					child.setTranslationX(containerX);
				}
			}
		}
	};

	/**
	 * Puts a visible detail panel back at rest in case a hide animation left it shifted down.
	 */
	@Override
	public void onDidAppear() {
		super.onDidAppear();
		resetDetailTranslation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map view needs the host's lifecycle calls passed on; this and the start, pause and
		// destroy overrides forward them only once bindScreen has set mapView.
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mapView != null) {
			mapView.onStart();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public boolean onBackPressed() {
		// The detail presenter is started before the base handles back; if the base did not
		// consume the press, the presenter is stopped and dropped.
		boolean ret = super.onBackPressed();
		if (detailPresenter != null) {
			detailPresenter.onStart();
			if (! ret) {
				detailPresenter.onStop();
				detailPresenter = null;
			}
		}
		return ret;
	}

	@Override
	public void onLayoutRefresh() {
		super.onLayoutRefresh();
		if (detailScreen != null) {
			detailScreen.onLayoutRefresh();
		}
		updateDetailLayout();
		measureDetail();
	}

	@Override
	public void onHidden() {
		super.onHidden();
		hideDetail(false);
	}

	@Override
	public void onResponse(ApiResponse response) {
		// A response or a failure ends any detail presenter; here the my-location layer is also
		// turned off and, outside stub builds, loading is shown before the base handles the
		// response.
		if (detailPresenter != null) {
			detailPresenter.onStop();
			detailPresenter = null;
		}
		if (! AppUtils.isStubBuild()) {
			activity.setLoading(true);
		}
		if (LocationHelper.hasLocationPermission(activity)) {
			if (googleMap != null) {
				googleMap.setMyLocationEnabled(false);
			}
		}
		super.onResponse(response);
	}

	@Override
	public void updateListVisibility() {
		// Actions stay hidden while the map is the current view; mapShown is already true after
		// bindScreen finds a usable map.
		if (mapShown) {
			actionsView.setVisibility(View.GONE);
		} else {
			actionsView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (LocationHelper.hasLocationPermission(activity)) {
			if (googleMap != null) {
				googleMap.setMyLocationEnabled(false);
			}
		}
		// Stopping also hides an open panel, without removing it from the map container.
		hideDetail(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onApiFailure(ApiCallback callback) {
		if (detailPresenter != null) {
			detailPresenter.onStop();
			detailPresenter = null;
		}
		super.onApiFailure(callback);
	}

	@Override
	public void onActivityEvent(ActivityType type, HashMap<ActivityExtra, Object> extras) {
		super.onActivityEvent(type, extras);
		// Coming back to the map view re-enables the my-location layer, which needs both location
		// permission and a ready map.
		if (mapShown) {
			if (LocationHelper.hasLocationPermission(activity)) {
				if (googleMap != null) {
					googleMap.setMyLocationEnabled(true);
				}
			}
		}
		resetDetailTranslation();
	}

	@Override
	public void bindScreen(Screen screen) {
		// The stores must be set before super.bindScreen so the map callback and list rendering
		// see them; fieldViews is read only after it.
		Object pharmaciesData = screen.data.get("pharmacies_list_data");
		if (pharmaciesData != null) {
			pharmacies = (ArrayList)pharmaciesData;
		}
		super.bindScreen(screen);
		View selectorView = fieldViews.get("viewSelector");
		View mapFieldView = fieldViews.get("pharmacyMap");
		// The map path needs a MapFieldView, maps enabled and Play services; otherwise the list is
		// drawn at once and the selector hidden. mapShown starts true here because the map is the
		// first view.
		if ((mapFieldView instanceof MapFieldView) && AppUtils.isMapEnabled() && AppUtils.isPlayServicesAvailable(activity)) {
			mapShown = true;
			mapView = (MapFieldView)mapFieldView;
			mapView.onCreate(null);
			mapView.onStart();
			PharmacyMapScreen self = this;
			// Runs once the map is ready, possibly after bindScreen returns, so googleMap stays
			// null until then and each later use of it is guarded.
			mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
				@Override
				public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
					googleMap = map;
					googleMap.setMapType(1);
					if (LocationHelper.hasLocationPermission(activity)) {
						googleMap.setMyLocationEnabled(true);
						googleMap.getUiSettings().setMyLocationButtonEnabled(true);
					}
					googleMap.setBuildingsEnabled(true);
					googleMap.getUiSettings().setCompassEnabled(true);
					googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(40.748368, -73.985809), zoomLevel));
					googleMap.clear();
					// A marker is added unless both lat and lng equal -1; its title carries
					// pharmacy_id, which the click handler uses to match stores that hold no
					// marker.
					for(int i = 0; i < pharmacies.size(); i++) {
						PharmacyStore pharmacy = pharmacies.get(i);
						if ((pharmacy.lat != -1.0) || (pharmacy.lng != -1.0)) {
							com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
							markerOptions.position(new LatLng(pharmacy.lat, pharmacy.lng));
							markerOptions.title(pharmacy.pharmacy_id);
							pharmacy.marker = googleMap.addMarker(markerOptions);
						}
					}
					zoomToPharmacies();
					googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(com.google.android.gms.maps.model.Marker clickedMarker) {
							SdkUtils.hideKeyboard(activity);
							// reset every marker and find the pharmacy behind the clicked one
							PharmacyStore selected = null;
							// Stores with a marker match by marker equality, others when
							// pharmacy_id equals the clicked marker's title; if several match, the
							// last one wins.
							for(Iterator iterator = pharmacies.iterator(); iterator.hasNext();) {
								PharmacyStore pharmacy = (PharmacyStore)iterator.next();
								com.google.android.gms.maps.model.Marker marker = pharmacy.marker;
								if (marker != null) {
									marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker());
									if (! pharmacy.marker.equals(clickedMarker)) {
										continue;
									}
								} else {
									if (! pharmacy.pharmacy_id.equals(clickedMarker.getTitle())) {
										continue;
									}
									clickedMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker());
								}
								selected = pharmacy;
							}
							focusMarker(clickedMarker);
							// tint the selected marker to match the bar color
							if (screenData.barColor.equals("green")) {
								clickedMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120.0f));
							} else if (screenData.barColor.equals("purple")) {
								clickedMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(260.0f));
							} else {
								clickedMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(180.0f));
							}
							// A panel needs both a matched store and a FrameLayout root;
							// removeDetail first drops any earlier panel so only one sits in
							// mapContainer.
							if ((selected != null) && (mapContainer != null)) {
								removeDetail();
								detailContainer = new DrawableLinearLayout(activity);
								detailContainer.setOrientation(LinearLayout.VERTICAL);
								detailContainer.setBackgroundColor(Color.WHITE);
								updateDetailLayout();
								detailContainer.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View view, MotionEvent event) {
										return flingDetector.onTouchEvent(event);
									}
								});
								// The panel is a nested PharmacyItemScreen bound to the
								// PharmacyMapDetail screen definition, with the selected store
								// under pharmacy_data.
								Screen detailData = SdkTracker.screenManager.getScreen("PharmacyMapDetail");
								detailData.data.put("pharmacy_data", selected);
								detailScreen = new PharmacyItemScreen();
								detailScreen.activity = activity;
								detailScreen.attach(navigator, detailContainer);
								detailScreen.container = detailContainer;
								detailScreen.bindScreen(detailData);
								// Measuring before adding the view gives getMeasuredHeight a value
								// for the grow animation: width fixed to the map container, height
								// left to the content.
								measureDetail();
								mapContainer.addView(detailContainer);
								// grow the detail panel up from the bottom
								ValueAnimator anim = ValueAnimator.ofFloat(0.0f, detailContainer.getMeasuredHeight());
								anim.setDuration(250);
								// Overshoot tension 0.75 lets the height run a little past the
								// measured value before settling.
								anim.setInterpolator(new OvershootInterpolator(0.75f));
								anim.start();
								anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
									@Override
									public void onAnimationUpdate(ValueAnimator animation) {
										detailLayoutParams.height = Math.round((float)animation.getAnimatedValue());
										detailContainer.setLayoutParams(detailLayoutParams);
									}
								});
								JSONObject rawData = selected.rawData;
								// Only a detail screen with a select button becomes
								// detailPresenter; its click wraps the store's raw JSON in a
								// CellModel tagged on a new TableRow, copies it into launchData
								// and the action's selectedData, then calls submitSelection.
								if (detailScreen.selectButton != null) {
									detailPresenter = detailScreen.selectButton;
									detailScreen.selectButton.getField().clickActionListener = new ClickActionListener() {
										@Override
										public void onClick(FormField field) {
											CellModel cell = new CellModel(rawData, self);
											lastClickedRow = new TableRow(activity);
											lastClickedRow.setTag(ItemIds.rowDataTag, cell);
											try {
												launchData.clear();
												launchData = JsonConverter.toMap(cell.rawData);
											} catch (Exception e) {
											}
											try {
												screenData.action.data = new JSONObject();
												screenData.action.data.put("selectedData", cell.rawData);
											} catch (Exception e) {
											}
											submitSelection();
										}
									};
								}
							}
							return true;
						}
					});
				}
			});
		} else {
			stores = pharmacies;
			refreshListLayout();
			renderRowsSimple();
			if (selectorView != null) {
				selectorView.setVisibility(View.GONE);
			}
		}
		if ((selectorView != null) && (selectorView instanceof OptionSelectorView)) {
			OptionSelectorView selector = (OptionSelectorView)selectorView;
			// A null selection is ignored; MAP shows the map and any other value the list.
			selector.setOnSelectionChangeListener(new OptionSelectorView.OnSelectionChangeListener() {
				@Override
				public void onSelectionChanged() {
					if (selector.getFieldValue() == null) {
						return;
					}
					if (selector.getFieldValue().equals("MAP")) {
						showMap();
					} else {
						showList();
					}
				}
			});
		}
		// mapContainer is set only when the root view is a FrameLayout; without it, marker taps
		// show no detail panel.
		View root = this.screenView;
		if ((root != null) && (root instanceof FrameLayout)) {
			mapContainer = (FrameLayout)root;
		}
		// Voice assistant or forced list mode hides the selector and switches to the list, which
		// only animates when a map was set up.
		if (SdkTracker.isVoiceAssistantEnabled() || SdkTracker.forceListMode) {
			if (selectorView != null) {
				selectorView.setVisibility(View.GONE);
			}
			showList();
			// Forced list mode without the voice assistant skips moving focus.
			if (SdkTracker.isVoiceAssistantEnabled() && ! SdkTracker.forceListMode) {
				// move accessibility focus to the first row once it is laid out
				View firstRow = (View)kotlin.sequences.SequencesKt.firstOrNull(ViewGroupKt.getChildren(container), (Function1<View, Boolean>)v -> isTableRow(v));
				if (firstRow != null) {
					firstRow.postDelayed(() -> focusView(firstRow), 600L);
				}
			}
		}
	}

	/**
	 * Full width, wrap-content height, pinned to the bottom of the map container; the grow
	 * animation later overwrites the height on these same params.
	 */
	private void updateDetailLayout() {
		if (detailContainer == null) {
			return;
		}
		int width = -1;
		int height = -2;
		int gravity = Gravity.BOTTOM;
		detailLayoutParams = new FrameLayout.LayoutParams(width, height);
		detailLayoutParams.gravity = gravity;
		detailContainer.setLayoutParams(detailLayoutParams);
	}

	// fits the camera around all pharmacies that have coordinates
	private void zoomToPharmacies() {
		if (googleMap == null) {
			return;
		}
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		double minLat = 90.0;
		double minLng = 180.0;
		double maxLat = -90.0;
		double maxLng = -180.0;
		// Stores with both coordinates set go into the bounds while the lowest and highest lat and
		// lng are tracked.
		for(int i = 0; i < pharmacies.size(); i++) {
			PharmacyStore pharmacy = pharmacies.get(i);
			if ((pharmacy.lat != -1.0) && (pharmacy.lng != -1.0)) {
				boundsBuilder.include(new LatLng(pharmacy.lat, pharmacy.lng));
				double lat = pharmacy.lat;
				if (lat < minLat) {
					minLat = lat;
				}
				double lng = pharmacy.lng;
				if (lng < minLng) {
					minLng = lng;
				}
				if (lat > maxLat) {
					maxLat = lat;
				}
				if (lng > maxLng) {
					maxLng = lng;
				}
			}
		}
		if (pharmacies.size() > 0) {
			// keep a minimum visible area around the center
			double centerLat = (maxLat + minLat) / 2.0;
			double centerLng = (maxLng + minLng) / 2.0;
			// Corners 0.00625 degrees either side of the center make the box at least 0.0125
			// degrees wide: one store at 51.5, -0.12 gives lat 51.49375 to 51.50625 and lng
			// -0.12625 to -0.11375. If no store had coordinates, the extremes keep their start
			// values and the center is 0, 0.
			boundsBuilder.include(new LatLng(centerLat - 0.00625, centerLng - 0.00625));
			boundsBuilder.include(new LatLng(centerLat + 0.00625, centerLng + 0.00625));
		}
		// build() throws IllegalStateException when nothing was included, as with an empty store
		// list, and the catch leaves the camera where it was. Padding is baseFontSize times 42.5,
		// rounded: 3 gives 128 px.
		try {
			googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), Math.round(SdkTracker.baseFontSize * 42.5f)));
		} catch (IllegalStateException e) {
		}
	}

	private void resetDetailTranslation() {
		if (detailContainer == null || detailContainer.getVisibility() == View.GONE) {
			return;
		}
		detailContainer.setTranslationY(0);
	}

	/**
	 * Measures against the map container's current width exactly with height unbounded, so the
	 * panel gets its natural height for the grow and hide animations.
	 */
	private void measureDetail() {
		if ((detailContainer == null) || (mapContainer == null)) {
			return;
		}
		int w = View.MeasureSpec.makeMeasureSpec(mapContainer.getWidth(), View.MeasureSpec.EXACTLY);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		detailContainer.measure(w, h);
	}

	/**
	 * Called only after a panel exists, which needs mapContainer set, so mapContainer is non-null
	 * here.
	 */
	private void removeDetail() {
		if (detailContainer != null) {
			int idx = mapContainer.indexOfChild(detailContainer);
			if (idx != -1) {
				mapContainer.removeViewAt(idx);
			}
		}
	}

	/**
	 * Slides the panel down by its measured height over 250 ms; with remove true it is then
	 * detached, otherwise it stays in the container shifted down until resetDetailTranslation
	 * moves it back.
	 */
	private void hideDetail(final boolean remove) {
		if ((detailContainer == null) || (detailContainer.getVisibility() == View.GONE)) {
			return;
		}
		// now animating down to close the window
		ValueAnimator anim = ValueAnimator.ofFloat(0.0f, detailContainer.getMeasuredHeight());
		anim.setDuration(250);
		anim.start();
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				detailContainer.setTranslationY((float)animation.getAnimatedValue());
			}
		});
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator p1) {
			}
			@Override
			public void onAnimationEnd(Animator p1) {
				if (remove) {
					PharmacyMapScreen.this.removeDetail();
				}
			}
			@Override
			public void onAnimationCancel(Animator p1) {
			}
			@Override
			public void onAnimationRepeat(Animator p1) {
			}
		});
	}

	// centers the camera on the marker, zooming in to at least level 14
	private void focusMarker(com.google.android.gms.maps.model.Marker marker) {
		float zoom = googleMap.getCameraPosition().zoom;
		// A camera zoomed past 14 keeps its zoom: 12 becomes 14, 16 stays 16.
		if (zoom <= 14.0f) {
			zoom = 14.0f;
		}
		googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
	}

	/**
	 * Each view after the map is lifted by the map's height plus vertical margins so it overlays
	 * the map's slot, and pushed one container width right; a 600 px map with 16 px margins gives
	 * -632 px, so the slide only has to move x.
	 */
	private void offsetListViews() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mapView.getLayoutParams();
		int offset = mapView.getHeight() + params.topMargin + params.bottomMargin;
		int idx = container.indexOfChild(mapView) + 1;
		if (idx <= container.getChildCount()) {
			for(int i = idx; i < container.getChildCount(); i++) {
				View child = container.getChildAt(i);
				child.setTranslationY(-offset);
				child.setTranslationX(container.getWidth());
			}
		}
	}

	private void showMap() {
		// Ignored while a slide runs, when the map already shows or when there is no map, so
		// selector changes during the 250 ms slide do nothing.
		if (animating || mapShown || (mapView == null)) {
			return;
		}

		// hide all of the list views but keep the map on screen
		if (LocationHelper.hasLocationPermission(activity)) {
			if (googleMap != null) {
				googleMap.setMyLocationEnabled(true);
			}
		}
		mapView.setVisibility(View.VISIBLE);
		offsetListViews();

		int width = -container.getWidth();
		// Slides from -width to 0: the map enters from the left as the offset rows leave to the
		// right; rows and dividers are hidden and the panel restored only when it ends.
		ValueAnimator animation = ValueAnimator.ofFloat((float)width, 0f);
		animation.setDuration(250);
		animation.addUpdateListener(slideListener);
		animation.start();
		animating = true;

		// transition done
		animation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator p1) {
			}

			@Override
			public void onAnimationEnd(Animator p1) {
				mapShown = true;
				animating = false;
				for(int i = 0; i < container.getChildCount(); i++) {
					View child = container.getChildAt(i);
					if ((child instanceof TableRow) || (child instanceof DividerView)) {
						child.setVisibility(View.GONE);
					}
				}
				actionsView.setVisibility(View.GONE);
				if (detailContainer != null) {
					detailContainer.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(Animator p1) {
			}

			@Override
			public void onAnimationRepeat(Animator p1) {
			}
		});
	}

	private void showList() {
		// Mirrors the showMap guard: nothing happens while sliding, when the list already shows or
		// without a map.
		if (animating || ! mapShown || (mapView == null)) {
			return;
		}

		if (LocationHelper.hasLocationPermission(activity)) {
			if (googleMap != null) {
				googleMap.setMyLocationEnabled(false);
			}
		}
		if (detailContainer != null) {
			detailContainer.setVisibility(View.GONE);
		}

		// Pins the map's layout height to its current pixel height before rows are added or shown.
		mapView.getLayoutParams().height = mapView.getHeight();
		// Rows are rendered the first time the list is shown; later switches only make the
		// existing rows and dividers visible again.
		if (rows.size() == 0) {
			stores = pharmacies;
			refreshListLayout();
			renderRowsSimple();
		} else {
			// make row views visible again
			for(int i = 0; i < container.getChildCount(); i++) {
				View v = container.getChildAt(i);
				if ((v instanceof TableRow) || (v instanceof DividerView)) {
					v.setVisibility(View.VISIBLE);
				}
			}
		}
		offsetListViews();

		int width = -container.getWidth();
		// Runs the slide in reverse, 0 to -width, so the map leaves left and the rows arrive from
		// the right; at the end the offsets are cleared, the map is gone and the actions reappear.
		ValueAnimator animation = ValueAnimator.ofFloat(0f, (float)width);
		animation.setDuration(250);
		animation.addUpdateListener(slideListener);
		animation.start();
		animating = true;

		animation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator p1) {
			}

			@Override
			public void onAnimationEnd(Animator p1) {
				mapShown = false;
				animating = false;
				int idx = container.indexOfChild(mapView) + 1;
				if (idx <= container.getChildCount()) {
					for(int i = idx; i < container.getChildCount(); i++) {
						View child = container.getChildAt(i);
						child.setTranslationY(0);
						child.setTranslationX(0);
					}
				}
				mapView.setVisibility(View.GONE);
				actionsView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator p1) {
			}

			@Override
			public void onAnimationRepeat(Animator p1) {
			}
		});
	}

	@Override
	public String getAddLabel() {
		return SdkTracker.appTheme.localize("Add a pharmacy manually");
	}

	@Override
	public String getHeaderText() {
		return SdkTracker.appTheme.localize("Don't see the one you want?");
	}

	@Override
	public boolean hasMoreRows() {
		// True while there are more stores than visibleCount, e.g. 12 stores with 10 visible.
		return pharmacies.size() > visibleCount;
	}

	/**
	 * Predicate for the first-row search in bindScreen.
	 */
	private static Boolean isTableRow(View v) {
		return (v instanceof TableRow);
	}

	private static void focusView(View v) {
		v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	}
}
