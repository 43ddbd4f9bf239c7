package com.alnenor.droid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A stable id for this device: a name-based UUID of ANDROID_ID, or a random UUID when there is
 * none. The first value is kept in the "device_id.xml" preferences and returned from then on.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		final String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) {
			// A stored id always wins, so the value stays fixed even if ANDROID_ID changes later.
			// A stored string that is not a UUID makes this throw IllegalArgumentException.
			uuid = UUID.fromString(id);
		} else {
			final String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			if (DataUtils.notEmpty(androidId)) {
				// nameUUIDFromBytes is deterministic: the same ANDROID_ID always gives the same
				// UUID.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
			} else {
				uuid = UUID.randomUUID();
			}
			// commit writes synchronously, so the id is stored before the constructor returns.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}

	/**
	 * Builds a new factory on each call, so each call reads the preferences again.
	 */
	public static String getDeviceUUIDFromContext(Context context) {
		return new DeviceUuidFactory(context).getDeviceUuid().toString();
	}
}
