/*
 * Reports whether the Passport form was submitted, by asking BarzSettings with the "Passport" key.
 */
package com.alnenor.droid.passport.data;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzSettings;

public enum PassportSettings {

	INSTANCE;


	public boolean hasRegistered() {
		return BarzSettings.isFormSubmitted(BarzApp.INSTANCE, "Passport");
	}

}
