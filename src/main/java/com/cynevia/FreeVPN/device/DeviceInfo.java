package com.cynevia.FreeVPN.device;

import com.cynevia.FreeVPN.Prefs;

import java.util.UUID;

public class DeviceInfo {
    /**
     * One id for this install, made on the first call and kept in Prefs.
     */
    public static String getUuid() {
        String uuid = Prefs.getInstance().get("UUID");
        // Relies on Prefs.get giving an empty string, never null, for a missing key.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            Prefs.getInstance().put("UUID", uuid);
        }
        return uuid;
    }
}
