package com.gardafen.members.sdk.data;

import org.json.JSONObject;

/**
 * One specialty of a provider, from an entry of the provider's "provider_specialties".
 */
public final class ProviderSpecialty {
    private final int providerSpecialtyId;
    private final String specialtyName;

    public ProviderSpecialty(JSONObject json) {
        // A missing id becomes -1, the same "none" value that Doctor uses for primarySpecialityID.
        this.providerSpecialtyId = json.optInt("provider_specialty_id", -1);
        // A missing name becomes an empty string, never null.
        this.specialtyName = json.optString("specialty_name");
    }

    public int getProviderSpecialtyId() {
        return this.providerSpecialtyId;
    }

    public String getSpecialtyName() {
        return this.specialtyName;
    }
}
