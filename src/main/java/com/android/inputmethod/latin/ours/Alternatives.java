package com.android.inputmethod.latin.ours;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.inputmethod.latin.Dictionary;
import com.android.inputmethod.latin.SuggestedWords;

import java.util.ArrayList;
import java.util.List;

import touches.AltRing;
import touches.TailDiff;

/**
 * Offering what the user once wrote in place of a suggestion: the word
 * they replaced, and the word they typed before a correction.
 *
 * This file is a thin bridge to the ring of recent words. Nothing is
 * recorded while the private core is not ready or privacy blocks it, and
 * everything is forgotten when the screen goes off.
 */
public final class Alternatives {

    public static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

    /**
     * One ring per process, shared by every caller.
     */
    private static final AltRing sRing = new AltRing();

    private Alternatives() {
    }

    static boolean recording() {
        return OursCe.ready() && !Privacy.blocked();
    }

    /** A normal word was finished: remember it in the ring. */
    public static void committed(String word, int point, String before,
                                 SuggestedWords engine, boolean engineFirst) {
        // Always passed on, whether or not the ring records.
        Languages.committedWord(word);
        if (!recording()) return;
        // Null and emoji words are not recorded.
        if (word == null || EmojiSuggest.isEmoji(word)) return;
        // The single-word, non-emoji suggestions that were on offer, in order.
        List<String> slots = new ArrayList<>();
        if (engine != null) {
            for (int i = 0; i < engine.size(); i++) {
                SuggestedWords.SuggestedWordInfo info = engine.getInfo(i);
                if (info == null || info.mWord == null) continue;
                if (EmojiSuggest.isEmoji(info.mWord)) continue;
                // Multi-word suggestions are left out of the slots.
                if (info.mWord.indexOf(' ') >= 0) continue;
                slots.add(info.mWord);
            }
        }
        sRing.committed(word, point, before, slots, engineFirst);
    }

    /**
     * A word was corrected: remember each replaced word with its replacement
     * for the move back.
     */
    public static TailDiff.Change recorrected(String preW, String postW, int m) {
        // The change is computed and returned even when nothing is recorded.
        TailDiff.Change hit = TailDiff.of(preW, postW, m);
        if (hit == null || !recording()) return hit;
        String[] pairs = TailDiff.pairs(preW, postW);
        // pairs alternates old and new words; an odd trailing element is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            sRing.replaced(pairs[i], pairs[i + 1]);
        }
        return hit;
    }

    /**
     * Add the remembered alternatives that are not blocked and not already
     * offered. Returns the updated count.
     */
    public static int addTo(ArrayList<SuggestedWords.SuggestedWordInfo> offer,
                            String prev, int point, int priority) {
        if (offer == null || !recording()) return priority;
        for (String word : sRing.lookup(prev, point)) {
            // Blocked words are never added, even when the ring holds them.
            if (MyWords.isBlocked(word)) continue;
            boolean present = false;
            for (SuggestedWords.SuggestedWordInfo item : offer) {
                if (word.equals(item.mWord)) { present = true; break; }
            }
            if (present) continue;
            // Each added word scores one lower than the last: starting from priority 0, the scores
            // are 17, 16, 15.
            priority++;
            offer.add(new SuggestedWords.SuggestedWordInfo(word, "",
                    18 - priority, SuggestedWords.SuggestedWordInfo.KIND_RESUMED,
                    Dictionary.DICTIONARY_RESUMED,
                    SuggestedWords.SuggestedWordInfo.NOT_AN_INDEX,
                    SuggestedWords.SuggestedWordInfo.NOT_A_CONFIDENCE));
        }
        return priority;
    }

    /**
     * Move the stored original, when it is among the offered words after the
     * first, one place to the left.
     */
    public static void wasToLeft(ArrayList<SuggestedWords.SuggestedWordInfo> offer,
                                 String prev, int point) {
        if (offer == null || !recording()) return;
        String was = sRing.wasOf(prev, point);
        if (was == null) return;
        // Starts at 1, so the first offered word keeps its place.
        for (int i = 1; i < offer.size(); i++) {
            if (was.equals(offer.get(i).mWord)) {
                SplitTyped.moveLeft(offer, i);
                return;
            }
        }
    }

    /** The ring's split of a written word at a point. */
    static Object[] splitTyped(String written, int point) {
        return sRing.splitTyped(written, point);
    }

    /** Forgets all remembered words and edits. */
    public static void forget() {
        // Also clears the other per-edit stores, so a screen-off leaves no recent words behind.
        sRing.clear();
        ReplacedWord.forget();
        PhraseSlot.forget();
        EditUndo.forget();
        SplitTyped.forget();
    }

    /** Switching the screen off clears the state. */
    private static BroadcastReceiver sScreen;

    /** Idempotent: the receiver is registered once per process. */
    public static synchronized void watchScreen(Context ctx) {
        // A null ctx registers nothing, and a later call can still register.
        if (sScreen != null || ctx == null) return;
        sScreen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    forget();
                }
            }
        };
        try {
            // Registered on the application context so it lives as long as the process.
            ctx.getApplicationContext().registerReceiver(
                    sScreen, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        } catch (RuntimeException e) {
            // Reset to null so a later call tries again.
            sScreen = null;
        }
    }
}
