package com.android.inputmethod.latin.spellcheck;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.textservice.SpellCheckerService;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;

/**
 * Asks the spell checker as another app's text field does: binds the service, opens a session for
 * a locale through its binder and sends the words; the answers come back to the session's
 * listener. Shared by the tests and the start driver.
 */
public final class SpellAsk {
    private SpellAsk() {}

    /** One answer a word, in the order asked. */
    public static SuggestionsInfo[] ask(final String locale, final String... words)
            throws Exception {
        final IBinder binder = Robolectric.setupService(AndroidSpellCheckerService.class)
                .onBind(new Intent(SpellCheckerService.SERVICE_INTERFACE));
        final ClassLoader cl = binder.getClass().getClassLoader();
        final Class<?> listenerType = Class.forName(
                "com.android.internal.textservice.ISpellCheckerSessionListener", false, cl);
        final Class<?> callbackType = Class.forName(
                "com.android.internal.textservice.ISpellCheckerServiceCallback", false, cl);
        final Object[] got = new Object[2];
        final Object listener = Proxy.newProxyInstance(cl, new Class<?>[] {listenerType},
                (p, m, a) -> {
                    if (m.getName().equals("onGetSuggestions")) got[0] = a[0];
                    return null;
                });
        final Object callback = Proxy.newProxyInstance(cl, new Class<?>[] {callbackType},
                (p, m, a) -> {
                    if (m.getName().equals("onSessionCreated")) got[1] = a[0];
                    return null;
                });
        binder.getClass().getMethod("getISpellCheckerSession", String.class, listenerType,
                Bundle.class, int.class, callbackType).invoke(binder, locale, listener,
                new Bundle(), SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY
                        | SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO
                        | SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS, callback);
        final TextInfo[] asked = new TextInfo[words.length];
        for (int i = 0; i < words.length; i++) asked[i] = new TextInfo(words[i], 0, i);
        got[1].getClass().getMethod("onGetSuggestionsMultiple", TextInfo[].class, int.class,
                boolean.class).invoke(got[1], asked, 3, false);
        return (SuggestionsInfo[]) got[0];
    }
}
