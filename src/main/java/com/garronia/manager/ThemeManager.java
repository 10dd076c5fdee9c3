/*
 * Carries the ThemeSpec parsed from theme.json, which screens reach through
 * MyApplication.themeManager.
 */
package com.garronia.manager;

import com.garronia.model.ThemeSpec;

/**
 * Holds the theme spec that MyApplication.initialShopAndTheme() loads.
 */
public class ThemeManager {
    public ThemeSpec spec;
}
