package com.android.inputmethod.latin;

import com.android.inputmethod.latin.ours.Shortcuts;

import java.util.ArrayList;
import java.util.List;

/**
 * Glue between the suggestion list and the user shortcuts.
 */
public final class OursShortcutsGlue {
    private OursShortcutsGlue() {}

    public static boolean matches(String typed) {
        return Shortcuts.matches(typed);
    }

    /** Places the tokens of a shortcut yield as suggestions right after
     *  slot 0 (the typed word), in yield order, removing their other
     *  copies further down the list. */
    public static void place(ArrayList<SuggestedWords.SuggestedWordInfo> suggestions,
            String yield) {
        if (suggestions == null || suggestions.isEmpty()
                || yield == null || yield.isEmpty()) return;
        // An empty token list leaves the suggestions untouched.
        List<String> tokens = Shortcuts.strip(yield);
        if (tokens.isEmpty()) return;
        // Drop other copies of the tokens; slot 0 stays as it is.
        for (int i = suggestions.size() - 1; i >= 1; i--) {
            // Walks from the end so a removal cannot shift entries still to be checked; slot 0
            // stays even when it equals a token.
            if (tokens.contains(suggestions.get(i).mWord)) suggestions.remove(i);
        }
        // Insert the tokens in yield order from slot 1 onward.
        int slot = 1;
        for (String t : tokens) {
            // Each token goes one slot after the previous one, keeping yield order from slot 1; a
            // token listed twice is inserted twice.
            suggestions.add(Math.min(slot, suggestions.size()), new SuggestedWords.SuggestedWordInfo(
                    t, "", Integer.MAX_VALUE,
                    7,
                    Dictionary.DICTIONARY_USER_SHORTCUT,
                    -1,
                    -1));
            slot++;
        }
    }
}
