package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * One of the member's doctors (a provider related to the member), as a row of the doctors list and
 * the doctor's detail and edit screens show it.
 */
public final class Doctor {
    /**
     * The list entry the doctor was read from.
     */
    public JSONObject rawData;
    /**
     * 0 until set; unlike primarySpecialityID, there is no -1 for a missing id.
     */
    public int providerId;
    public int memberProviderRelationId;
    /**
     * Names start empty, not null, so a row can be drawn before they are filled.
     */
    public String firstName = "";
    public String lastName = "";
    public String fullName = "";
    /**
     * The specialties in the order of the entry; the first one is the primary one.
     */
    public LinkedList<ProviderSpecialty> specialities = new LinkedList<>();
    /**
     * Id of the primary specialty; -1 when the doctor has none.
     */
    public int primarySpecialityID = -1;
    /**
     * The specialty names, each followed by a space.
     */
    public String speciality = "";
    /**
     * Phone and fax each keep the formatted number, the extension and the id as separate strings,
     * all empty when unknown.
     */
    public String formattedPhoneNumber = "";
    public String extensionPhoneNumber = "";
    public String phoneNumberID = "";
    public String formattedFaxNumber = "";
    public String extensionFaxNumber = "";
    public String faxNumberID = "";
    /**
     * Whether this is the member's primary care doctor.
     */
    public boolean isPrimary;
    /**
     * The second line of the doctor's row: specialties, phone and the primary label.
     */
    public SpannableStringBuilder subLabel = new SpannableStringBuilder();
}
