package com.gardafen.members.sdk.data;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;

/**
 * A past consultation of the member, as the consultations list and the consult summary show it.
 */
public final class Consultation {
    /**
     * The entry the consultation was read from.
     */
    public JSONObject rawData;
    /**
     * The text values start empty, not null, so a row can be shown before they are filled.
     */
    public String specialtyName = "";
    public String patientName = "";
    public String doctorsName = "";
    public String doctorsSpecialty = "";
    /**
     * Kept only in display form; no date value sits beside it.
     */
    public String formattedDate = "";
    /**
     * The diagnosis, and a note when an excuse note is available.
     */
    public SpannableStringBuilder diagnosis = new SpannableStringBuilder();
    /**
     * Whether an authorized excuse note is available.
     */
    public boolean hasExcuse;
    /**
     * The prescriptions, one "- name" line each; empty when none.
     */
    public String rxPrescribed = "";
}
