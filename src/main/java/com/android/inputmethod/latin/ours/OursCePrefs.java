/*
 * Routes each SharedPreferences read and write by key to one of two backing stores: keys in the
 * set given at construction go to the second store, and every other key goes to the first. Reads
 * and contains pick the store through of(key). edit() pairs one editor per store and routes puts
 * and removes the same way, while clear, commit and apply act on both editors. getAll merges the
 * two maps so each key comes from the store that owns it. The static bind hooks a settings
 * fragment's personal keys to a data store over OursCe.personalPrefs(), deletes their copies from
 * the fragment's own preferences and shows the stored values.
 */
package com.android.inputmethod.latin.ours;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceDataStore;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A SharedPreferences view over two stores: the listed keys are read from and
 * written to the credential-encrypted store, all other keys the
 * device-encrypted one.
 */
public final class OursCePrefs implements SharedPreferences {
    private final SharedPreferences mDe;
    private final SharedPreferences mCe;
    private final Set<String> mKeys;

    /**
     * Copies ceKeys into a new set, so later changes to the array do not alter routing, and a key
     * listed twice counts once.
     */
    OursCePrefs(SharedPreferences de, SharedPreferences ce, String[] ceKeys) {
        mDe = de;
        mCe = ce;
        mKeys = new HashSet<>(Arrays.asList(ceKeys));
    }

    /**
     * This is the routing rule for every read, and the editor below repeats the same set lookup,
     * so the two must change together.
     */
    private SharedPreferences of(String key) {
        return mKeys.contains(key) ? mCe : mDe;
    }

    @Override
    public Map<String, ?> getAll() {
        // Starts from the device store and drops any listed key it holds, so a stale copy there
        // cannot shadow the credential-encrypted value. From the credential store only listed keys
        // are taken. For example, with keys {a}, DE {a:1, b:2} and CE {a:3, c:4}, the result is
        // {a:3, b:2}.
        final Map<String, Object> m = new HashMap<>(mDe.getAll());
        m.keySet().removeAll(mKeys);
        for (final Map.Entry<String, ?> e : mCe.getAll().entrySet()) {
            if (mKeys.contains(e.getKey())) m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    @Override
    public String getString(final String key, final String defValue) {
        return of(key).getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        return of(key).getStringSet(key, defValues);
    }

    @Override
    public int getInt(final String key, final int defValue) {
        return of(key).getInt(key, defValue);
    }

    @Override
    public long getLong(final String key, final long defValue) {
        return of(key).getLong(key, defValue);
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        return of(key).getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        return of(key).getBoolean(key, defValue);
    }

    @Override
    public boolean contains(final String key) {
        return of(key).contains(key);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(
            final OnSharedPreferenceChangeListener l) {
        // The same listener is attached to both stores, so it hears changes to keys held in either
        // one.
        mDe.registerOnSharedPreferenceChangeListener(l);
        mCe.registerOnSharedPreferenceChangeListener(l);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            final OnSharedPreferenceChangeListener l) {
        mDe.unregisterOnSharedPreferenceChangeListener(l);
        mCe.unregisterOnSharedPreferenceChangeListener(l);
    }

    @Override
    public Editor edit() {
        // Both editors are created once and shared by every call on the returned editor, so a
        // batch that touches both stores waits until commit or apply.
        final Editor de = mDe.edit(), ce = mCe.edit();
        return new Editor() {
            private Editor of(final String key) { return mKeys.contains(key) ? ce : de; }

            @Override
            public Editor putString(final String key, final String v) {
                of(key).putString(key, v);
                return this;
            }

            @Override
            public Editor putStringSet(final String key, final Set<String> v) {
                of(key).putStringSet(key, v);
                return this;
            }

            @Override
            public Editor putInt(final String key, final int v) {
                of(key).putInt(key, v);
                return this;
            }

            @Override
            public Editor putLong(final String key, final long v) {
                of(key).putLong(key, v);
                return this;
            }

            @Override
            public Editor putFloat(final String key, final float v) {
                of(key).putFloat(key, v);
                return this;
            }

            @Override
            public Editor putBoolean(final String key, final boolean v) {
                of(key).putBoolean(key, v);
                return this;
            }

            @Override
            public Editor remove(final String key) {
                of(key).remove(key);
                return this;
            }

            @Override
            public Editor clear() {
                // Clears every key in both stores, not only the keys this view routes there; under
                // the SharedPreferences rule, the clear takes effect before any puts in the same
                // batch.
                de.clear();
                ce.clear();
                return this;
            }

            @Override
            public boolean commit() {
                // The credential store is committed first and its result is saved, and de.commit()
                // is still called even when that first write fails; the result is true only when
                // both succeed.
                final boolean c = ce.commit();
                return de.commit() && c;
            }

            @Override
            public void apply() {
                ce.apply();
                de.apply();
            }
        };
    }

    /**
     * Binds a fragment's personal preferences to a {@link PreferenceDataStore}
     * backed by the personal prefs, removes those keys from the fragment's own
     * preferences, and shows the stored values in the preference UI.
     */
    public static void bind(final PreferenceFragment fragment) {
        // Returns quietly when there is no fragment or no personal store, and the fragment's
        // preferences stay on their own store.
        if (fragment == null) return;
        OursCe.ensure(fragment.getActivity());
        final SharedPreferences ours = OursCe.personalPrefs();
        if (ours == null) return;
        // Each write opens its own editor and applies it, so every UI change is a separate apply
        // on the personal prefs; only string, boolean, int and string-set values are overridden
        // here.
        final PreferenceDataStore store = new PreferenceDataStore() {
            @Override public void putString(final String k, final String v) {
                ours.edit().putString(k, v).apply();
            }
            @Override public String getString(final String k, final String d) {
                return ours.getString(k, d);
            }
            @Override public void putBoolean(final String k, final boolean v) {
                ours.edit().putBoolean(k, v).apply();
            }
            @Override public boolean getBoolean(final String k, final boolean d) {
                return ours.getBoolean(k, d);
            }
            @Override public void putInt(final String k, final int v) {
                ours.edit().putInt(k, v).apply();
            }
            @Override public int getInt(final String k, final int d) {
                return ours.getInt(k, d);
            }
            @Override public void putStringSet(final String k, final Set<String> v) {
                ours.edit().putStringSet(k, v).apply();
            }
            @Override public Set<String> getStringSet(final String k, final Set<String> d) {
                return ours.getStringSet(k, d);
            }
        };
        // This is null when the fragment has no preference manager, and then any existing copies
        // are left in place.
        final SharedPreferences manager = fragment.getPreferenceManager() == null ? null
                : fragment.getPreferenceManager().getSharedPreferences();
        for (final String key : OursCe.PERSONAL_KEYS) {
            final Preference p = fragment.findPreference(key);
            // Keys the fragment does not show are skipped.
            if (p == null) continue;
            p.setPreferenceDataStore(store);
            if (manager != null && manager.contains(key)) {
                manager.edit().remove(key).apply();  // the value now lives only in the personal prefs
            }
            // show the stored value in the preference UI
            if (ours.contains(key)) {
                // Only list and two-state preferences get the stored value pushed, and other
                // preference types are left as they are. The true default for getBoolean never
                // applies, because contains was checked first.
                if (p instanceof ListPreference) {
                    ((ListPreference) p).setValue(ours.getString(key, null));
                } else if (p instanceof TwoStatePreference) {
                    ((TwoStatePreference) p).setChecked(ours.getBoolean(key, true));
                }
            }
        }
    }
}
