/*
 * Keeps up to twenty geofences registered with the Play services geofencing client around the
 * device's current position. Location fixes reach handleLocation from callers or from the
 * fused-location callback set up by requestLocationUpdates, and are handled one at a time on this
 * thread's own handler. Each accepted fix rebuilds the candidate list from the screen manager's
 * campaigns and sorts it. It then registers the first twenty and records the farthest distance as
 * trackedRadius, which later fixes use to decide whether the device moved far enough. Registration
 * waits for connectGoogleApi to report a connected client. getNotificationData reads back the
 * preferences that stub builds write.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.activeandroid.Model;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;

import android.os.HandlerThread;

import geofence.Campaign;
import geofence.Geofence;
import geofence.MonitoredGeofence;
import geofence.Notification2;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import app.ui.BackgroundTaskManager;
import app.util.DebugLog;
import app.ui.JsonConverter;
import app.ui.LocationHelper;
import app.ui.SdkUtils;

/**
 * Class used for simplification of Geofence registration
 */

public final class GeofenceHelper extends HandlerThread
{
	// Defaults
	private final float defaultRadius = 100f;

	// General
	private PendingIntent geofencePendingIntent;
	/**
	 * Stays null until the first ready client, so location updates are requested then and not
	 * again by later rebuilds.
	 */
	private LocationCallback locationCallback = null;

	/**
	 * Wall-clock milliseconds of the last accepted fix. -1 means none yet, which skips the
	 * ten-minute throttle.
	 */
	private long lastUpdateTime = -1;
	/**
	 * The Play services geofences from the latest rebuild. They are cleared and refilled on the
	 * handler thread and read when the request is built.
	 */
	private List<com.google.android.gms.location.Geofence> geofences = new ArrayList<com.google.android.gms.location.Geofence>();
	/**
	 * The last accepted fix, used for the same-coordinates check and the distance check.
	 */
	private Location lastLocation;
	/**
	 * Distance in miles to the farthest registered geofence, compared against miles moved. -1
	 * turns off the movement check.
	 */
	private float trackedRadius = -1f;
	private Handler handler;
	private GoogleApiClient googleApiClient;

	public GeofenceHelper()
	{
		super("geofence_handler", 1);
		// The thread must be started before obtainHandler, because getLooper returns null for a
		// thread that is not alive.
		this.start();
		this.obtainHandler();
	}

	private void requestLocationUpdates()
	{
		LocationRequest mLocationRequest = new LocationRequest();
		// Asks for fixes every 900000 ms (15 minutes), but accepts them as often as every 300000
		// ms (5 minutes).
		mLocationRequest.setInterval(1000 * 60 * 15);
		mLocationRequest.setFastestInterval(1000 * 60 * 5);
		mLocationRequest.setPriority(105);

		this.locationCallback =
			new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult mLastLocation) {
				if (mLastLocation != null)
				{
					// Only the first location of a non-empty result is forwarded. handleLocation
					// then re-posts it to this helper's thread.
					if (mLastLocation.getLocations().size() != 0)
					{
						Location lastLocation = mLastLocation.getLocations().get(0);
						GeofenceHelper.this.handleLocation(lastLocation);
					}
				}
			}
		};

		LocationServices.getFusedLocationProviderClient(SdkTracker.appContext).requestLocationUpdates(mLocationRequest,
			this.locationCallback, null);
	}

	/**
	 * Gets the Message and other details from a notification info from a triggered Geofence object
	 */
	public static HashMap<String, Object> getNotificationData(Context context, String notificationName,
															  String geofenceName)
	{
		// Returns null only when the geofence name is missing or the notification name is missing
		// or empty. A parse failure still returns a map, which may hold just the name.
		if (geofenceName == null ||
			notificationName == null ||
			notificationName.isEmpty())
		{
			return null;
		}
		HashMap<String, Object> data = new HashMap<>();
		SharedPreferences sp = SdkUtils.getSdkPreferences(context);
		String gcJson = sp.getString("gardafen_sdk_pref_geofence_campaigns", null);
		String gJson = sp.getString("gardafen_sdk_pref_geofence_notifications", null);

		try
		{
			JSONObject notificationsJson = new JSONObject(gJson);
			// getJSONObject throws for a missing key, so an unknown notification name ends in the
			// catch and the map gets no notification entry.
			JSONObject notification = notificationsJson.getJSONObject(notificationName);

			if (notification != null)
			{
				// Dynamic text is used only when titleDynamic, messageDynamic and the geofence
				// name are all non-empty. optString yields an empty string for missing keys.
				Pair<String, String> titleAndMessage = formatNotificationText(
					notification.optString("title"),
					notification.optString("message"),
					notification.optString("titleDynamic"),
					notification.optString("messageDynamic"),
					geofenceName);

				HashMap<String, Object> notificationData = new HashMap<>();
				data.put("notification", notificationData);
				notificationData.put("title", titleAndMessage.first);
				notificationData.put("message", titleAndMessage.second);
				notificationData.put("name", notification.optString("name"));
				notificationData.put("type", notification.optString("type"));
				notificationData.put("delay", notification.optInt("delay"));
				notificationData.put("weekLimit", notification.optInt("weekLimit"));
				notificationData.put("minimumRepeatDelay", notification.optInt("minimumRepeatDelay"));

				String campaignName = notification.optString("campaign_name");
				if (!campaignName.isEmpty())
				{
					HashMap<String, Object> campaignData = new HashMap<>();
					campaignData.put("name", campaignName);
					// The notification entry is already in data, so a failure while parsing
					// campaigns still returns the notification without a campaign.
					JSONObject campaigns = new JSONObject(gcJson);
					JSONObject campaign = campaigns.getJSONObject(campaignName);

					if (campaign != null && campaign.has("updated"))
					{
						campaignData.put("updatedDate", campaign.optLong("updated"));
					}
					data.put("campaign", campaignData);
				}
			}
		} catch (Exception e)
		{
			String message = e.getMessage();
			DebugLog.logInfo(GeofenceHelper.class, "error processing: " + message);
		}

		// An empty geofence name is left out of the map.
		if (!geofenceName.isEmpty())
		{
			data.put("name", geofenceName);
		}

		return data;
	}

	private PendingIntent getPendingIntent()
	{
		// Reuse the PendingIntent if we already have it.
		if (this.geofencePendingIntent != null)
		{
			return this.geofencePendingIntent;
		}
		// Request code 0 and the same service intent make every call refer to one pending intent,
		// so removeGeofences matches what addGeofences registered earlier.
		Intent intent = new Intent(SdkTracker.appContext, GeofenceTransitionsIntentService.class);
		return PendingIntent.getService(SdkTracker.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
			PendingIntent.FLAG_MUTABLE);
	}

	private GeofencingRequest buildGeofencingRequest()
	{
		// An empty list gives null, which addGeofences treats as remove only.
		if (this.geofences.size() == 0)
		{
			return null;
		}
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// The INITIAL_TRIGGER_ENTER flag (1) indicates that geofencing service should trigger a
		// GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
		// is already inside that geofence.
		builder.setInitialTrigger(1);

		// Add the geofences to be monitored by geofencing service.
		builder.addGeofences(this.geofences);

		// Return a GeofencingRequest.
		return builder.build();
	}

	/**
	 * Gets the handler bound to this thread's looper
	 */
	private Handler obtainHandler()
	{
		// Creates the handler from this thread's looper on first use and caches it. It returns
		// null while no looper exists.
		final Handler handler = this.handler;
		if (handler != null)
		{
			return handler;
		}
		final Looper looper = this.getLooper();
		if (looper != null)
		{
			this.handler = new Handler(looper);
			return this.handler;
		}
		return null;
	}

	/**
	 * Attempts to format interpolated notification text with fields pulled from a Geofence object
	 */
	public static Pair<String, String> formatNotificationText(String title, String message, String title_dynamic,
															  String message_dynamic, String geo_name)
	{
		// For example, titleDynamic "Near {geofence_name}" with the name "Park" gives "Near Park".
		// If any of the three strings is empty, the static title and message come back unchanged.
		if (!title_dynamic.isEmpty() && !message_dynamic.isEmpty() && !geo_name.isEmpty())
		{
			title_dynamic = title_dynamic.replace("{geofence_name}", geo_name);
			message_dynamic = message_dynamic.replace("{geofence_name}", geo_name);
			return new Pair<>(title_dynamic, message_dynamic);
		}
		return new Pair<>(title, message);
	}

	/**
	 * Registers the built geofencing request with the geofencing client
	 */
	private void addGeofences()
	{
		// The request and intent are captured before the asynchronous removal, so the completion
		// callback registers the set built at this moment.
		final GeofencingRequest request = this.buildGeofencingRequest();
		final PendingIntent pendingIntent = this.getPendingIntent();

		// Geofences registered by earlier passes are removed before the new set is added.
		LocationServices.getGeofencingClient(SdkTracker.appContext).removeGeofences(pendingIntent)
			.addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> task)
			{
				// Runs once removal finishes, whether it succeeded or failed. With no geofences,
				// the old ones stay removed and nothing is added.
				if (request == null)
				{
					return;
				}

				//noinspection all
				LocationServices.getGeofencingClient(SdkTracker.appContext).addGeofences(request, pendingIntent);
			}
		});
	}

	public static interface ClientReadyCallback
	{
		public void onReady(GoogleApiClient client);
	}

	public void connectGoogleApi(ClientReadyCallback callback)
	{
		// Without location permission, nothing happens and the callback never runs.
		if (!LocationHelper.hasLocationPermission(SdkTracker.appContext))
		{
			return;
		}
		if (this.googleApiClient == null)
		{
			if (SdkTracker.appContext != null)
			{
				// Only the callback from the call that builds the client is wired to onConnected,
				// so every later reconnection invokes that same first callback.
				this.googleApiClient = new GoogleApiClient.Builder(SdkTracker.appContext)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
				{
					@Override
					public void onConnected(Bundle bundle)
					{
						DebugLog.logInfo(this, "Google Api Client connected! ");
						callback.onReady(GeofenceHelper.this.googleApiClient);
					}

					@Override
					public void onConnectionSuspended(int i)
					{

					}
				})
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
				{
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult)
					{
						DebugLog.logError(this, "failed to connect Google Api Client: " + connectionResult);
					}
				})
					.addApi(LocationServices.API)
					.build();
				this.googleApiClient.connect();
			}
		}
		else if (this.googleApiClient.isConnected())
		{
			// The callback runs right away only when isConnected() is true; otherwise connect() is called and this
			// callback is dropped.
			callback.onReady(this.googleApiClient);
		}
		else
		{
			this.googleApiClient.connect();
		}
	}

	public void handleLocation(final Location location)
	{
		// The checks and the rebuild run inside the posted Runnable, so successive fixes are
		// handled strictly one after another on this helper's thread.
		Handler handler = this.obtainHandler();

		if (handler == null)
		{
			return;
		}

		if (location == null)
		{
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (SdkTracker.appContext == null)
				{
					return;
				}
				// No rebuild happens while backgroundEnabled is set, and the fix is not recorded.
				if (BackgroundTaskManager.backgroundEnabled)
				{
					return;
				}

				// A fix at exactly the same latitude and longitude as the last accepted one is
				// ignored.
				if (
					lastLocation != null &&
						location.getLatitude() == lastLocation.getLatitude() &&
						location.getLongitude() == lastLocation.getLongitude())
				{
					return;
				}

				DebugLog.logInfo(this, "GeofenceHandler: received location update " + location +
					", last known location: " + lastLocation);

				// Fixes less than ten minutes after the last accepted one are dropped. For
				// example, 420000 ms elapsed gives 7.0 minutes and returns.
				if (lastUpdateTime != -1)
				{
					float minutesElapsed = (System.currentTimeMillis() - lastUpdateTime) / 60000.0f;

					DebugLog.logInfo(this, "GeofenceHandler: " + minutesElapsed + " elapsed from last location update");

					if (minutesElapsed < 10.0f)
					{
						return;
					}
				}

				// The device must move at least trackedRadius miles. With the farthest fence 2.5
				// miles away, a 1.2-mile move is ignored and a 3-mile move triggers a rebuild.
				if (lastLocation != null && trackedRadius != -1)
				{
					float metersTraveled = lastLocation.distanceTo(location);
					float miles = metersToMiles(metersTraveled);

					DebugLog.logInfo(this, "GeofenceHandler: " + miles + " miles traveled from last location update, " +
						"trackedRadius: " + trackedRadius);

					if (miles < trackedRadius)
					{
						return;
					}
				}

				// The time and location are recorded before the try block, so a failed rebuild
				// still counts this fix for both throttles.
				lastUpdateTime = System.currentTimeMillis();
				lastLocation = location;

				try
				{
					List<Campaign> campaigns = SdkTracker.screenManager.getCampaigns();
					List<Geofence> geofences = new ArrayList<>();

					// Builds one entry per notification and geofence pair in each campaign. For
					// example, 2 notifications and 3 geofences give 6 entries with shared
					// coordinates but their own transition type and delay.
					for (Campaign c : campaigns)
					{
						for (Notification2 n : c.notifications)
						{
							for (Geofence g : c.geofences)
							{
								Geofence geofence = new Geofence();
								geofence.latitude = g.latitude;
								geofence.longitude = g.longitude;
								geofence.transitionType = toTransitionType(n.type);
								geofence.delay = n.delay;
								geofence.notificationName = n.name;
								geofence.id = g.id;
								// A zero geofence radius falls back to the campaign radius.
								geofence.radius = g.radius == 0.0 || g.radius == Double.NaN ? c.radius : g.radius;
								geofence.campaign = g.campaign;
								geofence.name = g.name;

								geofences.add(geofence);
							}
						}
					}

					GeofenceHelper.this.geofences.clear();
					// Reset so the loop below can recompute it as the largest distance among the
					// fences actually registered.
					GeofenceHelper.this.trackedRadius = -1f;

					for (Geofence gf : geofences)
					{
						// A location holding only coordinates, used to measure the straight-line
						// distance from the current fix.
						Location location1 = new Location("");
						location1.setLatitude(gf.latitude);
						location1.setLongitude(gf.longitude);
						float meters = location.distanceTo(location1);
						gf.distMiles = metersToMiles(meters);
					}

					// The order comes from Geofence's own comparison, and only the first twenty
					// after sorting are registered.
					Collections.sort(geofences);

					HashMap<String, Object> campaignsData = new HashMap<>();
					HashMap<String, Object> notificationsData = new HashMap<>();

					for (int i = 0; i < geofences.size(); ++i)
					{
						Geofence gf = geofences.get(i);

						// The 100 m default applies when the radius is still zero after the
						// campaign fallback.
						float radius = defaultRadius;
						if (gf.radius != 0)
						{
							radius = (float) gf.radius;
						}

						// The US locale fixes the decimal point in logs, and four fraction digits
						// turn 0.5 into 0.5000.
						NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
						nf.setMinimumFractionDigits(4);
						DebugLog.logInfo(this, "GeofenceHandler: adding geofence at distance: " + nf.format(gf.distMiles) +
							", coordinate: " + gf.latitude + ", " + gf.longitude +
							", id: " + gf.id +
							", type: " + gf.transitionType +
							", delay: " + gf.delay + " minutes, radius: " + radius + " meters.");

						// Request ids take the form notificationName:id, with ":__" and the
						// geofence name added on stub builds, and are cut to 100 characters.
						String requestId = gf.notificationName + ":" + gf.id;
						if (SdkUtils.isStubBuild())
						{
							requestId += ":__" + gf.name;
						}
						requestId = requestId.length() > 100 ? requestId.substring(0, 100) : requestId;

						Model monitoredGeofence = new MonitoredGeofence(requestId);

						// Stub builds keep campaign and notification details in preferences for
						// getNotificationData instead of saving the MonitoredGeofence model.
						if (SdkUtils.isStubBuild())
						{
							if (gf.campaign != null)
							{
								// Each campaign name and notification name is recorded once per
								// rebuild, and the first geofence that refers to it wins.
								if (!campaignsData.containsKey(gf.campaign.name))
								{
									HashMap<String, Object> data = new HashMap<>();
									data.put("updated", gf.campaign.updatedDate);
									campaignsData.put(gf.campaign.name, data);
								}

								Notification2 notification = SdkTracker.screenManager.getNotification(gf.notificationName);

								if (notification != null && !notificationsData.containsKey(gf.notificationName))
								{
									HashMap<String, Object> data = new HashMap<>();
									data.put("name", notification.name);
									data.put("type", notification.type);
									data.put("title", notification.title);
									data.put("message", notification.message);
									data.put("delay", notification.delay);
									data.put("weekLimit", notification.weekLimit);
									data.put("minimumRepeatDelay", notification.minimumRepeatDelay);
									data.put("titleDynamic", notification.titleDynamic);
									data.put("messageDynamic", notification.messageDynamic);
									data.put("campaign_name", notification.campaign.name);

									notificationsData.put(gf.notificationName, data);
								}
							}
						}
						else
						{
							monitoredGeofence.save();
						}

						// An expiration of -1 keeps the geofence until it is removed. The
						// loitering delay converts minutes to milliseconds, so 5 becomes 300000.
						com.google.android.gms.location.Geofence geofence = new com.google.android.gms.location.Geofence.Builder()
							.setRequestId(requestId)
							.setCircularRegion(gf.latitude, gf.longitude, radius)
							.setExpirationDuration(-1L)
							.setTransitionTypes(gf.transitionType)
							.setLoiteringDelay(gf.delay * 60 * 1000)
							.build();

						GeofenceHelper.this.geofences.add(geofence);

						// trackedRadius ends as the largest distance among the registered fences,
						// and the device must move that far before the next rebuild.
						if (gf.distMiles > GeofenceHelper.this.trackedRadius)
						{
							GeofenceHelper.this.trackedRadius = gf.distMiles;
						}

						// The size check runs after the add, so at most twenty geofences are
						// registered.
						if (GeofenceHelper.this.geofences.size() > 19)
						{
							break;
						}
					}

					if (SdkUtils.isStubBuild())
					{
						SharedPreferences sp = SdkUtils.getSdkPreferences(SdkTracker.appContext);

						// Maps are written only when non-empty, so a rebuild with no data leaves
						// the earlier preference entries in place.
						if (campaignsData.size() > 0)
						{
							sp.edit().putString("gardafen_sdk_pref_geofence_campaigns", JsonConverter.wrapJson(
								campaignsData).toString()).commit();
						}

						if (notificationsData.size() > 0)
						{
							sp.edit().putString("gardafen_sdk_pref_geofence_notifications", JsonConverter.wrapJson(
								notificationsData).toString()).commit();
						}
					}

					// Registration waits for a connected client. The first ready client also
					// starts the periodic location updates that feed back into handleLocation.
					connectGoogleApi(new ClientReadyCallback()
					{
						@Override
						public void onReady(GoogleApiClient client)
						{
							if (GeofenceHelper.this.locationCallback == null)
							{
								GeofenceHelper.this.requestLocationUpdates();
							}
							addGeofences();
						}
					});
				} catch (Exception e)
				{
					DebugLog.logError(this, "GeofenceHandler :error adding geofences: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Converts the transitionType String values to the geofence transition constants
	 * (1 = enter, 2 = exit, 4 = dwell)
	 *
	 * @param transitionType
	 */
	private int toTransitionType(String transitionType)
	{
		// Any value other than enter, exit or dwell falls back to 1, the same as enter.
		switch (transitionType)
		{
			case "enter":
				return 1;
			case "exit":
				return 2;
			case "dwell":
				return 4;
		}

		return 1;
	}

	private float metersToMiles(float meters)
	{
		// Divides by 1609.344 metres per mile, so 3218.688 m gives 2.0 miles.
		float miles = meters * (1f / 1609.344f);
		return miles;
	}
}
