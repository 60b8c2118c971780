package net.nornevo.reader.utils;

import android.provider.Settings;

import net.nornevo.reader.ComicKongApp;

import java.util.UUID;

/**
 * A stable id of this device: the stored one, else ANDROID_ID, else a random one; kept in AppSettings.
 */
public class DeviceUtils {
    private DeviceUtils() {
    }

    public static synchronized String getUniqueDeviceId() {
        AppSettings settings = AppSettings.getInstance();
        String id = settings.getDeviceIdentity();
        if (AppUtils.isNullOrNotAvailable(id)) {
            id = Settings.Secure.getString(ComicKongApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (AppUtils.isNullOrNotAvailable(id)) {
            id = UUID.randomUUID().toString();
            settings.setDeviceIdentity(id);
        }
        return id;
    }
}
