/*
 * Declares a LocationCallbackApi implementation that adds no members of its own.
 */
package location.client;

import locationapi.LocationCallbackApi;

public final class LocationCallbackHolder implements LocationCallbackApi {
}
