package com.android.inputmethod.dictionarypack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for the keyboard's private dictionary-pack broadcasts: only
 * UPDATE_NOW and INIT_AND_UPDATE_NOW are forwarded to EventHandler,
 * anything else is logged and ignored.
 */
public final class PrivateEventHandler extends BroadcastReceiver {
    private static final String TAG = "DictionaryEventHandler";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which matches neither action and is only logged.
        String action = intent == null ? null : intent.getAction();
        if (!"org.selrira.keyboard.aosp.dictionarypack.UPDATE_NOW".equals(action)
                && !"org.selrira.keyboard.aosp.dictionarypack.INIT_AND_UPDATE_NOW".equals(action)) {
            Log.w(TAG, "ignored broadcast " + action + " (private receiver: only UPDATE_NOW and INIT_AND_UPDATE_NOW)");
            return;
        }
        // The intent is passed on unchanged.
        EventHandler.forward(context, intent);
    }
}
