/*
 * Builds the settings block for saved swipes and misses, and holds helpers that this block and the
 * share provider both use. add() reads the current counts from TorleMex and Why once, then uses
 * them to label the header and enable the buttons, and wires up copy, share, delete and the
 * toggle. Copying goes through oursLastLines and oursWithMisses into oursCopySensitive, while
 * sharing is handed to TorleMexProvider. The copy count last used is kept in a static field for
 * the life of the process, so the dialog offers it again the next time the block is built.
 */
package com.android.inputmethod.latin.ours;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.PersistableBundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Locale;

/** The "Saved swipes" block: copy, share, delete. */
public final class TorleMexPage {

    /**
     * Not instantiable; every member is static.
     */
    private TorleMexPage() {}

    // Count first offered by the copy dialog; after that it offers the last
    // count that was copied.
    static final int COPY_LINES = 50;

    /**
     * Changed only by the copy dialog's Copy button. It is process-wide and not persisted, so it
     * goes back to COPY_LINES after a restart.
     */
    private static int sCopyLines = COPY_LINES;

    /**
     * Turns the dialog text into a count between 1 and the number of saved swipes. Text that does
     * not parse, including empty or null, falls back to oursFallback.
     */
    static int oursCopyCount(String oursRaw, int oursTotal, int oursFallback) {
        int oursN;
        try {
            oursN = Integer.parseInt(oursRaw == null ? "" : oursRaw.trim());
        } catch (NumberFormatException oursBad) { oursN = oursFallback; }
        // Clamps to [1, max(1, total)]: with total 120, "500" gives 120, "0" or "-3" gives 1, and
        // "abc" with fallback 50 gives 50. A total of 0 still gives 1.
        return Math.max(1, Math.min(Math.max(1, oursTotal), oursN));
    }

    // Puts the text on the clipboard marked as sensitive.
    static void oursCopySensitive(Activity oursAct, String oursLabel,
                                  String oursText, String oursDone) {
        // For null or empty text nothing is copied and no toast appears.
        if (oursText == null || oursText.isEmpty()) return;
        ClipboardManager oursCb = (ClipboardManager)
                oursAct.getSystemService(Context.CLIPBOARD_SERVICE);
        if (oursCb == null) return;
        ClipData oursData = ClipData.newPlainText(oursLabel, oursText);
        PersistableBundle oursFlags = new PersistableBundle();
        // This key is the platform's sensitive-content extra on the clip description, which asks
        // the system to hide the text in clipboard previews.
        oursFlags.putBoolean("android.content.extra.IS_SENSITIVE", true);
        oursData.getDescription().setExtras(oursFlags);
        oursCb.setPrimaryClip(oursData);
        Toast.makeText(oursAct, oursDone, Toast.LENGTH_SHORT).show();
    }

    // The last `oursLines` non-empty lines of the file in order, or null when
    // there is no file or it cannot be read.
    static String oursLastLines(File oursFile, int oursLines) {
        if (oursFile == null || !oursFile.isFile() || oursLines <= 0) return null;
        // The deque never holds more than oursLines entries, so memory stays bounded by the tail
        // asked for while the whole file is streamed.
        ArrayDeque<String> oursTail = new ArrayDeque<>();
        try (BufferedReader oursR = new BufferedReader(new InputStreamReader(
                new FileInputStream(oursFile),
                StandardCharsets.UTF_8))) {
            // readLine drops the line terminators, and blank lines are skipped so they do not use
            // up the count.
            for (String oursLine; (oursLine = oursR.readLine()) != null; ) {
                if (oursLine.isEmpty()) continue;
                oursTail.addLast(oursLine);
                // Once past the limit the oldest line goes: with oursLines 2 and lines a, b, c,
                // the deque ends as b, c.
                if (oursTail.size() > oursLines) oursTail.removeFirst();
            }
        } catch (IOException oursE) {
            return null;
        }
        // An existing file with no non-empty lines gives the empty string, not null.
        return String.join("\n", oursTail);
    }

    // The misses are appended after the swipes.
    static String oursWithMisses(Activity oursAct, String oursSwipes) {
        // Integer.MAX_VALUE takes every non-empty line of the misses file that Why.flush returns.
        String oursM = oursLastLines(Why.flush(oursAct), Integer.MAX_VALUE);
        // If either side is missing or empty, the other is returned unchanged, so no stray newline
        // is added.
        if (oursM == null || oursM.isEmpty()) return oursSwipes;
        if (oursSwipes == null || oursSwipes.isEmpty()) return oursM;
        return oursSwipes + "\n" + oursM;
    }

    // Does nothing when the swipe log is not available.
    public static void add(Activity oursAct, LinearLayout oursCol,
                            Runnable oursRefresh) {
        // init must run before available(), count() and file() are read below.
        TorleMex.init(oursAct);
        if (!TorleMex.available()) return;
        // Screen density converts the dp sizes below into pixels; for example, 48 dp is 144 px at
        // density 3.
        float d = oursAct.getResources().getDisplayMetrics().density;

        LinearLayout oursBox = new LinearLayout(oursAct);
        oursBox.setOrientation(LinearLayout.VERTICAL);
        oursBox.setPadding(0, (int) (10 * d), 0, (int) (6 * d));

        TextView oursT = new TextView(oursAct);
        oursT.setTypeface(Typeface.DEFAULT_BOLD);
        oursT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Both counts are read once here, and the listeners below use these captured values rather
        // than fresh ones.
        int oursSwipes = TorleMex.count();
        int oursMisses = Why.count(oursAct);
        StringBuilder oursT2 = new StringBuilder("Saved swipes (");
        oursT2.append(oursSwipes).append(")");
        // The misses part of the title appears only when there is at least one miss.
        if (oursMisses > 0) oursT2.append(" and misses (").append(oursMisses).append(")");
        oursT.setText(oursT2.toString());
        oursBox.addView(oursT);

        TextView oursD = new TextView(oursAct);
        oursD.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        File oursF = TorleMex.file(oursAct);
        // This size is shown in the text and also enables Delete; it is 0 when there is no log
        // file.
        long oursBytes = (oursF != null && oursF.isFile()) ? oursF.length() : 0;
        oursD.setText("Preview build only. Keeps your last "
                + "200 swipes (finger path, keys, the two "
                + "words before, the suggestions and the word that went in) "
                + "so a missed swipe can be replayed. Never from password or "
                + "private fields. Swiped words and finger paths are stored on "
                + "this phone until you turn this off or clear them. Long-press "
                + "a suggestion to see why it was picked; Wrong keeps that word "
                + "with the letters or keys you typed, the two words before and "
                + "the suggestions, on this phone until you turn this off or "
                + "clear them (last 100). Swiped words "
                + "and marked words are kept even if you then delete them: "
                + "deleted words are the misses this is for."
                + (oursBytes > 0 ? " " + String.format(Locale.getDefault(),
                        "%,d", oursBytes) + " bytes." : ""));
        oursBox.addView(oursD);

        Switch oursSw = new Switch(oursAct);
        oursSw.setText("Save my last swipes (for testing)");
        oursSw.setChecked(TorleMex.on());
        // Toggling runs the refresh callback so the page can follow.
        oursSw.setOnCheckedChangeListener((oursView, oursChecked) -> {
            TorleMex.setOn(oursAct, oursChecked);
            oursRefresh.run();
        });
        oursBox.addView(oursSw, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * d)));

        LinearLayout oursBtns = new LinearLayout(oursAct);
        oursBtns.setOrientation(LinearLayout.HORIZONTAL);
        Button oursShare = new Button(oursAct);
        oursShare.setText("Share");
        // The intent built on click may still be null, in which case nothing is started.
        oursShare.setEnabled(oursSwipes > 0 || oursMisses > 0);
        oursShare.setOnClickListener(oursView -> {
            Intent oursIt = TorleMexProvider.shareIntent(oursAct);
            if (oursIt != null) oursAct.startActivity(oursIt);
        });
        Button oursDelete = new Button(oursAct);
        oursDelete.setText("Delete");
        // A non-empty file alone also enables Delete, even when the swipe count is zero.
        oursDelete.setEnabled(oursSwipes > 0 || oursBytes > 0
                || oursMisses > 0);
        oursDelete.setOnClickListener(oursView ->
                new AlertDialog.Builder(oursAct)
                        .setMessage("Delete the saved swipes and misses?")
                        .setPositiveButton("Delete", (oursD2, oursW) -> {
                            // Only TorleMex.clear() is called before the refresh.
                            TorleMex.clear();
                            oursRefresh.run();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show());
        // With no saved swipes the misses are copied straight away; otherwise
        // a dialog asks how many swipes to copy.
        Button oursCopy = new Button(oursAct);
        oursCopy.setText("Copy…");
        oursCopy.setEnabled(oursSwipes > 0 || oursMisses > 0);
        oursCopy.setOnClickListener(oursView -> {
            if (oursSwipes == 0) {
                oursCopySensitive(oursAct, "SelriRa misses",
                        oursWithMisses(oursAct, null),
                        "Copied " + oursMisses + " misses");
                return;
            }
            EditText oursEt = new EditText(oursAct);
            oursEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            // Offers the last count used, capped at the swipes present: with sCopyLines 50 and 30
            // swipes, the field shows 30.
            oursEt.setText(String.valueOf(Math.min(sCopyLines, Math.max(1, oursSwipes))));
            oursEt.setSelectAllOnFocus(true);
            new AlertDialog.Builder(oursAct)
                    .setTitle("Copy how many saved swipes? (1 to " + oursSwipes
                            + ", newest first)")
                    .setView(oursEt)
                    .setPositiveButton("Copy", (oursD3, oursW) -> {
                        // The typed value is clamped against the swipe count captured when the
                        // block was built, with the previous count as the fallback.
                        int oursN = oursCopyCount(oursEt.getText().toString(),
                                oursSwipes, sCopyLines);
                        // Remembered so the next dialog offers this count.
                        sCopyLines = oursN;
                        // The last oursN lines of the flushed swipe log are joined with every miss
                        // line, and the toast mentions misses only when there were some.
                        oursCopySensitive(oursAct, "SelriRa saved swipes",
                                oursWithMisses(oursAct,
                                        oursLastLines(TorleMex.flush(), oursN)),
                                "Copied the last " + oursN + " saved swipes"
                                        + (oursMisses > 0 ? " and " + oursMisses
                                        + " misses" : ""));
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
        oursBtns.addView(oursShare);
        oursBtns.addView(oursCopy);
        oursBtns.addView(oursDelete);
        oursBox.addView(oursBtns);

        // Copies where the fingers landed on the keys.
        Button oursOff = new Button(oursAct);
        oursOff.setText("Copy finger positions");
        // TouchOffsets.describe() supplies the text; when it is null or empty, oursCopySensitive
        // does nothing and shows no toast.
        oursOff.setOnClickListener(oursView -> oursCopySensitive(oursAct,
                "SelriRa finger positions", TouchOffsets.describe(),
                "Copied the finger positions"));
        oursBox.addView(oursOff);

        // The block is appended at the end of the caller's column.
        oursCol.addView(oursBox);
    }

}
