/*
 * Declares a GeofenceApi implementation that adds no members of its own.
 */
package location.client;

import locationapi.GeofenceApi;

public final class GeofencingHolder implements GeofenceApi {
}
