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
    @GuardedBy("sLk")
    private static SignInAccountStore sInstance;
    private static final Lock sLk = new ReentrantLock();
    private final Lock mLk = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences mPrefs;

    private SignInAccountStore(Context context) {
        // Mode 0 is private to this app.
        this.mPrefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Process-wide singleton guarded by sLk. It keeps the application context, so the store never
     * holds an activity.
     */
    public static SignInAccountStore getInstance(Context context) {
        Objects.requireNonNull(context);
        sLk.lock();
        try {
            if (sInstance == null) {
                sInstance = new SignInAccountStore(context.getApplicationContext());
            }
            SignInAccountStore signInAccountStore = sInstance;
            return signInAccountStore;
        } finally {
            sLk.unlock();
        }
    }

    /**
     * Joins the parts with a colon. For example, prefix "googleSignInAccount" and suffix "abc"
     * give "googleSignInAccount:abc", with a builder capacity of 19 + 1 + 3 = 23.
     */
    private static String buildKey(String prefix, String suffix) {
        int length = String.valueOf(prefix).length();
        int length2 = length + 1;
        return new StringBuilder(String.valueOf(suffix).length() + length2).append(prefix).append(":").append(suffix).toString();
    }

    @Nullable
    private final GoogleSignInAccount loadAccount(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        String accountKey = buildKey("googleSignInAccount", accountId);
        String val = this.getString(accountKey);
        if (val != null) {
            try {
                // Malformed stored JSON yields null instead of an exception.
                return GoogleSignInAccount.J(val);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null when the key is absent.
     */
    @Nullable
    private final String getString(String key) {
        this.mLk.lock();
        String val;
        try {
            val = this.mPrefs.getString(key, null);
            return val;
        } finally {
            this.mLk.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount getDefaultAccount() {
        return this.loadAccount(this.getString("defaultGoogleSignInAccount"));
    }
}
