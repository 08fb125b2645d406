/*
 * A singleton that builds a new map from the excluded_apps string array on each call, with every
 * value true, so a package listed twice keeps one entry.
 */
package com.cynevia.FreeVPN.manager;

import com.cynevia.FreeVPN.FreeVPNApplication;
import com.jet.vpniran.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The apps whose traffic bypasses the tunnel, keyed by package name.
 */
public class AppFilter {
    private static AppFilter instance = new AppFilter();

    private AppFilter() {
    }

    public static AppFilter getInstance() {
        return AppFilter.instance;
    }

    /**
     * Each call returns its own map, so a caller that changes it does not affect later calls.
     */
    public Map<String, Boolean> getExcludedApps() {
        Map<String, Boolean> excludedApps = new HashMap<>();
        for (String pkg : FreeVPNApplication.getContext().getResources().getStringArray(R.array.excluded_apps)) {
            excludedApps.put(pkg, true);
        }
        return excludedApps;
    }
}
