/*
 * Maps "settings" script calls onto Preference storage, treating the method name as the setting
 * key and params as the value. methods() lists every stored key, and set with null params deletes
 * the key.
 */
package com.velrerel.ddtv.api;

import com.velrerel.ddtv.AbstractManager;
import com.velrerel.ddtv.utils.Preference;

public class SettingsManager extends AbstractManager {
    public static final String NAME = "settings";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public boolean has(String method, String params) {
        // With both arguments null the manager itself is being probed; otherwise a key counts as
        // present only when a stored value exists.
        if(method == null && params == null)
            return true;
        return method != null && !method.isEmpty() && Preference.getSetting(method, null) != null;
    }

    @Override
    public String get(String method, String params) {
        if(method == null || method.isEmpty())
            return "";
        // params serves as the default returned when the key is absent, and "" is the default when
        // it is null.
        return params == null ?
                Preference.getSetting(method, "") :
                Preference.getSetting(method, params);
    }

    @Override
    public void set(String method, String params) {
        if(method != null && params != null)
            Preference.setSetting(method, params);
        else if(method != null)
            Preference.removeSetting(method);
    }

    @Override
    public String[] methods() {
        return Preference.getAll();
    }
}
