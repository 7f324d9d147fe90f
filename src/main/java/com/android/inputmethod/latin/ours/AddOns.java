package com.android.inputmethod.latin.ours;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Toast;

import com.android.inputmethod.latin.R;
import com.android.inputmethod.latin.RichInputMethodManager;
import com.android.inputmethod.latin.utils.SubtypeLocaleUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import dravilio.LangPack;

/**
 * Installing and switching on the language add-on packs: the channel the
 * keyboard arrived through decides how a pack is offered (a store listing
 * or a direct link), and a pack that arrives gets its language switched on,
 * where Android lets an app do that, or the IME language list opened where
 * it does not.
 */
public final class AddOns {

    private static final String TAG = "OursAddOns";

    /**
     * Installer package names are matched exactly.
     */
    static final String PLAY = "com.android.vending";
    static final String ACCRESCENT = "app.accrescent.client";
    static final String[] FDROID = {"org.fdroid.fdroid", "org.fdroid.basic"};

    /** Languages the user has asked for: switched on once their pack lands. */
    static final String KEY_WANTED = "ours_addons_wanted";
    /** Languages whose packs have already been seen on this phone. */
    static final String KEY_SEEN = "ours_addons_seen";

    public enum Channel { PLAY, ACCRESCENT, FDROID, LINK, NONE }

    private AddOns() {
    }

    /**
     * Installing package name, or null when it is unknown or the lookup throws. From API 30 it
     * comes from getInstallSourceInfo, otherwise from the older call.
     */
    static String installer(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            }
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    /** Which channel this copy of the keyboard arrived through. */
    public static Channel channel(Context context) {
        String installer = installer(context);
        // A null installer matches no store and falls through to LINK or NONE.
        if (PLAY.equals(installer)) return Channel.PLAY;
        if (ACCRESCENT.equals(installer)) return Channel.ACCRESCENT;
        for (String fdroid : FDROID) {
            if (fdroid.equals(installer)) return Channel.FDROID;
        }
        // Any other installer: a direct link, when the shipped list gives a base.
        if (!AddOnList.catalogue(context).base.isEmpty()) return Channel.LINK;
        return Channel.NONE;
    }

    /** The pack serving a language, or null when none is known. */
    public static AddOnList.Pack packFor(Context context, String lang) {
        return AddOnList.catalogue(context).byLang.get(lang);
    }

    /** Languages the add-on list knows a pack for. */
    public static java.util.Set<String> addonLanguages(Context context) {
        // Backed by the cached map, so removing from this set changes the catalogue for the whole
        // process.
        return AddOnList.catalogue(context).byLang.keySet();
    }

    /**
     * Open the place to get one language's pack: the store listing when the
     * keyboard came from a store, else the direct link. Returns false when
     * nothing could be opened.
     */
    public static boolean openAdd(Context context, String lang) {
        AddOnList.Pack pack = packFor(context, lang);
        if (pack == null) return false;
        // Watch for this language's add-on to arrive, whoever installs it.
        want(context, lang);
        // Keep the install with the same store the keyboard came from.
        String installer = installer(context);
        Channel channel = channel(context);
        // LINK and NONE go straight to the browser, and so does a store that cannot open the
        // listing.
        if (channel == Channel.PLAY || channel == Channel.ACCRESCENT
                || channel == Channel.FDROID) {
            Intent market = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pack.pkg))
                    .setPackage(installer)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(market);
                return true;
            } catch (ActivityNotFoundException e) {
                // Fall through to direct download.
                Log.w(TAG, "store did not open");
            }
        }
        // Direct download through the browser.
        String base = AddOnList.catalogue(context).base;
        if (base.isEmpty()) return false;
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse(base + pack.file))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(web);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // ---- Switching a language on. -----------------------------------------

    private static java.util.Set<String> readSet(SharedPreferences prefs, String key) {
        // null means the key was never written. A stored empty string yields an empty set, not
        // null.
        String raw = prefs.getString(key, null);
        if (raw == null) return null;
        java.util.Set<String> set = new java.util.LinkedHashSet<>();
        // Values cannot contain commas, since commas separate them.
        for (String line : raw.split(",")) if (!line.isEmpty()) set.add(line);
        return set;
    }

    private static void writeSet(SharedPreferences prefs, String key,
                                 java.util.Set<String> set) {
        StringBuilder builder = new StringBuilder();
        // Sorted, so equal sets always store the same string.
        for (String value : new java.util.TreeSet<>(set)) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        prefs.edit().putString(key, builder.toString()).apply();
    }

    /** Remember that this language is wanted, for the install that follows. */
    static void want(Context context, String lang) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        java.util.Set<String> wanted = readSet(prefs, KEY_WANTED);
        if (wanted == null) wanted = new java.util.LinkedHashSet<>();
        // Writes only when the language was not already wanted.
        if (wanted.add(lang)) writeSet(prefs, KEY_WANTED, wanted);
    }

    /**
     * Switch on the languages whose add-ons have arrived, once per change.
     * Cheap to call: a flag read until a pack changes.
     */
    public static void onKeyboardShown(Context context) {
        // The flag is cleared before switching, so a failed switch-on is not retried until the
        // next change.
        if (!AddOnList.takeChanged()) return;
        try {
            switchOnNew(context);
        } catch (Throwable t) {
            // A subtype switch-on that fails must never reach the keyboard.
            Log.w(TAG, "switch-on skipped");
        }
    }

    private static void switchOnNew(Context context) {
        // Copied so nothing here touches the map from LangData.
        java.util.Set<String> available =
                new HashSet<>(LangData.packLanguages(context).keySet());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        java.util.Set<String> seen = readSet(prefs, KEY_SEEN);
        // seen is null when KEY_SEEN was never written. With no packs present nothing is written,
        // so this path repeats on the next change.
        if (seen == null && !freshInstall(context)) {
            // An update from a version that kept no record: mark the present
            // packs as seen without switching anything on.
            if (!available.isEmpty()) writeSet(prefs, KEY_SEEN, available);
            return;
        }
        // KEY_SEEN stays unwritten here, so the first pack to arrive counts as fresh.
        if (seen == null && available.isEmpty()) return; // nothing yet either way
        // Only what is new since last time: removed packs drop out quietly.
        java.util.Set<String> fresh =
                new java.util.LinkedHashSet<>(available);
        // On a fresh install with no record yet, every available pack counts as fresh.
        if (seen != null) fresh.removeAll(seen);
        if (!fresh.isEmpty()) {
            java.util.Set<String> wanted = readSet(prefs, KEY_WANTED);
            java.util.Set<String> languages = phoneLanguages(context);
            List<String> toSwitch = new ArrayList<>();
            for (String lang : fresh) {
                // Switched on when the user asked for it, or when the phone
                // speaks it.
                boolean mine = (wanted != null && wanted.contains(lang))
                        || languages.contains(lang) || languages.contains(base(lang));
                if (mine) toSwitch.add(lang);
            }
            List<InputMethodSubtype> added = new ArrayList<>();
            for (String lang : toSwitch) {
                InputMethodSubtype subtype = subtypeFor(context, lang);
                // A language with no keyboard subtype is still marked seen below and is not tried
                // again.
                if (subtype != null) added.add(subtype);
            }
            // An empty list returns true, and then no toast is shown.
            boolean enabled = enable(context, added);
            java.util.Set<String> newSeen = (seen == null)
                    ? new HashSet<String>() : new HashSet<>(seen);
            newSeen.addAll(fresh);
            writeSet(prefs, KEY_SEEN, newSeen);
            if (wanted != null) {
                // Wanted languages whose pack has not arrived stay wanted.
                wanted.removeAll(fresh);
                writeSet(prefs, KEY_WANTED, wanted);
            }
            if (!added.isEmpty()) {
                StringBuilder names = new StringBuilder();
                for (InputMethodSubtype subtype : added) {
                    if (names.length() > 0) names.append(", ");
                    names.append(SubtypeLocaleUtils.getSubtypeDisplayNameInSystemLocale(subtype));
                }
                String message = context.getString(enabled
                        ? R.string.ours_addons_added
                        : R.string.ours_addons_added_manual, names.toString());
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                // When the keyboard could not switch them on, open Android's
                // language list so the user can.
                if (!enabled) openAndroidLanguages(context);
            }
        }
    }

    /** True on a first install that has not been updated since. */
    static boolean freshInstall(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Equal times mean the app was never updated. An exception reads as not fresh.
            if (info.firstInstallTime == info.lastUpdateTime) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /** The language part of a locale ("pt_br" to "pt"). */
    static String base(String lang) {
        int sep = lang.indexOf('_');
        // A leading '_' (sep 0) returns the whole string.
        return sep > 0 ? lang.substring(0, sep) : lang;
    }

    /** The languages the phone speaks: "pt", "pt_br" and the like, lower-case. */
    static java.util.Set<String> phoneLanguages(Context context) {
        java.util.Set<String> result = new LinkedHashSet<>();
        android.os.LocaleList locales =
                context.getResources().getConfiguration().getLocales();
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            // Mapped through LangPack.lang, as subtypeFor does, so both sides compare alike.
            String lang = LangPack.lang(locale.getLanguage());
            if (!locale.getCountry().isEmpty()) {
                // A locale with a region adds "pt_br" and then "pt"; one without a region adds
                // only the language.
                result.add((lang + "_" + locale.getCountry()).toLowerCase(Locale.ROOT));
            }
            result.add(lang);
        }
        return result;
    }

    /**
     * The keyboard subtype for a language: matched on language and region
     * when a region is given, on the language alone otherwise.
     */
    public static InputMethodSubtype subtypeFor(Context context, String lang) {
        RichInputMethodManager rimm = rimm(context);
        InputMethodInfo info = rimm.getInputMethodInfoOfThisIme();
        if (info == null) return null;
        List<InputMethodSubtype> enabled = rimm.getMyEnabledInputMethodSubtypeList(true);
        java.util.Set<String> languages = phoneLanguages(context);
        // True when a region is given, as in "pt_br".
        boolean wanted = lang.indexOf('_') > 0;
        InputMethodSubtype plain = null;
        InputMethodSubtype byPhone = null;
        for (int i = 0; i < info.getSubtypeCount(); i++) {
            InputMethodSubtype subtype = info.getSubtypeAt(i);
            // Only keyboard-mode subtypes count.
            if (!"keyboard".equals(subtype.getMode())) continue;
            String locale = subtype.getLocale().toLowerCase(Locale.ROOT);
            int sep = locale.indexOf('_');
            String lang0 = LangPack.lang(sep > 0 ? locale.substring(0, sep) : locale);
            boolean match = wanted
                    ? (sep > 0 && (lang0 + locale.substring(sep)).equals(lang))
                    : lang0.equals(lang);
            if (!match) continue;
            // An already enabled subtype of the language wins.
            if (enabled.contains(subtype)) return subtype;
            if (plain == null) plain = subtype;
            // Otherwise prefer the phone's own region.
            if (byPhone == null && sep > 0
                    && languages.contains(lang0 + locale.substring(sep))) {
                byPhone = subtype;
            }
        }
        // Priority: an enabled match, then the first match in the phone's region, then the first
        // match in declaration order.
        return byPhone != null ? byPhone : plain;
    }

    public static boolean isOn(Context context, InputMethodSubtype subtype) {
        return subtype != null
                && rimm(context).getMyEnabledInputMethodSubtypeList(true).contains(subtype);
    }

    /**
     * Switch on subtypes from Android 14 (API 34), keeping the ones already
     * enabled. Returns whether they are switched on; below API 34 it returns
     * false.
     */
    public static boolean enable(Context context, List<InputMethodSubtype> subtypes) {
        if (subtypes.isEmpty()) return true;
        // setExplicitlyEnabledInputMethodSubtypes needs API 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
        RichInputMethodManager rimm = rimm(context);
        InputMethodInfo info = rimm.getInputMethodInfoOfThisIme();
        if (info == null) return false;
        // Subtypes are passed by hashCode. The already enabled ones go into the same set so they
        // stay on, and the set drops duplicates.
        java.util.Set<Integer> hashes = new LinkedHashSet<>();
        for (InputMethodSubtype subtype : rimm.getMyEnabledInputMethodSubtypeList(true)) {
            hashes.add(subtype.hashCode());
        }
        for (InputMethodSubtype subtype : subtypes) hashes.add(subtype.hashCode());
        int[] ids = new int[hashes.size()];
        int i = 0;
        for (int hash : hashes) ids[i++] = hash;
        try {
            rimm.getInputMethodManager().setExplicitlyEnabledInputMethodSubtypes(
                    info.getId(), ids);
            // The cached subtype lists must see the new set.
            rimm.refreshSubtypeCaches();
            return true;
        } catch (RuntimeException e) {
            // A system that refuses must not break the caller.
            Log.w(TAG, "could not switch on");
            return false;
        }
    }

    /** Android's "manage languages" screen for this keyboard. */
    public static void openAndroidLanguages(Context context) {
        RichInputMethodManager rimm = rimm(context);
        InputMethodInfo info = rimm.getInputMethodInfoOfThisIme();
        Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Points the screen at this keyboard when its info is known.
        if (info != null) intent.putExtra(Settings.EXTRA_INPUT_METHOD_ID, info.getId());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no language list");
        }
    }

    private static RichInputMethodManager rimm(Context context) {
        // Initialised with the application context on every call, before getInstance.
        RichInputMethodManager.init(context.getApplicationContext());
        return RichInputMethodManager.getInstance();
    }
}
