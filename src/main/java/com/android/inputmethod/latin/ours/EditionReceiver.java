package com.android.inputmethod.latin.ours;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-applies the edition roles when a broadcast arrives. */
public final class EditionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Editions.apply(context);
    }
}
