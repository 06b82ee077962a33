/*
 * ActiveAndroid row for the signed-in member plus the static steps for signing in and out.
 * createUserWithData builds or reuses the row for a login answer and makes it
 * SdkTracker.currentUser, and logOutBackgroundTasks tears that state down. The name getters read
 * from the DataManager in SdkTracker.settings while it holds the values and from the columns
 * otherwise, and setBiometricsEnabled chooses which side holds them.
 */
package com.gardafen.members.sdk.data;

import java.util.List;

import org.json.JSONObject;

import json.JsonUtils;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import app.thread.ThreadFactory;
import app.ui.SdkUtils;

@com.activeandroid.annotation.Table(name = "users")
public final class User extends Model {

    /**
     * Type User
     *
     * @param json Json that will populate the user object
     * @return The populated user object
     */
    public static User createUserWithData(JSONObject json) {

        if (json == null) {
            return null;
        }

        // user info
        int userID = json.optInt("person_id", -1);

        // A missing person_id becomes -1, which is then used both to keep matching rows and as a
        // new row's userID.
        User user = null;

        // Outside stub builds every stored user whose userID differs is deleted, then the matching
        // row, if any, is loaded and reused.
        if (!SdkUtils.isStubBuild()) {
            // remove old users from the db
            List<User> allUsers = new Select().from(User.class).execute();
            if (allUsers != null) {
                for (User pastUser : allUsers) {
                    if (pastUser.userID != userID) {
                        pastUser.delete();
                    }
                }
            }

            // look up user in the db
            user = new Select().from(User.class).where("userID = ?", userID).executeSingle();
        }

        // Nothing here calls save, so a new user exists only in memory until a later save.
        if (user == null) {
            user = new User();
            user.userID = userID;
        }
        // A stored row keeps its biometrics setting; the member's data always comes from the answer.
        user.firstName = json.optString("first_nm");
        user.lastName = json.optString("last_nm");
        user.username = json.optString("user_nm");

        // domain_id wins over member_id; an answer with only member_id "M1" gives "M1", and with
        // neither the value is null rather than an empty string.
        user.memberID = json.optString("domain_id", null);
        if (user.memberID == null) {
            user.memberID = json.optString("member_id", null);
        }
        JSONObject userData = json.optJSONObject("user_data");
        // user_data and tracking_data are kept as JSON strings, or null when the key is absent or
        // not an object.
        user.data = userData != null ? JsonUtils.toJsonString(userData) : null;

        // tracking data, if there is any
        JSONObject trackingData = json.optJSONObject("tracking_data");
        user.trackingData = trackingData != null ? JsonUtils.toJsonString(trackingData) : null;

        SdkTracker.currentUser = user;

        return user;
    }

    /**
     * Clears the current user and cleans up user-dependent state.
     */
    public static void logOutBackgroundTasks() {
        // Only the flag is cleared; names or screens held by the DataManager are not written back
        // to the database here.
        SdkTracker.currentUser = null;
        SdkTracker.settings.dataInMemory = false;
        SdkTracker.screenManager.clearSession();

        // cleanup on a background thread
        ThreadFactory.Companion.newThread(new Runnable() {
            @Override
            public void run() {

                // success or failure doesn't matter, we'll clear user data anyway.
                SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.DELETE, "authentication/logout", null, false);

                SdkTracker.screenManager.clearScreens();
                SdkTracker.screenManager.clearFields();
                SdkTracker.screenManager.clearLayouts();
                SdkTracker.screenManager.clearCredentials();

                ApiClient api = SdkTracker.apiConfig;
                api.basicAuth = null;
                api.accessToken = null;
                api.refreshToken = null;
                api.authenticationSso = null;
                api.authenticationData = null;
                api.jwtToken = null;

            }
        }, "User_logOutBackgroundTasks").start();

        SdkTracker.screenManager.clearMemory();

        SdkConfig sdkConfig = SdkConfig.Companion.getInstance();
        sdkConfig.setLastActiveTime(-1);
        sdkConfig.setLastBackgroundTime(-1);

        SdkTracker.settings = DataManager.getInstance();

        System.gc();

        if (SdkTracker.appTheme != null) {
            SdkTracker.appTheme.reset();
        }
    }

    @com.activeandroid.annotation.Column(name = "userID")
    public int userID;
    @com.activeandroid.annotation.Column(name = "username")
    private String username;
    @com.activeandroid.annotation.Column(name = "firstName")
    private String firstName;
    @com.activeandroid.annotation.Column(name = "lastName")
    private String lastName;
    @com.activeandroid.annotation.Column(name = "memberID")
    private String memberID;
    /**
     * The column is named hasTouchIdEnabled, so queries must use that name rather than the field
     * name.
     */
    @com.activeandroid.annotation.Column(name = "hasTouchIdEnabled")
    boolean hasBiometricsEnabled;
    @com.activeandroid.annotation.Column(name = "data")
    public String data;

    @com.activeandroid.annotation.Column(name = "trackingData")
    public String trackingData;

    /* GETTERs */

    public String getFirstName() {
        // First name, last name and username prefer a non-null value held in the DataManager and
        // fall back to the column.
        if (SdkTracker.settings.firstName != null) {
            return SdkTracker.settings.firstName;
        }
        return firstName;
    }

    public String getLastName() {
        if (SdkTracker.settings.lastName != null) {
            return SdkTracker.settings.lastName;
        }
        return lastName;
    }

    public String getMemberID() {
        // memberID instead follows the dataInMemory flag: while it is set the held value is
        // returned even if it is null.
        if (SdkTracker.settings.dataInMemory) {
            return SdkTracker.settings.memberID;
        }
        return memberID;
    }

    public String getUsername() {
        if (SdkTracker.settings.username != null) {
            return SdkTracker.settings.username;
        }
        return username;
    }

    /* SETTERs */

    public void setBiometricsEnabled(boolean biometricsEnabled) {
        // Enabling moves held values back to the database on a background thread, so the save
        // below can run before that write-back ends; disabling moves them into memory before
        // returning.
        if (biometricsEnabled) {
            SdkTracker.settings.migrateToDbAsync(null);
        } else {
            SdkTracker.settings.migrateToMemory();
        }
        this.hasBiometricsEnabled = biometricsEnabled;
        this.save();
    }

    /**
     * The Direct getters return only the column values and ignore the DataManager;
     * saveUserToMemory relies on this.
     */
    public String getFirstNameDirect() {
        return firstName;
    }

    public String getLastNameDirect() {
        return lastName;
    }

    public String getMemberIDDirect() {
        return memberID;
    }

    public String getUsernameDirect() {
        return username;
    }

    public boolean hasBiometricsEnabled() {
        return hasBiometricsEnabled;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
