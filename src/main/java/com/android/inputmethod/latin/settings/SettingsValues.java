package com.android.inputmethod.latin.settings;

/** The current settings. Its fields come with the settings work; for now only the type exists. */
public class SettingsValues {
}
