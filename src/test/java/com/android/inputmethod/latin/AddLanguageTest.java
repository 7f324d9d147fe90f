/*
 * Runs the Add-language flow under Robolectric, from the settings screen to a pack being switched
 * on. It clicks the settings entry and reads the screen's rows with rows(). It clicks Add for
 * Portuguese (Brazil) and checks the store link that opens. It then installs a pack package with
 * the keyboard's signature, broadcasts its arrival and drains the main looper. A new typing field
 * must then report the language as turned on, and a rebuilt screen must show the pack as
 * installed.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.inputmethod.latin.ours.AddLanguageActivity;
import com.android.inputmethod.latin.settings.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Languages added from the settings: the Add-language screen and a pack that arrives. */
@RunWith(RobolectricTestRunner.class)
public class AddLanguageTest {
    private static final String PT = "org.selrira.keyboard.lang.pt";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen's rows as "title / note / button" lines, and their buttons. */
    private static List<String> rows(final AddLanguageActivity screen, final List<Button> buttons) {
        // The rows are found by position in the view tree: the content frame, its first child,
        // that child's second child, then the first child of that. A layout change breaks these
        // casts.
        final ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) screen
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        final ViewGroup rows = (ViewGroup) list.getChildAt(0);
        final List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Any child that is not a ViewGroup is skipped, so only real rows give lines.
            if (!(rows.getChildAt(i) instanceof ViewGroup)) continue;
            final ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // Each row's first child holds the title and note text views, and the button, when
            // there is one, is the row's last child.
            final ViewGroup texts = (ViewGroup) row.getChildAt(0);
            final View last = row.getChildAt(row.getChildCount() - 1);
            lines.add(((TextView) texts.getChildAt(0)).getText() + " / "
                    + ((TextView) texts.getChildAt(1)).getText() + " / "
                    + (last instanceof Button ? ((Button) last).getText() : ""));
            // One entry is added per line, null when the row has no button, so an index found in
            // the lines picks that row's button.
            buttons.add(last instanceof Button ? (Button) last : null);
        }
        return lines;
    }

    @Test
    public void theSettingsOpenTheScreenAndAPackAskedForThereIsSwitchedOnAtTheNextField()
            throws Exception {
        // The keyboard gets a signature and the store's package as its install source; the pack
        // installed later carries the same signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("01")};
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(),
                "com.android.vending", "com.android.vending");
        RichInputMethodManagerTest.register(app);

        final SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final PreferenceFragment f = (PreferenceFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        // performClick is reached through reflection and is passed the fragment's preference
        // screen.
        ReflectionHelpers.callInstanceMethod(Preference.class,
                f.findPreference("screen_ours_add_language"), "performClick",
                ClassParameter.from(PreferenceScreen.class, f.getPreferenceScreen()));
        // The click only records the intent; the screen is then built from that same intent.
        final Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(AddLanguageActivity.class.getName(), open.getComponent().getClassName());

        AddLanguageActivity screen = Robolectric.buildActivity(AddLanguageActivity.class, open)
                .setup().get();
        final List<Button> buttons = new ArrayList<>();
        final List<String> lines = rows(screen, buttons);
        // Portuguese (Portugal) has its dictionary built in; Brazil's comes with the pack.
        final int row = lines.indexOf(
                "Português (Brasil) · Portuguese (Brazil) / From Google Play / Add (15 MB)");
        assertTrue(lines.toString(), row >= 0);
        // Add must open the store's details page for the pack's package id, given as a market URI.
        buttons.get(row).performClick();
        assertEquals("market://details?id=" + PT,
                shadowOf(screen).getNextStartedActivity().getData().toString());

        // The store installs the pack, signed like the keyboard.
        final File apk = tmp.newFile();
        // The pack's file is a zip holding one entry, assets/langdata/pt.txt, with nothing written
        // to it; the try block closes and finishes the zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/langdata/pt.txt"));
        }
        final PackageInfo pack = new PackageInfo();
        pack.packageName = PT;
        pack.versionCode = 1;
        pack.signatures = new Signature[] {new Signature("01")};
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = PT;
        pack.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(pack);
        // The package-added broadcast carries a package URI naming the pack, and idling the main
        // looper lets its receivers run before the checks.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", PT, null)));
        shadowOf(Looper.getMainLooper()).idle();

        // The toast is read only after a new text field is opened, since the language is expected
        // to be switched on at that field.
        new Typist(InputType.TYPE_CLASS_TEXT);
        assertEquals("Languages turned on: Portuguese (Brazil)",
                ShadowToast.getTextOfLatestToast());
        // The screen is rebuilt from the same intent, and the row's note and button must now read
        // "Language pack installed" and "Turn on" in place of the store text and "Add (15 MB)".
        screen = Robolectric.buildActivity(AddLanguageActivity.class, open).setup().get();
        final List<String> after = rows(screen, new ArrayList<>());
        assertTrue(after.toString(), after.contains(
                "Português (Brasil) · Portuguese (Brazil) / Language pack installed / Turn on"));
    }
}
