/*
 * A fixed table of per-language tuning rows, keyed by language code, with static helpers that look
 * up a row and answer questions about it. Every row-based helper first finds the row by a linear
 * scan of ROWS. The tap-gate methods swap the incoming gate for the row's bar only when four
 * things hold: the row exists, its kind is not CTX, the switch "tap.row" is on for that language,
 * and the incoming value is the cross-language 0.185. The length-aware variant can then shrink
 * that bar further for long words. The swipe and pairing helpers read the row's swipe string or
 * maxBytes flag, or ask LangRules about a switch.
 */
package dravilio;

/**
 * Per-language parameter table, one row per language.
 *
 * Only the tap gate moves from the cross-language 0.185 to each row's
 * bar, under the switch "tap.row".  Switch off, or a language off the table,
 * = the 0.185 bar.
 */
public final class LangRows {
    /**
     * No instances are ever made; every member is static and read through the class name.
     */
    private LangRows() {}

    /** The cross-language tap gate; only this value is replaced by a row's bar. */
    public static final float MODEST = 0.185f;

    /**
     * Of these kinds, only CTX changes a result in this class. A CTX row makes both threshold
     * methods return the incoming gate untouched, so ga's bar is never handed out.
     */
    public enum Tap { BAR, ROW14, FLOOR, OUTWEIGH, CTX }

    /**
     * One language's numbers. Every field is final and set once by the constructor, so a row
     * cannot be changed after the table is built.
     */
    public static final class Row {
        /**
         * The lookup key is matched by exact, case-sensitive equality in row(). Alias codes such
         * as no and nb are separate rows, so changing one language's numbers means editing each
         * alias row too.
         */
        public final String lang;
        public final Tap tap;
        /**
         * Replaces 0.185 in threshold. For example, ru's 0.02 comes back when the incoming gate is
         * 0.185 and "tap.row" is on.
         */
        public final float bar;     // tap gate
        /**
         * Differs by tap kind. ROW14 rows carry 2.0, while nl and tr carry 80.0, which nl's source
         * text ties to a byte gap of 80.
         */
        public final double margin;
        public final double sigma;
        public final int topN;
        /**
         * Set only on non-ROW14 rows: it 40, nl 80, tr 60, ro 80. Every ROW14 row and ga hold 0.
         */
        public final int floor;
        /**
         * Only it, an OUTWEIGH row, has a non-zero ratio (0.3). Every other row has 0.0.
         */
        public final double ratio;
        /**
         * Reported by maxBytes(lang). Of the 43 rows, 11 set it: pt, ru, nl, sv, da, nb, hr, sl,
         * tr, ro and no.
         */
        public final boolean maxBytes;
        /** Swipe dial settings as comma-separated key=value pairs; empty when none. */
        public final String swipe;
        /** Where the row's numbers come from. */
        public final String source;

        /**
         * The constructor is package-private, so new rows are built only inside dravilio.
         */
        Row(String lang, Tap tap, float bar, double margin, double sigma,
                int topN, int floor, double ratio, boolean maxBytes,
                String swipe, String source) {
            // The arguments are stored as given, with no checks. A row whose lang is null would
            // throw NullPointerException in row()'s scan once the loop reached it, and a null
            // swipe would pass straight out of swipeNumbers.
            this.lang = lang;
            this.tap = tap;
            this.bar = bar;
            this.margin = margin;
            this.sigma = sigma;
            this.topN = topN;
            this.floor = floor;
            this.ratio = ratio;
            this.maxBytes = maxBytes;
            this.swipe = swipe;
            this.source = source;
        }
    }

    /**
     * The table.  A "(LA1: same row as X)" source means the row carries the
     * same numbers as language X's row.
     */
    public static final Row[] ROWS = {
        new Row("pt", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, true, "wStart=1.3,wEnd=0.6,missLand=2.4,re=3,seShort=1,wLen=10,turnWin=0.7,sig=0.96,lam=0.8",
                "lang5/pt/gap/TAPS.md, SWIPES.md (Dmax); SN2 real-swipe refit 27 Nov "
                + "(open real swipes 70/30 by person file, held-out first word "
                + "+1.86 (78.11->79.98, +102/-39); gap-mining/sn2)"),
        new Row("pl", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "turnWin=0.9,sig=1.1,re=4,turnDeg=22,missLand=2.0,missCorner=0.8,lam=0.6,wStart=2.0,wLen=1",
                "lang5/pl/gap/TAPS.md (v5), SWIPES.md (S); SN2 real-swipe refit 27 Nov "
                + "(open real swipes 70/30 by person file, held-out first word "
                + "+0.92 (73.36->74.28, +113/-50); gap-mining/sn2)"),
        new Row("ru", Tap.ROW14,    0.02f,  2.0,  0.33,  6,  0,     0.0, true,  "wStart=2.0,wEnd=0.91,missLand=1.8,re=3,seShort=1,wLen=1,missCorner=0.9,turnWin=0.6,lam=0.625,turnDeg=25,sig=1.1,minGap=0.525,m8=3000,slFreq=1",
                "lang5/ru/gap/TAPS.md (L3 + swap), SWIPES.md (R10); SN2 real-swipe "
                + "refit 27 Nov (open real swipes 70/30 by person file, held-out "
                + "first word +1.58 (78.63->80.21, +223/-96); gap-mining/sn2); "
                + "SN2 round 2: lam 0.5, held-out first word +0.36 (63/34) (gap-mining/sn2/RESULTS-round2.md); "
                + "RB1 bar 0.02 (28 Nov leave-one-out on t42 host phone-keys taps, best of 0-0.25 picked on half the items: held half +16/-1 taps, +39/-3 sentences; gap-mining/rule-ablation/taprow); "
                + "RK3 29 Nov: wEnd 0.91, lam 0.625, minGap 0.525, picked on real swipes (neuroswipe 1/3), confirmed on neuroswipe other 2/3 (+143/-71) and open real swipes held-out (+68/-40) (gap-mining/dials/hbru-check); "
                + "SL1 ru on top of RK3 29 Nov (m8 3000, slFreq 1; open real ru held-out 4,519: +21/-9, 85.73->85.99; gap-mining/dials/hbru-check)"),
        new Row("it", Tap.OUTWEIGH, 0.067f, 0.0,  0.0,   0,  40,    0.3,   false, "wStart=1.6,sig=0.8,missLand=2.3,turnDeg=22,turnWin=0.7", "lang5/it/gap/TAPS.md (A), SWIPES.md (S5)"),
        new Row("nl", Tap.FLOOR,    0.1f,   80.0, 0.0,   0,  80,    0.0,   true,  "wStart=2.0,missLand=1.8,missCorner=0.9,turnWin=0.6,lam=0.6,re=3,wEnd=1.6,wLen=5",
                "lang5/nl/gap/TAPS.md (L3), SWIPES.md (max-C); FG1 byte gap 80 "
              + "(margin column; X7 pack taps, gap-mining/fg1); SN2 real-swipe "
              + "refit 27 Nov (open real swipes 70/30 by person file, held-out "
              + "first word +2.43 (82.26->84.69, +98/-28); gap-mining/sn2)"),
        new Row("sv", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, true, "wStart=1.6,wEnd=0.8,missLand=3.0,re=2.2,seShort=1,wLen=10,turnWin=0.7,sig=0.8,lam=0.6", "lang10/sv/PHONE-KIT.md; XLC2 swipe (xl1/C/C2 RESULTS.md)"),
        new Row("da", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, true, "wStart=1.6,wEnd=0.6,missLand=1.8,re=3,seShort=1,wLen=1,missCorner=0.9,turnWin=0.6", "lang10/da/PHONE-KIT.md"),
        new Row("nb", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, true, "wStart=2.0,missLand=3.0,missCorner=0.9,turnWin=0.6", "lang10/nb/PHONE-KIT.md; NB1 swipe row (X6T SN2, host held-out sloppy 86.3->87.7 +18/-1, clean +2/-0): gap-mining/newlangs/x6t/RESULTS.md"),
        new Row("fi", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=1.6,missLand=1.8,missCorner=0.9,turnWin=0.75,sig=0.8", "lang10/fi/PHONE-KIT.md"),
        new Row("cs", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=2.0,wEnd=0.6,missLand=2.4,re=3,seShort=1,wLen=1,turnWin=0.7,sig=0.8,lam=0.6,missCorner=0.9", "lang10/cs/PHONE-KIT.md; SN2 round 2: lam 0.6 wStart 2.0, held-out first word +0.65 (8/2) (gap-mining/sn2/RESULTS-round2.md)"),
        new Row("ca", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=1.6,wEnd=0.6,missLand=2.4,re=3,seShort=1,wLen=1,turnWin=0.7,sig=0.8,lam=0.8", "lang10/ca/PHONE-KIT.md"),
        new Row("hr", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, true,  "wStart=1.6,wEnd=0.6,missLand=2.4,re=3,seShort=1,wLen=1,turnWin=0.7,lam=0.8,sig=0.7", "lang10/hr/PHONE-KIT.md"),
        new Row("hu", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=1.6,missLand=3.0,missCorner=0.9,re=3,seShort=1,wLen=1,turnWin=0.7,sig=0.8,lam=0.8", "lang10/hu/PHONE-KIT.md"),
        new Row("sk", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=1.6,wEnd=0.6,missLand=2.4,re=3,seShort=1,wLen=1,turnWin=0.7,sig=0.8,lam=0.8", "lang10/sk/PHONE-KIT.md"),
        new Row("sl", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, true,  "wStart=1.6,wEnd=0.6,missLand=2.4,re=3,seShort=1,wLen=1,turnWin=0.7,sig=0.8,lam=0.8", "lang10/sl/PHONE-KIT.md"),
        new Row("in", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=1.6,missLand=1.8,missCorner=0.9,turnWin=0.6", "lang-id/kit-keyboard/README.md (lang.tune); TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 78.1->86.8"),
        new Row("ms", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=2.4,missLand=3.0,missCorner=0.9,turnWin=0.6,lam=1.2,re=4,sig=0.7,wEnd=0.8,wLen=5", "lang-id/kit-keyboard/README.md (lang.tune); TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 83.9->86.2; XLC swipe (xl1/C/RESULTS.md)"),
        new Row("tr", Tap.FLOOR,    0.05f,  80.0, 0.0,   0,  60,    0.0,   true,  "wStart=1.8,missCorner=0.4,missLand=3.0,re=3.0,turnWin=1.0,turnDeg=24,lam=0.6", "lang-tr/README.md; TR1 real-swipe refit 27 Nov (open real swipes, held-out first word +2.27 (55.68->57.95, +56/-16); gap-mining/tr1/RESULTS-rows.md); XLA (xl1/A/RESULTS.md) tap FG1 gap 80 83.8->84.9"),
        new Row("sw", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0,   false, "wStart=2.4,missLand=2.2,missCorner=0.9,turnWin=0.9,lam=0.8,sig=0.8,wEnd=0.6,wLen=1", "lang9/sw/PHONE-KIT.md (levers 1, 2); TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 81.9->87.0; XLC swipe (xl1/C/RESULTS.md)"),
        new Row("tl", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=1.6,missLand=1.8,missCorner=0.7,turnWin=0.8", "lang9/tl/PHONE-KIT.md (lever 5); TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 79.5->83.7"),
        new Row("ro", Tap.FLOOR,    0.12f,  0.0,  0.0,   0,  80,    0.0,   true,  "wStart=1.6,missLand=1.8,missCorner=0.9,turnWin=0.6", "lang9/ro/PHONE-KIT.md (section 4: T 80, B 0.12, max bytes)"),
        new Row("es", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.6,re=4,sig=1.1,wEnd=1.6,wStart=2.0",                                "lang-pair (row 14 defaults; English+Spanish switch set and es-taps dev, lang-pair/README.md); SN2 real-swipe refit 27 Nov (open real swipes 70/30 by person file, held-out first word +4.37 (73.11->77.48, +1083/-258); gap-mining/sn2)"),
        new Row("de", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.6,sig=1.1,wEnd=2.0,wStart=1.3,m8=3000,shortlist=600,slFreq=1",       "lang-de-taps (row 14 defaults; host h2h2 taps +240/-21); SN2 real-swipe refit 27 Nov (open real swipes 70/30 by person file, held-out first word +0.53 (78.11->78.64, +160/-107); gap-mining/sn2); SL1 shortlist 28 Nov (m8 3000, shortlist 600, slFreq 1; real held-out: open real-swipe later batch +21/-4 of 6,000; h2h2 guard 0/0; gap-mining/shortlist)"),
        new Row("fr", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.6,wStart=1.8",                                                      "lang-de-taps (row 14 defaults; AZERTY lang-fr-h2h2 host taps +161/-27); SN2 round 2: lam 0.6 wStart 1.8, open real swipes flat, h2h2 heavy +0.81 (18/4), clean +0.46 (8/0) (gap-mining/sn2/RESULTS-round2.md)"),
        new Row("ga", Tap.CTX,      MODEST, 0.0,  0.0,   0,  0,     0.0, false, "",                                                                        "lang-ga/kit-keyboard/README.md"),
        new Row("el", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.6,re=3,wEnd=0.6,wStart=2.0",                                        "swipe only (tap.row off: stock AOSP taps); lang-easy6 X6R2 SN2 on fixed Greek input, open real swipes, gesture-id split: held-out first word +2.8 (+22/-8), lane-5 guard +9/-5; XLA (xl1/A/RESULTS.md) tap row on 76.1->90.6"),
        new Row("uk", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.6,wStart=1.8",                                                      "swipe only (tap.row off: stock AOSP taps); hb-langs/easy6 SN2 round 2, open real swipes, gesture-id split, small set: held-out first word +1.9; TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 78.0->93.1"),
        new Row("iw", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.5,wStart=2.4,sig=0.7,turnWin=0.9,wEnd=1.6",                          "swipe only (tap.row off: stock AOSP taps); hb-langs/easy6 SN2 round 2, open real swipes, gesture-id split, small set: held-out first word +6.3; TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 74.6->88.0; XLC2 swipe (xl1/C/C2 RESULTS.md)"),
        new Row("fa", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.6,wStart=1.8",                                                      "swipe only (tap.row off: stock AOSP taps); hb-langs/easy6 SN2 round 2, open real swipes, gesture-id split, small set: held-out first word +3.3; TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 72.7->89.5"),
        new Row("ar", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.5,missLand=1.8,re=4,sig=0.8,turnWin=0.9,wEnd=0.6,wLen=5,wStart=2.0", "TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 58.0->81.0; XLC2 swipe (xl1/C/C2 RESULTS.md)"),
        new Row("bn", Tap.ROW14,    0.05f,  2.0,  0.33,  6,  0,     0.0, false, "",
                "TP2 tap row, host held-out taps: gap-mining/newlangs/tp2/RESULTS.md 37.8->50.4"),
        new Row("hi", Tap.ROW14,    0.067f, 2.0,  0.45,  6,  0,     0.0, false,                                                                            "", "TP2 tap row, host held-out taps: gap-mining/newlangs/tp2/RESULTS.md 46.2->62.3"),
        new Row("mr", Tap.ROW14,    0.067f, 2.0,  0.45,  6,  0,     0.0, false,                                                                            "", "TP2 tap row, host held-out taps: gap-mining/newlangs/tp2/RESULTS.md 37.2->49.9"),
        new Row("pa", Tap.ROW14,    0.067f, 2.0,  0.45,  6,  0,     0.0, false,                                                                            "", "TP2 tap row, host held-out taps: gap-mining/newlangs/tp2/RESULTS.md 37.2->48.6"),
        new Row("ta", Tap.ROW14,    0.05f,  2.0,  0.33,  6,  0,     0.0, false,                                                                            "", "TP2 tap row, host held-out taps: gap-mining/newlangs/tp2/RESULTS.md 6.9->17.5"),
        new Row("te", Tap.ROW14,    0.05f,  2.0,  0.33,  6,  0,     0.0, false,                                                                            "", "TP2 tap row, host held-out taps: gap-mining/newlangs/tp2/RESULTS.md 16.9->22.6"),
        new Row("th", Tap.ROW14,    0.067f, 2.0,  0.45,  6,  0,     0.0, false, "missLand=2.4,wEnd=1.3,wLen=1,wStart=2.4", "TP2 tap row, host held-out taps: gap-mining/newlangs/tp2/RESULTS.md 62.1->79.1; XLC swipe (xl1/C/RESULTS.md)"),
        new Row("ur", Tap.ROW14,    0.067f, 2.0,  0.45,  6,  0,     0.0, false, "lam=1.2,missLand=3.0,turnWin=0.7,wLen=1,wStart=2.4",                     "TP2 tap row, host held-out taps: gap-mining/newlangs/tp2/RESULTS.md 56.8->79.6; UR1 swipe row (host SN2, held-out sloppy 86.1->90.5): gap-mining/newlangs/host/hr2/ur-sn2/README.md"),
        new Row("vi", Tap.ROW14,    0.05f,  2.0,  0.33,  6,  0,     0.0, false, "",
                "XLA (xl1/A/RESULTS.md) tap ROW14 bar 0.05 20.0->47.2"),
        // Alternate language codes carrying the same numbers as nb, in, tl and iw.
        new Row("no", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, true,  "wStart=2.0,missLand=3.0,missCorner=0.9,turnWin=0.6", "lang10/nb/PHONE-KIT.md; NB1 swipe row (X6T SN2, host held-out sloppy 86.3->87.7 +18/-1, clean +2/-0): gap-mining/newlangs/x6t/RESULTS.md (LA1: same row as nb)"),
        new Row("id", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=1.6,missLand=1.8,missCorner=0.9,turnWin=0.6", "lang-id/kit-keyboard/README.md (lang.tune); TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 78.1->86.8 (LA1: same row as in)"),
        new Row("fil", Tap.ROW14,   0.067f, 2.0,  0.33,  6,  0,     0.0, false, "wStart=1.6,missLand=1.8,missCorner=0.7,turnWin=0.8", "lang9/tl/PHONE-KIT.md (lever 5); TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 79.5->83.7 (LA1: same row as tl)"),
        new Row("he", Tap.ROW14,    0.067f, 2.0,  0.33,  6,  0,     0.0, false, "lam=0.5,wStart=2.4,sig=0.7,turnWin=0.9,wEnd=1.6", "swipe only (tap.row off: stock AOSP taps); hb-langs/easy6 SN2 round 2, open real swipes, gesture-id split, small set: held-out first word +6.3; TP1 tap row (ROW14 defaults), host held-out taps: gap-mining/newlangs/tp1/RESULTS.md 74.6->88.0; XLC2 swipe (xl1/C/C2 RESULTS.md) (LA1: same row as iw)"),
    };

    /**
     * Every lookup helper funnels through this linear scan over ROWS. It returns null for a null
     * code or one not in the table. The match is case-sensitive, so row("PT") is null even though
     * "pt" is present.
     */
    public static Row row(String lang) {
        if (lang == null) return null;
        // The first match wins. Each code in the table is unique, so a duplicate added later would
        // be shadowed by the earlier row.
        for (Row r : ROWS) if (r.lang.equals(lang)) return r;
        return null;
    }

    /** The tap gate applies to lang: switch on and lang on the table. */
    public static boolean tapOn(String lang) {
        // The table check comes first, and && stops early. So LangRules.on is asked about
        // "tap.row" only for languages that have a row, and never for a null code.
        return row(lang) != null && LangRules.on("tap.row", lang);
    }

    /** The gate for lang when the row applies; else the incumbent.  Only the
     * modest bar yields: any other incoming threshold is returned as is. */
    public static float threshold(String lang, float current) {
        // The checks run in a fixed order: row present, kind not CTX, switch on, then incoming
        // value. The first one that fails returns current untouched. tapOn repeats the row scan.
        Row r = row(lang);
        // The float equality uses a 1e-4 tolerance, so 0.185f matches while 0.2f (off by 0.015)
        // falls through and returns 0.2f. Any caller that has already changed the gate keeps its
        // own value.
        if (r == null || r.tap == Tap.CTX || !tapOn(lang)
                || Math.abs(current - MODEST) > 1e-4f) return current;
        // For a ROW14 or FLOOR row this is simply the stored bar. For example, pt gives 0.067 and
        // nl gives 0.1.
        return r.bar;
    }

    /** Long-word gate: halve the bar per letter past length four. */
    public static final double LEN_DECAY = 0.5;
    public static final int LEN_CUT = 4;

    /** As {@link #threshold(String, float)}, with the row's bar lowered for
     * words longer than four letters under the switch "tap.len_bar". */
    public static float threshold(String lang, float current, int len) {
        // These are the same four gate checks as the two-argument threshold, in the same order.
        // Anything that fails them returns current, so length never affects a gate this class does
        // not own.
        Row r = row(lang);
        if (r == null || r.tap == Tap.CTX || !tapOn(lang)
                || Math.abs(current - MODEST) > 1e-4f) return current;
        // Words of four letters or fewer get the plain bar. This includes a zero or negative len.
        // The "tap.len_bar" switch is consulted only when len is above four.
        if (len <= 4 || !LangRules.on("tap.len_bar", lang)) return r.bar;
        // The bar halves once per letter beyond four. For example, pt (0.067) at len 6 gives 0.067
        // × 0.5² = 0.01675. A very large len drives the product below the smallest float, and it
        // rounds to 0f after the cast.
        return (float) (r.bar * java.lang.Math.pow(0.5, len - 4));
    }

    /** The row's swipe dial settings, or "" when lang is off the table. */
    public static String swipeNumbers(String lang) {
        // The "swipe.fitted" switch is not consulted here. That check is fittedSwipe's job, and
        // the caller must make it separately.
        Row r = row(lang);
        if (r == null) return "";
        // This also yields "" for rows with empty swipe settings (ga, bn, hi, mr, pa, ta, te, vi).
        // So an empty result does not by itself show that the language is missing from the table.
        return r.swipe;
    }

    /** Whether the fitted swipe dials apply to lang (switch "swipe.fitted"). */
    public static boolean fittedSwipe(String lang) {
        // Unlike tapOn, this does not look in ROWS at all. A null code is mapped to false before
        // LangRules is asked, and any other code is decided by the switch alone.
        return lang != null && LangRules.on("swipe.fitted", lang);
    }

    /** Whether lang runs with English as second language (switch "pair.english_second"). */
    public static boolean englishSecond(String lang) {
        // Like fittedSwipe, this skips the table. Only null is screened out here; every other code
        // is left to LangRules' "pair.english_second" switch.
        return lang != null && LangRules.on("pair.english_second", lang);
    }

    /** Whether lang's row has the max-bytes flag set. */
    public static boolean maxBytes(String lang) {
        // No switch is consulted. A null code, or one not in the table, gives false because row()
        // returns null for it.
        Row r = row(lang);
        return r != null && r.maxBytes;
    }
}
