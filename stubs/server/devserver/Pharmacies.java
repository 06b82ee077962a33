// Part of the stand-in for the app's API server: the member's saved pharmacies and the pharmacy search.
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The pharmacy paths, which need more than data/paths can say:
 * <ul>
 * <li>"pharmacies/search": the pharmacies of data/lists/pharmacies.json within the posted radius
 * (miles, "radius" or "&lt;searchBy&gt;.radius", 10 when none) of a place: the posted zip code
 * ("zipcode") or city ("city") where a listed pharmacy stands, or the posted location
 * (geoLat/geoLon), nearest first with their "distance", as response_data.pharmacies;</li>
 * <li>"pharmacies/map" and "pharmacies/nearby": the same search, with the screen to show it on
 * ("PharmacySearchMap", or "PharmacyNearbyMap" that lists them in its own data as {{found}});</li>
 * <li>"pharmacies/add": keeps a pharmacy in the member's "saved_pharmacies", from a search row
 * (selectedData in the search's shape) or typed by hand (manual_pharmacy.* fields), and answers
 * the list as top-level "pharmacies";</li>
 * <li>"pharmacies/add_by_phone": keeps one typed with its phone (phone_faxes.0.area_code and
 * .phone_number) and answers the list and the action that closes the screen;</li>
 * <li>"pharmacies/remove": drops the saved pharmacy of the posted selectedData.pharmacy_id.</li>
 * </ul>
 * The answers of add and remove also carry the member's PharmacyList screen as it is now (not to
 * show), which the app keeps in place of the one it has.
 * A saved pharmacy has the list's shape: pharmacy_id, pharmacy_nm, address {address_line1, city,
 * state_province, postal}, work_phone {area_code, phone_number} …
 */
final class Pharmacies {

    static final String SAVED = "saved_pharmacies";
    /** The screen that lists the member's saved pharmacies. */
    static final String LIST = "PharmacyList";
    private static final double EARTH_MILES = 3958.8;

    /** The screens that show a search's pharmacies on a map, by their paths. */
    private static final Map<String, String> MAPS = Map.of("pharmacies/map", "PharmacySearchMap", "pharmacies/nearby", "PharmacyNearbyMap");

    private final JsonArray listed;
    private final Screens screens;

    Pharmacies(JsonObject lists, Screens screens) {
        listed = lists.has("pharmacies") ? lists.getAsJsonArray("pharmacies") : new JsonArray();
        this.screens = screens;
    }

    boolean handles(String path) {
        return path.equals("pharmacies/search") || path.equals("pharmacies/add") || path.equals("pharmacies/remove")
                || path.equals("pharmacies/add_by_phone") || MAPS.containsKey(path);
    }

    ApiServer.Reply run(String path, Members.Member member, JsonObject params) {
        JsonObject body = new JsonObject();
        if (path.equals("pharmacies/search")) {
            JsonObject data = new JsonObject();
            data.add("pharmacies", search(params));
            body.add("response_data", data);
            return new ApiServer.Reply(200, body);
        }
        if (MAPS.containsKey(path)) {
            JsonArray found = search(params);
            JsonObject data = new JsonObject();
            data.add("pharmacies", found);
            body.add("response_data", data);
            JsonObject values = member.templateValues();
            values.add("found", found.deepCopy());
            JsonArray shown = new JsonArray();
            shown.add(Screens.fill(screens.byName(MAPS.get(path)), values));
            body.addProperty("show_screens", true);
            body.add("screens", shown);
            return new ApiServer.Reply(200, body);
        }
        synchronized (member.records) {
            if (!member.records.has(SAVED)) {
                member.records.add(SAVED, new JsonArray());
            }
            JsonArray saved = member.records.getAsJsonArray(SAVED);
            JsonObject picked = params.has("selectedData") && params.get("selectedData").isJsonObject()
                    ? params.getAsJsonObject("selectedData") : new JsonObject();
            if (path.equals("pharmacies/add") || path.equals("pharmacies/add_by_phone")) {
                JsonObject pharmacy = picked.has("StoreName") ? fromSearch(picked) : fromManual(params);
                pharmacy.addProperty("pharmacy_id", String.valueOf(nextId(saved)));
                saved.add(pharmacy);
            } else {
                String id = text(picked, "pharmacy_id");
                for (JsonElement e : saved) {
                    if (text(e.getAsJsonObject(), "pharmacy_id").equals(id)) {
                        saved.remove(e);
                        break;
                    }
                }
            }
            body.add("pharmacies", saved.deepCopy());
            // The member's list as the app keeps it (not shown), so that its next visit shows it.
            JsonArray kept = new JsonArray();
            kept.add(Screens.fill(screens.byName(LIST), member.templateValues()));
            body.add("screens", kept);
        }
        if (path.equals("pharmacies/add_by_phone")) {
            JsonObject close = new JsonObject();
            close.addProperty("type", "close_modal_screen");
            JsonArray actions = new JsonArray();
            actions.add(close);
            body.add("actions", actions);
        }
        return new ApiServer.Reply(200, body);
    }

    /** The listed pharmacies near the posted place, nearest first, each with its distance in miles. */
    private JsonArray search(JsonObject params) {
        String by = text(params, "searchBy");
        double radius = number(params, by.isEmpty() ? "radius" : by + ".radius", number(params, "radius", 10));
        double[] center = null;
        for (JsonElement e : listed) {
            JsonObject p = e.getAsJsonObject();
            boolean zip = !by.equals("city") && !text(params, "zipcode").isEmpty()
                    && text(p, "Address|ZipCode").equals(text(params, "zipcode").trim());
            boolean city = !by.equals("zipcode") && !text(params, "city").isEmpty()
                    && text(p, "Address|City").equalsIgnoreCase(text(params, "city").trim());
            if (center == null && !by.equals("currentLocation") && (zip || city)) {
                center = new double[] {number(p, "Address|Latitude", 0), number(p, "Address|Longitude", 0)};
            }
        }
        if (center == null && params.has("geoLat") && params.has("geoLon")) {
            center = new double[] {number(params, "geoLat", 0), number(params, "geoLon", 0)};
        }
        List<JsonObject> found = new ArrayList<>();
        if (center != null) {
            for (JsonElement e : listed) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                double miles = miles(center[0], center[1], number(p, "Address|Latitude", 0), number(p, "Address|Longitude", 0));
                if (miles <= radius) {
                    p.addProperty("distance", String.format(Locale.US, "%.4f", miles));
                    found.add(p);
                }
            }
        }
        found.sort((a, b) -> Double.compare(number(a, "distance", 0), number(b, "distance", 0)));
        JsonArray answer = new JsonArray();
        found.forEach(answer::add);
        return answer;
    }

    /**
     * A search row ("StoreName", "Address|City" …) in the saved list's shape: the row's first
     * address line ends with its line break, which the saved address_line1 goes without.
     */
    private static JsonObject fromSearch(JsonObject row) {
        JsonObject pharmacy = new JsonObject();
        pharmacy.addProperty("pharmacy_nm", text(row, "StoreName"));
        pharmacy.addProperty("erx_vendor_id", text(row, "erx_vendor_id"));
        pharmacy.addProperty("erx_vendor_code", text(row, "erx_vendor_code"));
        pharmacy.addProperty("twenty_four_hour_flg", text(row, "twenty_four_hour_flg"));
        pharmacy.addProperty("mail_order_flg", text(row, "mail_order_flg"));
        pharmacy.add("address", address(text(row, "Address|AddressLine1").trim(), text(row, "Address|City"),
                text(row, "Address|State"), text(row, "Address|ZipCode")));
        pharmacy.add("work_phone", phone(text(row, "PrimaryPhone")));
        return pharmacy;
    }

    /** A pharmacy typed by hand (the manual_pharmacy.* fields) in the saved list's shape. */
    private static JsonObject fromManual(JsonObject params) {
        JsonObject pharmacy = new JsonObject();
        pharmacy.addProperty("pharmacy_nm", text(params, "manual_pharmacy.pharmacy_nm"));
        pharmacy.add("address", address(text(params, "manual_pharmacy.address.address_line1"),
                text(params, "manual_pharmacy.address.city"), text(params, "manual_pharmacy.address.state_province"),
                text(params, "manual_pharmacy.address.postal")));
        pharmacy.add("work_phone", phone(params.has("phone_faxes.0.phone_number")
                ? text(params, "phone_faxes.0.area_code") + text(params, "phone_faxes.0.phone_number")
                : text(params, "manual_pharmacy.phone.phone_number")));
        return pharmacy;
    }

    private static JsonObject address(String line1, String city, String state, String postal) {
        JsonObject address = new JsonObject();
        address.addProperty("address_line1", line1);
        address.addProperty("city", city);
        address.addProperty("state_province", state);
        address.addProperty("postal", postal);
        return address;
    }

    /** "5125550190" or "(512) 555-0190" as {area_code "512", phone_number "5550190"}. */
    private static JsonObject phone(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        JsonObject phone = new JsonObject();
        phone.addProperty("area_code", digits.length() > 3 ? digits.substring(0, 3) : "");
        phone.addProperty("phone_number", digits.length() > 3 ? digits.substring(3) : digits);
        return phone;
    }

    private static int nextId(JsonArray saved) {
        int next = 1;
        for (JsonElement e : saved) {
            next = Math.max(next, (int) number(e.getAsJsonObject(), "pharmacy_id", 0) + 1);
        }
        return next;
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_MILES * Math.asin(Math.sqrt(a));
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static double number(JsonObject object, String key, double otherwise) {
        try {
            return Double.parseDouble(text(object, key).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
