package com.android.inputmethod.latin.ours;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.android.inputmethod.latin.AssetFileAddress;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dravilio.LangPack;

/**
 * Language data: the files in this app's assets, then those of the other editions of this
 * keyboard and of the language packs named in the add-on list. A package is read only when it is
 * signed like this app; a pack also only when it is not too new for this keyboard and the list
 * does not find it too old or withdrawn. Every package keeps its data files at the same asset
 * paths, and its main dictionaries as raw resources {@code main_<lang>}.
 */
public final class LangData {

    private static final String TAG = "OursLangData";

    /** Every edition of this keyboard; the one that runs the keyboard reads the others' languages. */
    public static final String[] EDITIONS = {"org.selrira.keyboard.aosp", "org.selrira.keyboard"};

    /** Pack meta-data: the lowest version code of this keyboard that can read the pack. */
    static final String MIN_KEYBOARD = "org.selrira.keyboard.MIN_VERSION";

    /** Where a main dictionary sits in a package file. */
    private static final String MAIN_ENTRY = "res/raw/main_";

    /** ABSENT: not installed. OK: installed and read. */
    public enum PackState { ABSENT, OK, TOO_NEW, NOT_OURS, TOO_OLD, WITHDRAWN }

    /** Language to the edition or pack serving it; null until read, and after a change. */
    private static volatile Map<String, String> sLangs;
    /** This app's own languages, read once. */
    private static volatile Set<String> sOwn;
    /** Package contexts of the editions and packs, opened once each. */
    private static final Map<String, Context> sContexts = new ConcurrentHashMap<>();
    /** The application whose package receiver is registered. */
    private static Context sWatched;

    private LangData() {
    }

    private interface Opener<T> {
        T open(AssetManager assets, String path) throws IOException;
    }

    /** A data file (path under the assets); throws when no package holds it. */
    public static InputStream open(Context c, String path) throws IOException {
        return first(c, path, AssetManager::open);
    }

    /** An uncompressed data file as a slice of its package file; throws when absent or compressed. */
    public static AssetFileDescriptor openFd(Context c, String path) throws IOException {
        return first(c, path, AssetManager::openFd);
    }

    private static <T> T first(Context c, String path, Opener<T> how) throws IOException {
        IOException miss = null;
        for (Context source : sources(c)) {
            try {
                return how.open(source.getAssets(), path);
            } catch (IOException e) {
                // This app's own error is the one reported when nobody holds the file.
                if (miss == null) miss = e;
            }
        }
        throw miss != null ? miss : new FileNotFoundException(path);
    }

    /**
     * The language's main dictionary: the regional one ("main_pt_br") before the plain one
     * ("main_pt"), from this app first. Null when no package holds one uncompressed.
     */
    public static AssetFileAddress mainDict(Context c, Locale lang) {
        String base = LangPack.lang(lang.getLanguage());
        String[] names = lang.getCountry().isEmpty() ? new String[] {base}
                : new String[] {base + "_" + lang.getCountry().toLowerCase(Locale.ROOT), base};
        List<Context> sources = sources(c);
        for (String name : names) {
            for (Context source : sources) {
                Resources res = source.getResources();
                int id = res.getIdentifier("main_" + name, "raw", source.getPackageName());
                if (id == 0) continue;
                try (AssetFileDescriptor fd = res.openRawResourceFd(id)) {
                    return new AssetFileAddress(source.getApplicationInfo().sourceDir,
                            fd.getStartOffset(), fd.getLength());
                } catch (Exception e) {
                    Log.w(TAG, "main dictionary " + name + " is compressed in "
                            + source.getPackageName());
                }
            }
        }
        return null;
    }

    /** Drops the opened package that serves the language, so it is opened afresh. */
    static void forget(String lang) {
        Map<String, String> langs = sLangs;
        String pkg = langs == null ? null : langs.get(lang);
        if (pkg != null) sContexts.remove(pkg);
    }

    /** This app, then the editions and packs that serve a language. */
    private static List<Context> sources(Context c) {
        Context app = app(c);
        List<Context> out = new ArrayList<>();
        out.add(app);
        for (String pkg : new LinkedHashSet<>(packLanguages(app).values())) {
            Context source = sContexts.get(pkg);
            if (source == null) {
                try {
                    source = app.createPackageContext(pkg, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                sContexts.put(pkg, source);
            }
            out.add(source);
        }
        return out;
    }

    private static Context app(Context c) {
        Context app = c.getApplicationContext();
        return app != null ? app : c;
    }

    /**
     * Languages ("cs", "pt_br") of the other editions and of the accepted packs, each to the
     * package serving it; an edition comes before a pack. Read once until a package changes; not to
     * be changed by callers.
     */
    public static Map<String, String> packLanguages(Context c) {
        Context app = app(c);
        watch(app);
        Map<String, String> langs = sLangs;
        if (langs != null) return langs;
        synchronized (LangData.class) {
            if (sLangs != null) return sLangs;
            Map<String, String> found = new LinkedHashMap<>();
            PackageManager pm = app.getPackageManager();
            String own = app.getPackageName();
            for (String pkg : EDITIONS) {
                if (pkg.equals(own)) continue;
                try {
                    String apk = pm.getApplicationInfo(pkg, 0).sourceDir;
                    if (!trustedSigner(pm, own, pkg)) continue;
                    for (String lang : languagesIn(apk)) found.putIfAbsent(lang, pkg);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Not installed.
                }
            }
            for (AddOnList.Pack pack : AddOnList.catalogue(app).byPkg.values()) {
                if (packState(app, pack.pkg) != PackState.OK) continue;
                for (String lang : pack.langs) found.putIfAbsent(lang, pack.pkg);
            }
            sLangs = Collections.unmodifiableMap(found);
            return sLangs;
        }
    }

    /** Languages whose main dictionary this app carries. */
    public static Collection<String> ownLanguages(Context c) {
        Set<String> own = sOwn;
        if (own == null) sOwn = own = languagesIn(c.getApplicationInfo().sourceDir);
        return own;
    }

    /** Does this app carry the language's main dictionary? */
    public static boolean builtIn(Context c, String lang) {
        return ownLanguages(c).contains(lang);
    }

    /** Languages with a main dictionary in a package file, from its entry names. */
    private static Set<String> languagesIn(String apk) {
        Set<String> out = new TreeSet<>();
        try (ZipFile zip = new ZipFile(apk)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (!name.startsWith(MAIN_ENTRY)) continue;
                int dot = name.indexOf('.', MAIN_ENTRY.length());
                out.add(name.substring(MAIN_ENTRY.length(), dot < 0 ? name.length() : dot));
            }
        } catch (IOException e) {
            Log.w(TAG, "unreadable package file " + apk);
        }
        return out;
    }

    /** What this keyboard makes of the pack package {@code pkg}. */
    public static PackState packState(Context c, String pkg) {
        PackageManager pm = c.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return PackState.ABSENT;
        }
        if (!trustedSigner(pm, c.getPackageName(), pkg)) return PackState.NOT_OURS;
        Bundle meta = info.applicationInfo.metaData;
        try {
            if (meta != null && meta.getInt(MIN_KEYBOARD)
                    > pm.getPackageInfo(c.getPackageName(), 0).versionCode) {
                return PackState.TOO_NEW;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // This app is always installed.
        }
        switch (AddOnList.verdict(c, pkg, info.versionCode, info.applicationInfo.sourceDir)) {
            case TOO_OLD: return PackState.TOO_OLD;
            case WITHDRAWN: return PackState.WITHDRAWN;
            default: return PackState.OK;
        }
    }

    /** Is {@code pkg} signed like {@code own}? */
    public static boolean trustedSigner(PackageManager pm, String own, String pkg) {
        return pm.checkSignatures(own, pkg) == PackageManager.SIGNATURE_MATCH;
    }

    /** Listens, from the first use in this application, for packages coming, going or changing. */
    private static synchronized void watch(Context app) {
        if (sWatched == app) return;
        sWatched = app;
        sLangs = null;
        sContexts.clear();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pkg = intent.getData() == null ? null
                        : intent.getData().getSchemeSpecificPart();
                if (pkg != null && (Arrays.asList(EDITIONS).contains(pkg)
                        || AddOnList.catalogue(context).byPkg.containsKey(pkg))) {
                    packsChanged(context, pkg);
                }
            }
        }, filter);
    }

    /**
     * The edition or pack {@code pkg} was installed, replaced or removed, or (pkg null) every
     * package is to be read again: the languages it serves, before or after, drop their cached
     * data, and the add-on screen learns of the change.
     */
    public static void packsChanged(Context c, String pkg) {
        Map<String, String> before;
        synchronized (LangData.class) {
            before = sLangs;
            sLangs = null;
            if (pkg == null) sContexts.clear(); else sContexts.remove(pkg);
        }
        Set<String> langs = new HashSet<>();
        for (Map<String, String> m : Arrays.asList(before, packLanguages(c))) {
            if (m == null) continue;
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (pkg == null || pkg.equals(e.getValue())) langs.add(e.getKey());
            }
        }
        for (String lang : langs) {
            drop(lang);
            // "pt_br" data is cached under "pt" too.
            int sep = lang.indexOf('_');
            if (sep > 0) drop(lang.substring(0, sep));
        }
        AddOnList.packsChanged();
    }

    private static void drop(String lang) {
        LangTap.oursDrop(lang);
        NextWord.oursForgetLang(lang);
        LangFormNext.oursForgetLang(lang);
        TorroLia.oursForgetLang(lang);
    }
}
