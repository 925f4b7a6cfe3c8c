/*
 * Account holding only the email read from the stored JSON.
 */
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google sign-in's account, which no registry serves here: an account read back from
 * the JSON that the sign-in store keeps.
 */
public class GoogleSignInAccount {
    private final String email;

    private GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Reads an account from its stored JSON; malformed text throws JSONException.
     */
    public static GoogleSignInAccount fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.optString("email", null));
    }

    public String getEmail() {
        return email;
    }
}
