// Stand-in for Firebase's Installations service, which can't be reached here: the installation id
// is made and kept on the phone, and its auth token is made here. The manifest's
// ComponentDiscoveryService registers it in place of the Installations SDK's own registrar.
package playservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.installations.internal.FidListener;
import com.google.firebase.installations.internal.FidListenerHandle;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The app's installation: its id, kept in the app's preferences, and a token for it.
 */
public final class Installations implements FirebaseInstallationsApi, ComponentRegistrar {
    private static final long TOKEN_LIFETIME_MS = 7L * 24 * 60 * 60 * 1000;

    private final SharedPreferences preferences;

    /** The registrar, which Firebase's component discovery creates. */
    public Installations() {
        this.preferences = null;
    }

    private Installations(Context context) {
        this.preferences = context.getSharedPreferences("playservices.Installations", Context.MODE_PRIVATE);
    }

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstallationsApi.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(c -> new Installations(c.get(FirebaseApp.class).getApplicationContext()))
                .build());
    }

    @Override
    public synchronized Task<String> getId() {
        String id = this.preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            this.preferences.edit().putString("id", id).apply();
        }
        return Tasks.forResult(id);
    }

    @Override
    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        // Ignores forceRefresh and makes a new token on every call; Firebase reuses a cached token
        // until near expiry.
        long now = System.currentTimeMillis();
        return Tasks.forResult(InstallationTokenResult.builder()
                .setToken(UUID.randomUUID().toString())
                .setTokenCreationTimestamp(now)
                .setTokenExpirationTimestamp(now + TOKEN_LIFETIME_MS)
                .build());
    }

    @Override
    public synchronized Task<Void> delete() {
        this.preferences.edit().remove("id").apply();
        return Tasks.forResult(null);
    }

    @Override
    public FidListenerHandle registerFidListener(FidListener listener) {
        // The listener is never called; Firebase calls it when the id changes.
        return () -> { };
    }
}
