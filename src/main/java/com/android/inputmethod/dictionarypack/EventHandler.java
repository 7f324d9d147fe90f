package com.android.inputmethod.dictionarypack;

import android.content.Context;
import android.content.Intent;

import com.android.inputmethod.latin.ours.LangData;

/** What a dictionary-pack event does. */
public final class EventHandler {

    private EventHandler() {
    }

    /**
     * UPDATE_NOW and INIT_AND_UPDATE_NOW: the installed language packs are read again and the
     * languages they serve drop their cached data, so their tables and dictionaries load afresh.
     */
    public static void forward(Context context, Intent intent) {
        LangData.packsChanged(context, null);
    }
}
