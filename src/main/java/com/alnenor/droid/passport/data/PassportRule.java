/*
 * Singleton holding the passport reward rule. It is parsed once, when INSTANCE is first used, from
 * the bundled asset passport/PassportRewardRule.json under its passport_rule object.
 */
package com.alnenor.droid.passport.data;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.util.A;

import org.json.JSONException;
import org.json.JSONObject;

public enum PassportRule {

	INSTANCE;


	public int numberOfStamps;
	public String rewardTitle;
	public String rewardDescription;
	public String redemptionInstructions;
	public int stampAgainThreshold;



	PassportRule() {
		try {
			String rule = A.readAssetText(BarzApp.INSTANCE, "passport/PassportRewardRule.json");
			JSONObject json = new JSONObject(rule).getJSONObject("passport_rule");

			numberOfStamps = json.getInt("required_number_of_stamps");
			rewardTitle = json.getString("reward_title");
			rewardDescription = json.getString("reward_description");
			redemptionInstructions = json.getString("redemption_instructions");
			stampAgainThreshold = json.getInt("stamp_again_threshold");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
