package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The OAuth tokens of the logged-in member, kept across restarts.
 */
@Table(name = "tokens")
public final class TokenRecord extends Model {
    /** Sent as "Authorization: Bearer". */
    @Column(name = "accessToken")
    public String accessToken;

    /** Sent as "oauth-refresh-token". */
    @Column(name = "refreshToken")
    public String refreshToken;

    /**
     * The ORM builds rows through this; both tokens stay null until a row is loaded.
     */
    public TokenRecord() {
        // required empty constructor for ORM
    }
}
