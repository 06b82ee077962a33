package app.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SettingsStore {
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Raw map guarded by this store's monitor, since both methods are synchronized.
     */
    private final Map values = new HashMap();

    /**
     * Fills in defaults while the initialized flag is unset, then returns assetOnlyUpdates only if
     * it is a Boolean; a missing or other value gives false.
     */
    public final synchronized boolean getAssetOnlyUpdates(String str) {
        Object obj;
        if (!this.initialized.get()) {
            setDefaults();
        }
        obj = this.values.get("assetOnlyUpdates");
        return !(obj instanceof Boolean) ? false : ((Boolean) obj).booleanValue();
    }

    private synchronized void setDefaults() {
        this.values.put("assetOnlyUpdates", Boolean.valueOf(false));
    }
}
