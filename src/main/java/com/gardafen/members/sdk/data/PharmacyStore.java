/*
 * Plain holder for one pharmacy's name, address, phone and fax text, vendor codes, location and
 * flags, with no behaviour of its own.
 */
package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

import com.google.android.gms.maps.model.Marker;

/**
 * Headless model object for a pharmacy.
 */
public final class PharmacyStore {
    public String storeName = "";
    public String addressLine1 = "";
    public String addressLine2 = "";
    public String addressStringRaw = "";
    public String addressForAccessibilityString = "";
    public SpannableStringBuilder addressString = new SpannableStringBuilder();
    public String city = "";
    public String state = "";
    public String stateName = "";
    public String zip = "";
    public String primaryPhone = "";
    public String formattedPhoneNumber = "";
    public String formattedFaxNumber = "";
    public String erxVendorId = "";
    public String erxVendorCode = "";
    public String pharmacy_id = "";
    public String distance = "";
    public String is24hrLabel = "";
    /**
     * Coordinates start at -1 and every String field starts empty, so an unfilled store has no
     * null text.
     */
    public double lat = -1;
    public double lng = -1;
    public boolean is24hr;
    public boolean isMailOrder;
    public String isBranded = "";
    /**
     * rawData and marker stay null until assigned.
     */
    public JSONObject rawData;
    public Marker marker;
}
