/*
 * Persists an auth JSON object as a single serialized string column in the auth_data table; the
 * JSONObject constructor fills it through JsonUtils.toJsonString.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONObject;

import json.JsonUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "auth_data")
public class AuthData extends com.activeandroid.Model {
    @Column(name = "authdata")
    public String authData;

    public AuthData() { }

    public AuthData(JSONObject authData) {
        this.authData = !(authData instanceof JSONObject) ? authData.toString() : JsonUtils.toJsonString(authData);
    }
}
