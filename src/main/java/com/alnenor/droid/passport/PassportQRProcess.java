package com.alnenor.droid.passport;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.adapter.ImageDownloader;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzPP2RedeemedCard;
import com.alnenor.droid.data.BarzPP2Stamp;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.DeviceUuidFactory;
import com.alnenor.droid.service.TriggerService;

import java.util.List;

/**
 * Helpers for the loyalty-card flow: fetching stamp images, drawing stamp rows and validating a
 * scanned QR code before a stamp is awarded.
 */
public class PassportQRProcess {

    private static Location mUserLocation;
	
	private static Handler mHandler;

	/**
	 * The Handler is created once on the main looper and shared, so download callbacks reach the
	 * UI thread. A new ImageDownloader is still built on every call.
	 */
	private static ImageDownloader getImageDownloader() {

		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}

		return new ImageDownloader(mHandler, "StampImageDownloader");
	}

	/**
	 * Prefetches both stamp images for the node into the DUMP state. No view is passed, so nothing
	 * is displayed here. Each null image name is skipped on its own.
	 */
	public static void downloadStampImages(Context context, BarzDrupalNode mNode) {

		//Return immediately if any crucial parameter is null
		if (context == null || mNode == null)
			return;

		String stampedImageName = mNode.getStampImage();
		String notStampedImageName = mNode.getMissingStampImage();

		ImageDownloader imageDownloader = getImageDownloader();

		String filepath = null;

		if (stampedImageName != null) {
			
			//Download content/stamps/stamped image
			filepath = BestOfUtils.getThumbnailImgUrl(stampedImageName);
			
			AdapterUtils.getBitmap(imageDownloader, null, filepath,
					mNode.getType(), DB.StateType.DUMP,
					mNode.getNid(), false, false);
		}

		
		if (notStampedImageName != null) {
			
			//Download content/stamps/not-stamped image
			filepath = BestOfUtils.getThumbnailImgUrl(notStampedImageName);
			
			AdapterUtils.getBitmap(imageDownloader, null, filepath,
					mNode.getType(), DB.StateType.DUMP,
					mNode.getNid(), false, false);
		}
	}
	
	/**
	 * Shows the stamped image in the given view. The bundled 'stamp' drawable is used when the
	 * node has no image name or the load reports failure.
	 */
	public static void loadStampImage(Context context, ImageView stampedImageView,
			BarzDrupalNode mNode) {

		//Return immediately if any crucial parameter is null
		if (context == null || stampedImageView == null || mNode == null)
			return;

		String stampedImageName = mNode.getStampImage();

		ImageDownloader imageDownloader = getImageDownloader();

		String filepath = null;
		boolean imageLoadedStatus = false;

		//Try to load the thumbnail image, falling back to the default 'stamp' image
		if (stampedImageName != null) {
			filepath = BestOfUtils.getThumbnailImgUrl(stampedImageName);
			
			imageLoadedStatus = AdapterUtils.getBitmapAndReturnStatus(imageDownloader, stampedImageView, filepath,
				mNode.getType(), DB.StateType.DUMP, mNode.getNid(), false, false);

			//If not loaded for some reason, set default 'stamp' image
			if(!imageLoadedStatus)
				stampedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.stamp));
		}
		else
			stampedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.stamp));
		
	}
	
	/**
	 * Appends one stamped image per stamp counted on the card. The layout is not cleared first, so
	 * calling this twice doubles the row. A count of zero or less adds nothing.
	 */
	public static void loadStampProgress(Context context, LinearLayout stampsLinearLayout,
			BarzDrupalNode mNode, BarzPP2RedeemedCard card) {

		//Return immediately if any crucial parameter is null
		if (context == null || stampsLinearLayout == null || mNode == null || card == null)
			return;

		ImageView stampedImageView = new ImageView(context);
		
		boolean imageLoadedStatus = false;
		
		String stampedImageName = mNode.getStampImage();
		
		ImageDownloader imageDownloader = getImageDownloader();
		
		String filepath = null;
		
		//Try to load the thumbnail image, falling back to the default 'stamp' image
		if (stampedImageName != null) {
		
			filepath = BestOfUtils.getThumbnailImgUrl(stampedImageName);
			
			imageLoadedStatus = AdapterUtils.getBitmapAndReturnStatus(imageDownloader, stampedImageView, filepath,
				mNode.getType(), DB.StateType.DUMP, mNode.getNid(), false, false);
		
			//If not loaded for some reason, set default 'stamp' image
			if(!imageLoadedStatus)
				stampedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.stamp));			
		}
		else
			stampedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.stamp));
		
		//Add the stamped images on views
		int x = card.getStampCount();

		// Each stamp gets its own ImageView because a view can only have one parent. The drawable
		// is shared from the template view.
		while (x > 0) {
			ImageView stamp = new ImageView(context);
			stamp.setImageDrawable(stampedImageView.getDrawable());
			stampsLinearLayout.addView(stamp);

			x--;
		}
	}
	
	/**
	 * Redraws the whole progress row for the card in progress: earned stamps first, then blank
	 * slots up to required_stamps. The layout is cleared first, so repeated calls do not pile up.
	 */
	public static void loadStampProgress(Context context, LinearLayout stampsLinearLayout,
			BarzDrupalNode mNode) {

		//Return immediately if any crucial parameter is null
		if (context == null || stampsLinearLayout == null || mNode == null)
			return;
		
		//Clear the layout for the next set of stamps
		stampsLinearLayout.removeAllViews();
		
		ImageView stampedImageView = new ImageView(context);
		ImageView notStampedImageView = new ImageView(context);
		
		boolean imageLoadedStatus = false;
		
		String stampedImageName = mNode.getStampImage();
		String notStampedImageName = mNode.getMissingStampImage();
		
		ImageDownloader imageDownloader = getImageDownloader();
		
		String filepath = null;
		
		//Try to load the thumbnail image, falling back to the default 'stamp' image
		if (stampedImageName != null) {
		
			filepath = BestOfUtils.getThumbnailImgUrl(stampedImageName);
			
			imageLoadedStatus = AdapterUtils.getBitmapAndReturnStatus(imageDownloader, stampedImageView, filepath,
				mNode.getType(), DB.StateType.DUMP, mNode.getNid(), false, false);
		
			//If not loaded for some reason, set default 'stamp' image
			if(!imageLoadedStatus)
				stampedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.stamp));
		}
		else
			stampedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.stamp));

		
		//Try to load the thumbnail image, falling back to the default 'stamp_missing' image
		if (notStampedImageName != null) {
		
			filepath = BestOfUtils.getThumbnailImgUrl(notStampedImageName);
			
			imageLoadedStatus = AdapterUtils.getBitmapAndReturnStatus(imageDownloader, notStampedImageView, filepath,
				mNode.getType(), DB.StateType.DUMP, mNode.getNid(), false, false);
		
			//If not loaded for some reason, set default 'stamp_missing' image
			if(!imageLoadedStatus)
				notStampedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.stamp_missing));
		}
		else
			notStampedImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.stamp_missing));

		//Get the total count of required stamps to complete the card
		int totalReqdStamps = (Integer) mNode.get("required_stamps");

		//Find out how many stamps already exist on the card
		int currentStampCount = BestOfDB.INSTANCE.getStampCount(mNode.getNid());

		// Completed cards are not drawn. For example, with 5 required and 12 stored, 12 % 5 = 2
		// stamped and 3 blank are shown. With exactly 10 stored, 0 stamped and 5 blank are shown.
		int stampsToShow = currentStampCount;
		
		//Only show the stamps of the card that is not yet complete
		if(currentStampCount >= totalReqdStamps)
			stampsToShow = currentStampCount % totalReqdStamps;
		
		//Add already present earned stamps
		int x = 0;

		while (x < stampsToShow) {
			ImageView stamp = new ImageView(context);
			stamp.setImageDrawable(stampedImageView.getDrawable());
			stampsLinearLayout.addView(stamp);

			x++;
		}

		//Calculate the difference between required number and already earned stamps, to show the blank ones
		int neededStampCount = totalReqdStamps - stampsToShow;
		
		//Add blank stamp images for the remaining required ones
		while (neededStampCount > 0) {
			
			//Add Blank items into the current card
			ImageView stamp = new ImageView(context);
			stamp.setImageDrawable(notStampedImageView.getDrawable());
			stampsLinearLayout.addView(stamp);
			
			neededStampCount--;
		}
	}

	/**
	 * Process the QR Code string received after parsing the QR Code
	 * 
	 * @param context
	 * @param qrCode
	 * @param mNode BarzDrupalNode associated with loyalty card
	 */
	public static void process(final Context context, String qrCode,
			BarzDrupalNode mNode) {

		//Return immediately if any crucial parameter is null
		if(context == null || qrCode == null || mNode == null)
			return;
		
		Uri qrUri = Uri.parse(qrCode);
		String scheme = qrUri.getScheme();
		// getQueryParameter throws on opaque URIs, so non-hierarchical input is treated as having
		// no code.
		String receivedCodeUuid = qrUri.isHierarchical() ? qrUri.getQueryParameter("c") : null;

		/*** Data packet's format *** barzqr://?c=UUID1323456&l=123 ***/

		if (!"barzqr".equalsIgnoreCase(scheme) || DataUtils.isEmpty(receivedCodeUuid)) {
			DialogManager.showSimpleInfoDialog(context, null,
					context.getString(R.string.invalid_loyalty_qr_code_long), R.string.ok);
			return;
		}

		int receivedLocationNid;
		try {
			// A missing "l" parameter gives parseInt(null), which also throws
			// NumberFormatException and lands in the same invalid-code dialog.
			receivedLocationNid = Integer.parseInt(qrUri.getQueryParameter("l"));
		} catch (NumberFormatException e) {
			DialogManager.showSimpleInfoDialog(context, null,
					context.getString(R.string.invalid_loyalty_qr_code_long), R.string.ok);
			return;
		}

		// The location must be one of the card's pipe-separated location nids, compared as a
		// string.
		boolean hasValidLocation = DataUtils.isInPipeSeparatedString(mNode.getLocations(),
				String.valueOf(receivedLocationNid));

		if (!hasValidLocation) {
			DialogManager.showSimpleInfoDialog(context, null,
					context.getString(R.string.invalid_loyalty_qr_code_location), R.string.ok);
			return;
		}

		List<BarzDrupalNode.LoyaltyCode> validCodes = mNode
				.getLoyaltyCodes();

		BarzDrupalNode.LoyaltyCode usedLoyaltyCode = null;

		// find out if the received Code exists in this Loyalty Card or Not
		for (BarzDrupalNode.LoyaltyCode thisLoyaltyCode : validCodes) {
			// The match is exact and case-sensitive on the code uuid.
			if (thisLoyaltyCode.getUuid().equals(receivedCodeUuid)) {
				usedLoyaltyCode = thisLoyaltyCode;
				break;
			}
		}

		// If the code wasn't found, it's likely that the user has scanned
		// a Loyalty QR for another account!!!
		if (usedLoyaltyCode == null) {
			DialogManager.showSimpleInfoDialog(context,
					context.getString(R.string.invalid_loyalty_qr_code_other_node_title),
					context.getString(R.string.invalid_loyalty_qr_code_other_node_text), R.string.ok);
			return;
		}

		// Without a last known fix the user cannot be checked against the location, so nothing is
		// awarded.
		mUserLocation = TriggerService.getLastKnownLocation();

		// Return with a Message to the User asking them to switch on their GPS.
		if (mUserLocation == null) {
			Toast.makeText(context, R.string.no_gps_fix, Toast.LENGTH_LONG).show();
			return;
		}

		// Now find the BarzDrupalNode corresponding to the receivedLocationNid
		BarzDrupalNode thisNode = BarzDrupalNode.fromNid(receivedLocationNid);

		// If the user isn't at the location trying to award stamps against,
		// notify them to visit the location to earn and donot go for
		// further processing
		if (thisNode == null || !thisNode.triggersAt(mUserLocation)) {
			DialogManager.showSimpleInfoDialog(context, null,
					context.getString(R.string.loyalty_card_must_be_at_location), R.string.ok);
			return;
		}

		// All stamp times are in seconds. They are multiplied by 1000 only when formatting the
		// date for display.
		long currentTime = System.currentTimeMillis() / 1000;

		//Determine the stamp frequency
		long stampFrequency = mNode.getStampFrequency();

		//Allow Stamps against this card only if FREQ >= 0
		if(stampFrequency < 0) {
			DialogManager.showSimpleInfoDialog(context, null,
					context.getString(R.string.loyalty_card_cannot_be_stamped_disabled), R.string.ok);
			return;
		}
		
		List<BarzPP2Stamp> prevStamps = mNode.getPreviousStamps();

		boolean canBeStamped = true;
		long lastStampTime = 0;

		String stampPer = mNode.getStampPer();

		// Checks to disallow stamps when a previous stamp is still within the frequency time window
		for (BarzPP2Stamp thisStamp : prevStamps) {

			// If PER is "loyalty_card" and stamps exist against a loyalty card, then it cannot be stamped UNLESS TIME IS UP
			if ("loyalty_card".equalsIgnoreCase(stampPer)) {
				int stampedCardNid = thisStamp.getLoyaltyCardNid();

				if (stampedCardNid == mNode.getNid() && thisStamp.getStampedOn() + stampFrequency > currentTime) {
					canBeStamped = false;
					lastStampTime = thisStamp.getStampedOn();
					break;
				}
			}

			// If PER is "location" and stamps exist against a location, then
			// it cannot be stamped UNLESS TIME IS UP
			else if ("location".equalsIgnoreCase(stampPer)) {
				int stampedLocationNid = thisStamp.getLocationNid();

				if (stampedLocationNid == receivedLocationNid
						&& thisStamp.getStampedOn() + stampFrequency > currentTime) {
					canBeStamped = false;
					lastStampTime = thisStamp.getStampedOn();
					break;
				}
			}
			// If PER is "qr_code" and stamps exist against a code, then it
			// cannot be stamped UNLESS TIME IS UP
			else if ("qr_code".equalsIgnoreCase(stampPer)) {
				if (receivedCodeUuid.equals(thisStamp.getCodeUuid()) && thisStamp.getStampedOn() + stampFrequency > currentTime) {
					canBeStamped = false;
					lastStampTime = thisStamp.getStampedOn();
					break;
				}
			}
			// If PER is "qr_code_location" and stamps exist against a code using
			// the same QR code or same location, then it cannot
			// be stamped UNLESS TIME IS UP
			else if ("qr_code_location".equalsIgnoreCase(stampPer)) {
				if (receivedCodeUuid.equals(thisStamp.getCodeUuid()) && thisStamp.getStampedOn() + stampFrequency > currentTime) {
					canBeStamped = false;
					lastStampTime = thisStamp.getStampedOn();
					break;
				} else {
					int stampedLocationNid = thisStamp.getLocationNid();
					if (stampedLocationNid == receivedLocationNid && thisStamp.getStampedOn() + stampFrequency > currentTime) {
						canBeStamped = false;
						lastStampTime = thisStamp.getStampedOn();
						break;
					}
				}
			}
		}

		if(!canBeStamped) {
			DialogManager.showSimpleInfoDialog(context, context.getString(R.string.loyalty_card_cannot_be_stamped_title),
					context.getString(R.string.loyalty_card_cannot_be_stamped_freq, mNode.getTitle(),
					DataUtils.formatDate((lastStampTime+stampFrequency)*1000)), R.string.ok);
			return;
		}

		// Count the previously awarded stamps
		int currentStamps = BestOfDB.INSTANCE.getStampCount(mNode.getNid());

		// Load the requiredStamps count
		int requiredStamps = (Integer) mNode.get("required_stamps");

		// Create the awarded Stamp
		BarzPP2Stamp awardedStamp = new BarzPP2Stamp(receivedLocationNid,
				mNode.getNid(), receivedCodeUuid, currentTime,
				usedLoyaltyCode.getValue());

		//Get the count of awarded Stamps
		int awardedStamps = awardedStamp.getStampCount();

		//Reduce the currentStampCount to a value less than required stamps using the modulus value
		if(currentStamps >= requiredStamps)
			currentStamps = currentStamps % requiredStamps;

		//If the currently acquired + awarded stamps complete the card
		if (currentStamps + awardedStamps >= requiredStamps) {

			//Calculate the total number of unawarded stamps
			int totalUnawardedStamps = currentStamps + awardedStamps;

			//Loop until we make all possible redeemable cards, one per full set of required stamps
			while(totalUnawardedStamps >= requiredStamps) {
				BestOfDB.INSTANCE.createRedeemableCard(mNode.getNid(), requiredStamps, currentTime);

				//Update totalUnawardedStamps by reduce them
				totalUnawardedStamps -= requiredStamps;
			}

			//Show the earned stamp screen
			PassportEarnedStamp.show((Activity) context, mNode.getNid(), awardedStamps, false, getLocationName(receivedLocationNid));

			// Notify User that they have a Reward by displaying DialogBox
			DialogManager.showSimpleInfoDialog(context,
					context.getString(R.string.loyalty_card_earned_a_reward_title),
					context.getString(R.string.loyalty_card_earned_a_reward_text), R.string.ok);
			
			//Log the event to Flurry for analysis
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_passport_cardcompleted)
			.setParam("loyaltyCard", Flurry.getObjectUrl(mNode))
			.setParam("userToken", DeviceUuidFactory.getDeviceUUIDFromContext(context))
			.fire();
			
		} else
			PassportEarnedStamp.show((Activity) context, mNode.getNid(), awardedStamps, false, getLocationName(receivedLocationNid));

		// save stamp
		BestOfDB.INSTANCE.saveStamp(receivedLocationNid,
				receivedCodeUuid, mNode.getNid(), currentTime, awardedStamps);

		// save log to flurry
		Flurry.INSTANCE
		.newEvent(Flurry.FlurryEvent.barz_passport_stampedcard)
		.setParam("loyaltyCard", Flurry.getObjectUrl(mNode))
		.setParam("numberOfStamps", awardedStamps)
		.setParam("cardCode", usedLoyaltyCode)
		.setParam("participant", Flurry.getObjectUrl(BarzDrupalNode.fromNid(receivedLocationNid)))
		.setParam("userToken", DeviceUuidFactory.getDeviceUUIDFromContext(context))
		.fire();
		
	}

	/**
	 * Returns null when the location node is not in the local database.
	 */
	private static String getLocationName(int triggeringLocationNid) {
		String locName = null;
		BarzDrupalNode locNode = BestOfDB.INSTANCE
				.getNode(triggeringLocationNid);
		if (locNode != null) {
			locName = locNode.getName();
		}

		return locName;
	}
	
}
