/*
 * ActiveAndroid row in the sso_auth table that keeps an SSO authentication answer as one JSON
 * string.
 */
package com.gardafen.members.sdk.data;

import org.json.JSONObject;

import json.JsonUtils;

import com.activeandroid.Model;

@com.activeandroid.annotation.Table(name = "sso_auth")
public final class SsoAuthentication extends Model {

    @com.activeandroid.annotation.Column(name = "authentication")
    public String authentication;

    public SsoAuthentication() {
        // required empty constructor for ORM
    }

    /**
     * Fills the column via JsonUtils.toJsonString; the row is not saved here.
     */
    public SsoAuthentication(JSONObject data) {
        if (data instanceof JSONObject) {
            authentication = JsonUtils.toJsonString(data);
        } else {
            authentication = data.toString();
        }
    }
}
