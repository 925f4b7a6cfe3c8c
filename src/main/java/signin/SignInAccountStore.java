/*
 * Reads the default signed-in Google account from a private SharedPreferences file. One key holds
 * the default account id, and a second key built from that id holds the account as JSON.
 * getInstance creates one shared store per process under a static lock. Every preference read goes
 * through getString, which holds the instance lock.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import java.util.Objects;

import org.json.JSONException;

public class SignInAccountStore {
    @GuardedBy("sLock")
    private static SignInAccountStore sInstance;
    private static final Lock sLock = new ReentrantLock();
    private final Lock mLock = new ReentrantLock();
    @GuardedBy("mLock")
    private final SharedPreferences mPrefs;

    private SignInAccountStore(Context context) {
        this.mPrefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Process-wide singleton guarded by sLock. It keeps the application context, so the store never
     * holds an activity.
     */
    public static SignInAccountStore getInstance(Context context) {
        Objects.requireNonNull(context);
        sLock.lock();
        try {
            if (sInstance == null) {
                sInstance = new SignInAccountStore(context.getApplicationContext());
            }
            return sInstance;
        } finally {
            sLock.unlock();
        }
    }

    private static String buildKey(String prefix, String suffix) {
        // Joins the two parts with a colon, so ("googleSignInAccount", "42") gives
        // "googleSignInAccount:42". String.valueOf makes a null part count as the four characters
        // of "null" instead of throwing.
        return new StringBuilder(String.valueOf(prefix).length() + 1 + String.valueOf(suffix).length())
                .append(prefix).append(":").append(suffix).toString();
    }

    @Nullable
    private final GoogleSignInAccount loadAccount(String accountId) {
        // A null or empty id skips the second read entirely.
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        String accountKey = buildKey("googleSignInAccount", accountId);
        String val = this.getString(accountKey);
        if (val != null) {
            try {
                return GoogleSignInAccount.fromJson(val);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Nullable
    private final String getString(String key) {
        this.mLock.lock();
        try {
            return this.mPrefs.getString(key, null);
        } finally {
            this.mLock.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount getDefaultAccount() {
        // Returns null when no default id is stored, when that id has no saved account, or when
        // its JSON does not parse.
        return this.loadAccount(this.getString("defaultGoogleSignInAccount"));
    }
}
