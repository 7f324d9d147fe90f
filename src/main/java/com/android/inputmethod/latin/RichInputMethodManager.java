package com.android.inputmethod.latin;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.android.inputmethod.latin.utils.SubtypeLocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This keyboard's entry in the system's input method list, its enabled subtypes and its current
 * subtype. The answers are cached: the same objects come back until refreshSubtypeCaches(), which
 * the keyboard calls when the system reports a change of subtype or of the enabled set
 * (LanguagesDicts tells a change by identity).
 */
public final class RichInputMethodManager {
    private static final RichInputMethodManager sInstance = new RichInputMethodManager();

    private volatile Context mContext;
    private InputMethodManager mImm;

    private boolean mInfoLooked;
    private InputMethodInfo mInfo;
    /** The enabled subtypes with and without the ones the system selects implicitly. */
    private List<InputMethodSubtype> mEnabledImplicit;
    private List<InputMethodSubtype> mEnabledExplicit;
    private RichInputMethodSubtype mCurrent;

    private RichInputMethodManager() {}

    /** Safe to call again: only another application context starts afresh. */
    public static void init(final Context context) {
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        SubtypeLocaleUtils.init(app);
        synchronized (sInstance) {
            if (sInstance.mContext == app) return;
            sInstance.mImm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
            sInstance.mContext = app;
            sInstance.refreshSubtypeCaches();
        }
    }

    /** Throws IllegalStateException before init. */
    public static RichInputMethodManager getInstance() {
        if (sInstance.mContext == null) throw new IllegalStateException("init was not called");
        return sInstance;
    }

    public InputMethodManager getInputMethodManager() {
        return mImm;
    }

    public synchronized void refreshSubtypeCaches() {
        mInfoLooked = false;
        mInfo = null;
        mEnabledImplicit = null;
        mEnabledExplicit = null;
        mCurrent = null;
    }

    /** Null while the system does not list this keyboard. */
    public synchronized InputMethodInfo getInputMethodInfoOfThisIme() {
        if (!mInfoLooked) {
            mInfoLooked = true;
            for (final InputMethodInfo info : mImm.getInputMethodList()) {
                if (info.getPackageName().equals(mContext.getPackageName())) mInfo = info;
            }
        }
        return mInfo;
    }

    public synchronized List<InputMethodSubtype> getMyEnabledInputMethodSubtypeList(
            final boolean allowsImplicitlySelected) {
        List<InputMethodSubtype> list = allowsImplicitlySelected ? mEnabledImplicit : mEnabledExplicit;
        if (list == null) {
            final InputMethodInfo info = getInputMethodInfoOfThisIme();
            final List<InputMethodSubtype> system = info == null ? null
                    : mImm.getEnabledInputMethodSubtypeList(info, allowsImplicitlySelected);
            // A new list each time, so a refresh is seen as a change even when both are empty. No
            // answer from the system (null) counts as none.
            list = system == null ? new ArrayList<>() : new ArrayList<>(system);
            if (allowsImplicitlySelected) mEnabledImplicit = list; else mEnabledExplicit = list;
        }
        return list;
    }

    /**
     * The system's current subtype when it is one of this keyboard's, else the first subtype of
     * method.xml; null while the system does not list this keyboard.
     */
    public synchronized RichInputMethodSubtype getCurrentSubtype() {
        if (mCurrent == null) {
            final InputMethodInfo info = getInputMethodInfoOfThisIme();
            if (info == null || info.getSubtypeCount() == 0) return null;
            InputMethodSubtype subtype = info.getSubtypeAt(0);
            final InputMethodSubtype system = mImm.getCurrentInputMethodSubtype();
            for (int i = 0; system != null && i < info.getSubtypeCount(); i++) {
                if (system.equals(info.getSubtypeAt(i))) subtype = info.getSubtypeAt(i);
            }
            mCurrent = new RichInputMethodSubtype(subtype);
        }
        return mCurrent;
    }

    public Locale getCurrentSubtypeLocale() {
        final RichInputMethodSubtype subtype = getCurrentSubtype();
        return subtype == null ? null : subtype.getLocale();
    }
}
