/*
 * Checks that SignInAccountStore reads the default account id from defaultGoogleSignInAccount in
 * the sign-in preferences file, then parses the JSON stored under googleSignInAccount plus that
 * id. A missing id, a missing entry or malformed JSON must each give null.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The default account kept by the sign-in store. */
@RunWith(RobolectricTestRunner.class)
public class SignInAccountStoreTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Clearing sInstance makes getInstance build a new store in each test, over the
        // preferences as that test leaves them.
        ReflectionHelpers.setStaticField(SignInAccountStore.class, "sInstance", null);
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    @Test
    public void defaultAccountIsReadBackFromItsStoredJson() {
        // Two accounts are stored so that the result shows the pointer choosing u2, not merely the
        // only entry found.
        prefs.edit().putString("defaultGoogleSignInAccount", "u2")
                .putString("googleSignInAccount:u1", "{\"id\":\"u1\",\"email\":\"one@localhost\"}")
                .putString("googleSignInAccount:u2", "{\"id\":\"u2\",\"email\":\"two@localhost\"}").commit();
        assertEquals("two@localhost", SignInAccountStore.getInstance(context).getDefaultAccount().getEmail());
    }

    @Test
    public void missingOrMalformedAccountGivesNull() {
        // Each step adds one piece: first nothing at all, then a pointer to u3 with no entry, then
        // an entry that is not valid JSON. All three must give null.
        assertNull(SignInAccountStore.getInstance(context).getDefaultAccount());
        prefs.edit().putString("defaultGoogleSignInAccount", "u3").commit();
        assertNull(SignInAccountStore.getInstance(context).getDefaultAccount());
        prefs.edit().putString("googleSignInAccount:u3", "{broken").commit();
        assertNull(SignInAccountStore.getInstance(context).getDefaultAccount());
    }
}
