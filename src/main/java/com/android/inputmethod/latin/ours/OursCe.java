package com.android.inputmethod.latin.ours;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Moves what the keyboard has learned, and the personalisation settings, from
 * the device-protected storage to the credential-encrypted storage once the
 * user has unlocked for the first time ([OursCeMove] does the files).
 */
public final class OursCe {
	private OursCe() {
		/* not built */
	}

	private static final String TAG = "OursCe";

	/** The SharedPreferences file the personal keys live in once they are in CE storage. */
	public static final String PERSONAL_PREFS = "ours_personal";

	/** Keys moved out of the default preferences into [PERSONAL_PREFS]. */
	public static final String[] PERSONAL_KEYS = {
			"pref_personalisation_level",
			"pref_personalisation_offsets",
			"pref_personalisation_once_words",
			"pref_ours_nocaps_apps",
			"pref_ours_nocaps_upgrade",
			"pref_ours_levels3_caps",
			"pref_ours_levels3",
			"pref_personalisation_level_applied",
			"pref_ours_oneswitch",
			"pref_key_use_personalized_dicts" };

	/** SharedPreferences files moved from DE to CE storage as a whole. */
	public static final String[] PERSONAL_PREF_FILES = {
			"ours_learned_page" };

	/** Databases moved from DE to CE storage. */
	public static final String[] PERSONAL_DATABASES = {};

	/* A host that sets the system property ours.fixce.unlocked to "1" counts as ready from the start. */
	private static final boolean HOST_UNLOCKED = "1".equals(
			System.getProperty("ours.fixce.unlocked"));

	private static volatile Context sApp;

	/* Cached once the credential-encrypted context could be had. */
	private static volatile Context sCe;

	/** The credential-encrypted context, or null if there is none. */
	static Context ce() {
		Context c = sCe;
		if (c != null) {
			return c;
		}
		// Only a non-null context is cached, so a null result is asked for again on the next call.
		c = OursStorage.personal(sApp);
		if (c != null) {
			sCe = c;
		}
		return c;
	}

	static Context app() {
		return sApp;
	}

	/** The device-protected storage context for the given context. */
	public static Context de(Context c) {
		return OursStorage.device(c);
	}

	/** Set once the first unlock has been handled. */
	private static volatile boolean sReady;

	public static boolean ready() {
		// With the host flag set, ready() is true before unlockNow() has run.
		return sReady || HOST_UNLOCKED;
	}

	/** The credential-encrypted files folder once ready, else null. */
	public static File filesDir(Context c) {
		return ready() ? ceFilesDir(c) : null;
	}

	private static final int FILES = 0;
	private static final int NO_BACKUP = 1;
	private static final int CACHE = 2;

	/** Folder names under the data dir, indexed by FILES, NO_BACKUP and CACHE. */
	private static final String[] NAMES = {
			"files", "no_backup", "cache" };

	/*
	 * Before the first unlock is handled the folder is built from the data dir
	 * instead of being asked from the context.
	 */
	private static File ceDir(Context c, int slot) {
		// Lets the folder getters work before start() has set the application context.
		if (sApp == null && c != null) {
			sApp = c.getApplicationContext() != null ? c.getApplicationContext()
					: c;
		}
		final Context security = ce();
		if (security == null) {
			return null;
		}
		if (sReady) {
			return slot == FILES ? security.getFilesDir()
					: slot == NO_BACKUP ? security.getNoBackupFilesDir()
							: security.getCacheDir();
		}
		// Until sReady is set the path is only built from the data dir and never asked from the
		// context, e.g. <data dir>/no_backup for NO_BACKUP. NAMES must stay in the order of the
		// slot constants.
		return new File(security.getDataDir(), NAMES[slot]);
	}

	public static File ceFilesDir(Context c) {
		return ceDir(c, FILES);
	}

	public static File ceNoBackupDir(Context c) {
		return ceDir(c, NO_BACKUP);
	}

	public static File ceCacheDir(Context c) {
		return ceDir(c, CACHE);
	}

	/** The files folder of the device-protected storage. */
	public static File deFilesDir(Context c) {
		// The DE folder is taken from the CE context when there is one, else from the given
		// context.
		final Context from = ce() != null ? ce() : c;
		if (from == null) {
			return null;
		}
		return de(from).getFilesDir();
	}

	static int sdk() {
		try {
			return Build.VERSION.SDK_INT;
		} catch (Throwable t) {
			// A failure counts as 0, which makes prefsInCe() false.
			return 0;
		}
	}

	/** The personal SharedPreferences are kept in CE storage only from API 26 on. */
	static boolean prefsInCe() {
		return sdk() >= Build.VERSION_CODES.O;
	}

	/** The personal preferences in CE storage; null before ready or below API 26. */
	public static SharedPreferences personalPrefs() {
		final Context security = ce();
		if (!ready() || security == null || !prefsInCe()) {
			return null;
		}
		return security.getSharedPreferences(PERSONAL_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The given preferences with the personal keys served from
	 * [personalPrefs], or the given preferences as they are if there are none.
	 */
	public static SharedPreferences personal(SharedPreferences orig) {
		final SharedPreferences mine = personalPrefs();
		return mine == null ? orig : new OursCePrefs(orig, mine, PERSONAL_KEYS);
	}

	/** Run once the first unlock has been handled. */
	private static volatile Runnable sOnReady;
	/** Called with the key of a changed personal preference. */
	private static volatile Consumer<String> sOnPersonalChange;

	private static BroadcastReceiver sReceiver;
	private static Context sReceiverCtx;

	public static void start(Context c, Runnable ready,
			Consumer<String> onPersonalChange) {
		if (c == null) {
			return;
		}
		if (sApp == null) {
			sApp = c.getApplicationContext() != null ? c.getApplicationContext()
					: c;
		}
		if (ready != null) {
			sOnReady = ready;
		}
		if (onPersonalChange != null) {
			sOnPersonalChange = onPersonalChange;
		}
		// Callbacks are stored even when already ready. A ready callback given after the unlock
		// was handled is never run.
		if (sReady) {
			return;
		}
		synchronized (OursCe.class) {
			if (sReceiver == null) {
				final BroadcastReceiver r = new BroadcastReceiver() {
					@Override
					public void onReceive(Context x, Intent it) {
						if (it != null
								&& Intent.ACTION_USER_UNLOCKED
										.equals(it.getAction())) {
							poll(x);
						}
					}
				};
				try {
					sApp.registerReceiver(r,
							new IntentFilter(
									Intent.ACTION_USER_UNLOCKED));
					sReceiver = r;
					sReceiverCtx = sApp;
				} catch (RuntimeException ignored) {
					/* no receiver → the unlock is seen at the next startInput. */
					Log.w(TAG,
							"no unlock receiver; the unlock is seen at the next startInput");
				}
			}
		}
		// Checked at once too, in case the user was already unlocked before the receiver was
		// registered.
		poll(c);
	}

	/** Unregisters the unlock receiver. */
	public static void stop() {
		synchronized (OursCe.class) {
			if (sReceiver != null && sReceiverCtx != null) {
				try {
					sReceiverCtx.unregisterReceiver(sReceiver);
				} catch (RuntimeException ignored) {
				}
			}
			sReceiver = null;
			sReceiverCtx = null;
		}
	}

	private static final AtomicBoolean sRunning = new AtomicBoolean();

	/**
	 * Looks whether the user is unlocked and the unlock not yet handled; if so,
	 * handles it on a background thread.
	 */
	public static void poll(Context c) {
		if (sReady || sRunning.get()) {
			return;
		}
		final Context ctx = (c != null) ? c : sApp;
		if (ctx == null || !unlocked(ctx)) {
			return;
		}
		// The first check is only a cheap early exit. This one lets exactly one caller start the
		// thread.
		if (!sRunning.compareAndSet(false, true)) {
			return;
		}
		final Thread t = new Thread(() -> {
			try {
				unlockNow();
			} catch (RuntimeException ignored) {
				Log.w(TAG, "unlock failed");
			} finally {
				// Cleared even on failure, so a later poll can try again.
				sRunning.set(false);
			}
		}, "OursCe-unlock");
		t.setPriority(Thread.NORM_PRIORITY - 1);
		t.start();
	}

	/** Like [poll], but handles the unlock on the calling thread. */
	public static void ensure(Context c) {
		if (sReady || c == null) {
			return;
		}
		if (sApp == null) {
			sApp = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		}
		if (unlocked(c)) {
			unlockNow();
		}
	}

	static boolean unlocked(Context c) {
		return OursStorage.unlocked(c);
	}

	/**
	 * Synchronized so the poll thread and ensure() never run the move at once. The second caller
	 * sees sReady and returns true.
	 */
	static synchronized boolean unlockNow() {
		if (sReady) {
			return true;
		}
		final Context security = ce();
		if (security == null) {
			sLast = "no credential-encrypted storage in this " + OursStorage.flavour()
					+ " build: learning stays off";
			Log.w(TAG, sLast);
			return false;
		}
		final Context device = security.createDeviceProtectedStorageContext();
		final OursCeMove.Result result = OursCeMove.run(device.getDataDir(),
				security.getDataDir(), new PrefsMove(security, device));
		sLast = result.toString();
		Log.i(TAG, "first unlock: " + sLast);
		// sReady stays false and no marker is written, so the next poll or ensure() runs the whole
		// move again.
		if (!result.ok) {
			return false;
		}
		// run() returns before moveKeys when the marker exists. Keys left behind by an earlier
		// failure are moved here, and a failure only logs.
		if (result.already) {
			/* The files were moved before; the keys may still be left behind. */
			try {
				if (!new PrefsMove(security, device).moveKeys()) {
					Log.w(TAG, "personalisation keys not moved (retried next unlock)");
				}
			} catch (RuntimeException t) {
				Log.w(TAG, "personalisation keys", t);
			}
		}
		final File dir = security.getFilesDir();
		int lost = 0;
		// Each store is reset on its own, so one throwing does not stop the rest or the unlock.
		// Failures are only counted into sLast.
		try {
			History.oursCeReady(dir);
		} catch (Throwable t) {
			lost++;
			Log.w(TAG, "History reset", t);
		}
		try {
			NextWord.oursCeReset();
		} catch (Throwable t) {
			lost++;
			Log.w(TAG, "NextWord reset", t);
		}
		try {
			TouchOffsets.oursCeReset();
		} catch (Throwable t) {
			lost++;
			Log.w(TAG, "TouchOffsets reset", t);
		}
		try {
			ABTests.oursCeReset();
		} catch (Throwable t) {
			lost++;
			Log.w(TAG, "ABTests reset", t);
		}
		try {
			EmojiDial.oursCeReset();
		} catch (Throwable t) {
			lost++;
			Log.w(TAG, "EmojiDial reset", t);
		}
		try {
			EmojiSuggest.oursCeReady();
		} catch (Throwable t) {
			lost++;
			Log.w(TAG, "EmojiSuggest reset", t);
		}
		if (lost > 0) {
			sLast += ", " + lost + " store resets failed";
		}
		Personalisation.holdUntilApplied();
		// From here on ready() is true and ceDir() uses the context's own getters.
		sReady = true;
		final SharedPreferences pp = personalPrefs();
		if (pp != null) {
			/* Kept in a field: SharedPreferences holds its listeners only weakly. */
			pp.registerOnSharedPreferenceChangeListener(
					sListener = (p, k) -> {
						final Consumer<String> cb = sOnPersonalChange;
						if (cb != null) {
							cb.accept(k);
						}
					});
		}
		// The receiver is dropped only after the unlock has been handled. An earlier failure keeps
		// it, so a later unlock broadcast retries.
		stop();
		Personalisation.enforceAgain();
		// Runs on the thread that handled the unlock: the OursCe-unlock thread after poll(), or
		// the caller of ensure().
		final Runnable cb = sOnReady;
		if (cb != null) {
			cb.run();
		}
		return true;
	}

	private static SharedPreferences.OnSharedPreferenceChangeListener sListener;

	public static volatile String sLast = "not unlocked yet";

	/** Moves the personal preferences from DE to CE storage. */
	static final class PrefsMove implements OursCeMove.Prefs {
		private final Context mCe;
		private final Context mDe;

		PrefsMove(Context ce, Context de) {
			mCe = ce;
			mDe = de;
		}

		/**
		 * Copies the personal keys from the default preferences of DE and CE
		 * storage into [PERSONAL_PREFS], unless already there, and then removes
		 * them from the default preferences.
		 */
		@Override
		public boolean moveKeys() {
			// Below API 26 nothing is moved, and true lets the file move go on.
			if (!prefsInCe()) {
				return true;
			}
			// The default preferences file, named <package>_preferences.
			final String name = mDe.getPackageName() + "_preferences";
			final SharedPreferences d = mDe.getSharedPreferences(name, Context.MODE_PRIVATE);
			final SharedPreferences c = mCe.getSharedPreferences(name, Context.MODE_PRIVATE);
			final SharedPreferences p = mCe.getSharedPreferences(PERSONAL_PREFS,
					Context.MODE_PRIVATE);
			final Map<String, ?> fromDe = d.getAll();
			final Map<String, ?> fromCe = c.getAll();
			final SharedPreferences.Editor ed = p.edit();
			boolean described = false;
			boolean hadDe = false;
			boolean hadCe = false;
			for (final String s : PERSONAL_KEYS) {
				final boolean inDe = fromDe.containsKey(s);
				final boolean inCe = fromCe.containsKey(s);
				hadDe |= inDe;
				hadCe |= inCe;
				// A key already in PERSONAL_PREFS is never overwritten. When both default files
				// hold a key, the DE value wins.
				if ((inDe || inCe) && !p.contains(s)
						&& putValue(ed, s, inDe ? fromDe.get(s) : fromCe.get(s))) {
					described = true;
				}
			}
			// The keys are removed from the default files only after the copy has been committed,
			// so a failed commit leaves them for the next try.
			if (described && !ed.commit()) {
				return false;
			}
			if (hadDe) {
				final SharedPreferences.Editor e = d.edit();
				for (final String s : PERSONAL_KEYS) {
					e.remove(s);
				}
				if (!e.commit()) {
					return false;
				}
			}
			if (hadCe) {
				final SharedPreferences.Editor e = c.edit();
				for (final String s : PERSONAL_KEYS) {
					e.remove(s);
				}
				if (!e.commit()) {
					return false;
				}
			}
			return true;
		}

		@SuppressWarnings("unchecked")
		private static boolean putValue(SharedPreferences.Editor ed, String k,
				Object v) {
			if (v instanceof String) {
				ed.putString(k, (String) v);
			} else if (v instanceof Boolean) {
				ed.putBoolean(k, (Boolean) v);
			} else if (v instanceof Integer) {
				ed.putInt(k, (Integer) v);
			} else if (v instanceof Long) {
				ed.putLong(k, (Long) v);
			} else if (v instanceof Float) {
				ed.putFloat(k, (Float) v);
			} else if (v instanceof Set) {
				// Taken as a string set, the only set type SharedPreferences stores.
				ed.putStringSet(k, (Set<String>) v);
			} else {
				return false;
			}
			return true;
		}

		@Override
		public boolean moveFiles() {
			for (final String n : PERSONAL_PREF_FILES) {
				// Stops at the first failure, and run() then reports the whole move as failed.
				if (!mCe.moveSharedPreferencesFrom(mDe, n)) {
					return false;
				}
			}
			for (final String n : PERSONAL_DATABASES) {
				if (!mCe.moveDatabaseFrom(mDe, n)) {
					return false;
				}
			}
			return true;
		}
	}

}
