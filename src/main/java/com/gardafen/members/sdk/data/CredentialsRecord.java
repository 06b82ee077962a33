package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The basic-auth credentials of the logged-in member, kept across restarts. ApiClient keeps one
 * row.
 */
@Table(name = "credentials")
public final class CredentialsRecord extends Model {
    /** Basic-auth user: the person id, or the client id. */
    @Column(name = "user")
    public String user;

    /** Basic-auth password: the authentication token, or the client token. */
    @Column(name = "password")
    public String password;

    /**
     * Kept in the same single row as the basic-auth pair, so it lasts across restarts.
     */
    @Column(name = "refreshToken")
    public String refreshToken;

    /** Sent back as "two_factor_token" on the next login, so a known device skips the second factor. */
    @Column(name = "twoFactorToken")
    public String twoFactorToken;

    /**
     * The ORM builds rows through this; the values stay null until a row is loaded.
     */
    public CredentialsRecord() {
        // required empty constructor for ORM
    }
}
