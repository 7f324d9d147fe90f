/*
 * Exercises language packs that are served from other installed packages. One helper builds a
 * package archive holding one next-word table and registers it with the shadow package manager;
 * another gives this app a signature to compare against. The tests check which packs are served
 * and how refused packs are classed. They also check that removing a pack drops its language and
 * raises the add-on change flag, and that the built-in English main dictionary can be read.
 */
package com.android.inputmethod.latin.ours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.android.inputmethod.latin.AssetFileAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veldaria.DictV2;

@RunWith(RobolectricTestRunner.class)
public class LangDataTest {

    private static final String DE = "org.selrira.keyboard.lang.de";
    private static final String PT = "org.selrira.keyboard.lang.pt";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a pack whose package file holds one German table. */
    private void install(String pkg, int version, String signature) throws IOException {
        // The archive holds a single asset entry whose first byte is 'h', which the first test
        // reads back through the pack.
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/nextword/gap-de.tsv"));
            zip.write("hallo\t1\twelt:1\n".getBytes(StandardCharsets.UTF_8));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = version;
        info.signatures = new Signature[] {new Signature(signature)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Both source paths point at the temporary archive just written.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Sets this app's own signature to "01"; a pack signed "01" matches it and one signed "02"
     * does not.
     */
    private void signOwn() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("01")};
    }

    @Test
    public void packServesItsLanguagesUntilRemoved() throws Exception {
        signOwn();
        install(DE, 4, "01");
        // Signed "01" at version 4, the pack is accepted, so "de" maps to its package name.
        assertEquals(DE, LangData.packLanguages(app).get("de"));
        try (InputStream own = LangData.open(app, "nextword/nwp-en.tsv");
             InputStream pack = LangData.open(app, "nextword/gap-de.tsv")) {
            assertTrue(own.read() >= 0);
            assertEquals('h', pack.read());
        }
        // A path held by neither this app nor any pack must end in an IOException rather than an
        // empty stream.
        try {
            LangData.open(app, "nextword/nwp-xx.tsv").close();
            fail("opened a file nobody holds");
        } catch (IOException expected) {
        }

        // Taking the flag here consumes any change left from the install, so the later true can
        // come only from the removal.
        AddOnList.takeChanged();
        shadowOf(app.getPackageManager()).deletePackage(DE);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", DE, null)));
        // The removal broadcast is delivered through the main looper, so the looper is run before
        // the languages are read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LangData.packLanguages(app).containsKey("de"));
        assertTrue(AddOnList.takeChanged());
    }

    @Test
    public void refusedPacks() throws Exception {
        signOwn();
        install(PT, 1, "02");
        install(DE, 3, "01");
        // A pack signed differently from this app is NOT_OURS; the German pack signed alike but at
        // version 3, where version 4 was served above, is WITHDRAWN.
        assertEquals(LangData.PackState.NOT_OURS, LangData.packState(app, PT));
        assertEquals(LangData.PackState.WITHDRAWN, LangData.packState(app, DE));
        assertEquals(LangData.PackState.ABSENT, LangData.packState(app, "org.example.none"));
        assertTrue(LangData.packLanguages(app).isEmpty());
    }

    @Test
    public void mainDictOfEnglishIsReadable() throws Exception {
        assertTrue(LangData.builtIn(app, "en"));
        AssetFileAddress a = LangData.mainDict(app, Locale.US);
        int[] words = {0};
        // The address names a byte range within a file; the counter is a one-element array because
        // a lambda can only change captured state through a reference.
        DictV2.open(a.mFilename, a.mOffset, a.mLength).forEachWord((w, p, f) -> words[0]++);
        assertTrue(words[0] > 100);
    }
}
