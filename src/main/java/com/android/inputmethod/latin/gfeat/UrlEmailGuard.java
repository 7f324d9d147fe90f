package com.android.inputmethod.latin.gfeat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * URL/e-mail boundary policy for autocorrect. When a corrected word is
 * committed by a glue character ("./:_@"), the typed and committed forms
 * are remembered; once the rest of that token shows evidence (an '@', a
 * '/' or a known TLD label after a dot), checkEvidence returns a rewrite
 * that puts the typed form back.
 */
public final class UrlEmailGuard {

    /** True when the text has '@' or '/', or a dot followed by a known
     *  TLD label. */
    static boolean hasEvidence(String s) {
        // An '@' or '/' anywhere in the text counts on its own.
        if (s.indexOf('@') >= 0 || s.indexOf('/') >= 0) return true;
        int i = 0;
        while (i < s.length()) {
            // After each dot the following letter-digit run is the label: "x.com" checks "com",
            // "a.b.c" checks "b" then "c", and ".." gives an empty label that is skipped.
            if (s.charAt(i++) != '.') continue;
            int e = i;
            while (e < s.length() && Character.isLetterOrDigit(s.charAt(e))) e++;
            if (e > i && sLabels.contains(s.substring(i, e).toLowerCase(Locale.ROOT)))
                return true;
            i = e;
        }
        return false;
    }

    /** Drops the remembered correction. */
    public void reset() {
        mPendTyped = null;
    }

    private static final String GLUE = "./:_@";
    /**
     * Replaced whole by loadLabels; until a list loads, only '@' and '/' count as evidence.
     */
    private static volatile Set<String> sLabels = new HashSet<>();
    static {
        try (InputStream in = UrlEmailGuard.class
                .getResourceAsStream("/tld_evidence.txt")) {
            if (in != null) loadLabels(in);
        } catch (Exception ignored) { /* keep empty set */ }
    }

    /** One label per line, lowercased; blank lines and lines starting
     *  with '#' are skipped. */
    public static void loadLabels(InputStream in) throws IOException {
        Set<String> s = new HashSet<>();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        String l;
        while ((l = r.readLine()) != null) {
            l = l.trim().toLowerCase(Locale.ROOT);
            if (!l.isEmpty() && l.charAt(0) != '#') s.add(l);
        }
        // Published only after the whole stream is read, so readers never see a partial set.
        sLabels = s;
    }

    private String mPendTyped;
    private String mPendCommitted;

    /** True when the word should be kept as typed at commit: it holds an
     *  '@', or the text before ends in a glue character that is an '@'
     *  or follows a letter or digit of the same token. */
    public static boolean keepAtCommit(CharSequence before, String word) {
        if (word == null || word.isEmpty()) return false;
        if (word.indexOf('@') >= 0) return true;
        if (before == null || before.length() == 0) return false;
        char last = before.charAt(before.length() - 1);
        if (GLUE.indexOf(last) < 0) return false;
        if (last == '@') return true;
        // Walks back over punctuation to the nearest letter, digit or whitespace: "example." keeps
        // the word, " ." does not.
        for (int i = before.length() - 2; i >= 0; i--) {
            char c = before.charAt(i);
            if (Character.isWhitespace(c)) return false;
            if (Character.isLetterOrDigit(c)) return true;
        }
        return false;
    }

    /** Called for every commit. A correction committed by a glue
     *  character is remembered; nothing changes while the text before
     *  ends in a non-whitespace character. */
    public void onWordCommitted(CharSequence before, String typed, String committed, int codePoint) {
        boolean wordBefore = before != null && before.length() > 0
                && !Character.isWhitespace(before.charAt(before.length() - 1));
        // While the text before ends in a non-whitespace character, the pending correction is left
        // as is.
        if (wordBefore) return;
        // Only a correction that changed the word and was committed by a glue character is
        // remembered.
        if (codePoint != ' ' && codePoint != '\n' && codePoint != '\t' && codePoint >= 0
                && GLUE.indexOf(codePoint) >= 0 && typed != null && committed != null
                && !typed.equals(committed)) {
            mPendTyped = typed;
            mPendCommitted = committed;
            return;
        }
        // Any other commit drops the pending correction.
        mPendTyped = null;
    }

    /** Returns a rewrite restoring the typed form once the token that
     *  starts with the remembered correction shows evidence, else null. */
    public Rewrite checkEvidence(CharSequence before) {
        if (mPendTyped == null || before == null) return null;
        String s = before.toString();
        // Nothing typed after the correction yet; keep waiting.
        if (s.endsWith(mPendCommitted)) return null;
        // The latest occurrence that opens a token is used; when none exists start is -1 and the
        // pending correction is dropped below.
        int start = s.lastIndexOf(mPendCommitted);
        while (start > 0 && !Character.isWhitespace(s.charAt(start - 1)))
            start = s.lastIndexOf(mPendCommitted, start - 1);
        int end = start + mPendCommitted.length();
        // the correction must open a token and be followed by glue
        boolean inToken = start >= 0 && end < s.length() && GLUE.indexOf(s.charAt(end)) >= 0
                && (start == 0 || Character.isWhitespace(s.charAt(start - 1)));
        // Whitespace after the correction means the token ended without evidence.
        for (int i = end; inToken && i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) inToken = false;
        }
        if (!inToken) {
            mPendTyped = null;
            return null;
        }
        String token = s.substring(start);
        String tail = token.substring(mPendCommitted.length());
        // No evidence yet: the correction stays pending for the next call.
        if (!hasEvidence(tail)) return null;
        // Example: typed "teh", committed "the", text "hi the.com" gives token "the.com" and tail
        // ".com"; if "com" is a known label, 7 characters are replaced by "teh.com".
        Rewrite rewrite = new Rewrite(token.length(), mPendTyped + tail);
        mPendTyped = null;
        return rewrite;
    }

    /** Delete deleteLength characters before the cursor and insert text. */
    public static final class Rewrite {
        public final int deleteLength;
        public final String text;

        Rewrite(int deleteLength, String text) {
            this.deleteLength = deleteLength;
            this.text = text;
        }

        @Override
        public String toString() {
            // Prints as "-7+teh.com".
            return "-" + deleteLength + "+" + text;
        }
    }
}
