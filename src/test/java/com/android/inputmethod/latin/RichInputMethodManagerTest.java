/*
 * Registers this keyboard as the only input method that Robolectric's input method manager knows,
 * and checks how RichInputMethodManager picks and caches the current subtype. register points a
 * service entry at method.xml through its metadata and installs the resulting InputMethodInfo. The
 * test then sets up the singleton and refreshes its caches. It checks that repeated reads return
 * the same objects until the next refresh.
 */
package com.android.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RichInputMethodManagerTest {

    /** Makes this keyboard known to Robolectric's input method manager, with res/xml/method.xml. */
    static InputMethodInfo register(final Context context) throws Exception {
        final ServiceInfo si = new ServiceInfo();
        si.packageName = context.getPackageName();
        si.name = "com.android.inputmethod.latin.LatinIME";
        si.applicationInfo = context.getApplicationInfo();
        si.metaData = new Bundle();
        // "android.view.im" is the platform's metadata key for an input method's XML description,
        // so InputMethodInfo reads its subtypes from method.xml.
        si.metaData.putInt("android.view.im", R.xml.method);
        final ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = si;
        final InputMethodInfo info = new InputMethodInfo(context, ri);
        // Replaces the whole list, so this single entry is the only input method the manager
        // reports.
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setInputMethodInfoList(Collections.singletonList(info));
        return info;
    }

    @Test
    public void theCurrentSubtypeIsMethodXmlsFirstWithItsExtrasAndStaysTheSameUntilARefresh()
            throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        register(context);
        // init has to run before getInstance, which returns the singleton it sets up.
        RichInputMethodManager.init(context);
        final RichInputMethodManager rimm = RichInputMethodManager.getInstance();
        rimm.refreshSubtypeCaches();
        // The system reports no current subtype: the first of method.xml stands in.
        final RichInputMethodSubtype subtype = rimm.getCurrentSubtype();
        assertEquals("qwerty", subtype.getKeyboardLayoutSetName());
        assertEquals(Locale.US, subtype.getLocale());
        // assertSame checks for the very same object, so a second call reads the cache instead of
        // building a new subtype.
        assertSame(subtype, rimm.getCurrentSubtype());
        assertSame(rimm.getMyEnabledInputMethodSubtypeList(true),
                rimm.getMyEnabledInputMethodSubtypeList(true));
        // After a refresh the cache is rebuilt, so the subtype is a new object even though it
        // describes the same layout and locale.
        rimm.refreshSubtypeCaches();
        assertNotSame(subtype, rimm.getCurrentSubtype());
    }
}
