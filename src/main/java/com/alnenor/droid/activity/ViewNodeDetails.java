/*
 * Shows the detail screen for one content node, given as a serialized Launcher extra or as a deep
 * link whose scheme matches a string resource and that carries an "id" query parameter. load()
 * reads the node, its campaign, nominee data, categories and related loyalty cards from BestOfDB
 * into a UnifiedNodeInfo. Its onResult first runs loadWithPlace, which sets mNode and mHolder, and
 * then the section builders that depend on them. A single onClick dispatches taps from most views
 * by id. Results from other screens, voting and coupon or stamp redemption each feed back by
 * rebuilding the affected section.
 */
package com.alnenor.droid.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.GalleryAdapter;
import com.alnenor.droid.api.AddToCalendar;
import com.alnenor.droid.api.BarzWorker;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.AppRater;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzBookmark;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzPP2RedeemedCard;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzVideo;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.DeviceUuidFactory;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.NomineeData;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.RelatedButton;
import com.alnenor.droid.data.menus.BarzMenuBuilder.BarzMenuType;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.form.BestOfRegLogin;
import com.alnenor.droid.holder.DetailsHolder;
import com.alnenor.droid.holder.NomineeContestHolder;
import com.alnenor.droid.passport.PassportEarnedStamp;
import com.alnenor.droid.passport.PassportQRProcess;
import com.alnenor.droid.passport.PassportView;
import com.alnenor.droid.rest.DoVote;
import com.alnenor.droid.rest.DoVote.VoteResult;
import com.alnenor.droid.rest.GetBestOfData;
import com.alnenor.droid.rest.GetItemInfo;
import com.alnenor.droid.rest.GetItemInfo.BarzNodeInfo;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.rest.RestInterfaces.SQLCursorHandler;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.service.GpsEventListener;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.social.Social;
import com.alnenor.droid.ui.RemoteImage;
import com.alnenor.droid.ui.RoundedButtonList;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import io.lorberix.android.os.AsyncJob;
import io.lorberix.android.os.AsyncNoArgument;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the cursor-handler callbacks near the end of the class, the GPS listener that stores
 * the last location, and one shared onClick that many views in the layout are wired to.
 */
public class ViewNodeDetails extends Activity implements SQLCursorHandler, GpsEventListener, OnClickListener {

	/**
	 * Created only by setGallery when the node has images to show. It supplies the cached bitmap
	 * used for sharing and for the single-photo viewer, and is closed and nulled in onDestroy.
	 */
	private GalleryAdapter mGalleryAdapter;

	/**
	 * The node on display. It is first set by loadWithPlace and may later be replaced by the
	 * result of loadFromWeb. Nearly every handler reads it, so it must be set before any of them
	 * run.
	 */
	private BarzDrupalNode mNode;

	private DetailsHolder mHolder;

	/**
	 * Guards setupViews so that the full view build happens once; later calls only refresh the
	 * passport and redemption parts.
	 */
	private boolean mSetup;

	/**
	 * Campaign resolved by load(), either from the launcher or by scanning the node's flat
	 * categories; it stays null when none is found.
	 */
	private BarzDrupalNode mCampaign;

	/**
	 * Page string taken from a separate intent extra in loadWithPlace, not from Launcher.page; it
	 * is forwarded to list screens and to navigation.
	 */
	private String mPage;

	private BarzBookmark mBookmark;

	/**
	 * Current bookmark state, read from the database in setupViews and flipped each time the
	 * bookmark share option is handled.
	 */
	private boolean mBookmarked;

	/**
	 * The images the gallery click and the gallery button work from. With the Morris gallery this
	 * holds only images that have a gallery URL, so it can be shorter than the node's image list.
	 */
	private List<BarzImage> mImages;

	private boolean mHideBookmarkButton;

	/**
	 * Launch parameters. The value -1 in its id fields means unset, and load() may fill in
	 * campaignId after a lookup.
	 */
	private Launcher mLauncher;

	private Location mUserLocation;

	private List<NomineeData> mNominations = J.newArrayList();

	/**
	 * Replaced wholesale by the list built in load(), so it must be assigned before
	 * loadLoyaltyCards reads it.
	 */
	private List<BarzDrupalNode> mLoyaltyCards = J.newArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_node_details);

		// A missing launcher, or one without a node id, falls through to the deep-link path below.
		mLauncher = (Launcher) getIntent().getSerializableExtra("EXTRA_LAUNCHER@com.alnenor.droid.data");

		if (mLauncher == null || mLauncher.nodeId == -1) { // External load...
			Uri uri = getIntent().getData();

			if (uri != null) {
				String nativeScheme = getString(R.string.node_details_scheme);
				L.p("Uri: " + uri + ". " + nativeScheme);

				// The scheme is compared without case against the resource string; a link with any
				// other scheme, no "id", or no data at all finishes the activity.
				if (nativeScheme.equalsIgnoreCase(uri.getScheme())) {
					if (uri.getQueryParameter("id") != null) {
						// A non-numeric id finishes the activity, as other rejected links do.
						int nid;
						try {
							nid = Integer.parseInt(uri.getQueryParameter("id"));
						} catch (NumberFormatException e) {
							finish();
							return;
						}

						// Only a non-negative id replaces the launcher. The return below skips the
						// navigation drawer setup at the end of onCreate.
						if (nid > -1) {
							mLauncher = Launcher.fromNid(nid);
						}

						load();
						return;
					} else {
						finish();
					}
				} else {
					finish();
				}
			} else {
				finish();
			}
		} else {
			load();
		}

		if (mLauncher != null) {
			NavigationDrawer.setup(this, mLauncher.showNavigationDrawer);
		}
	}

	/**
	 * Fills the nominations and categories sections. Nominee data is present only when load()
	 * resolved a campaign; without it the nominations view is hidden.
	 */
	private void loadBestof(UnifiedNodeInfo info) {
		if (mNominations != null && info.data != null) {
			mNominations.clear();
			mNominations.addAll(info.data);
			setNominations(mNominations);
		} else {
			A.fromId(this, R.id.nominations).setVisibility(View.GONE);
		}

		// categories starts as an empty list in UnifiedNodeInfo, so this check cannot hit null,
		// and the categories view stays as laid out when the list is empty.
		if (!info.categories.isEmpty()) {
			setCategories(info.categories);
		}
	}

	/**
	 * Request code 1011 is the one the stamp button uses to start PassportView. A scanned QR
	 * string comes back under "intentqrdata", is processed against the current node, and the stamp
	 * sections are then rebuilt to show the new count.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1011 && resultCode == RESULT_OK) {
			String qrCode = data.getStringExtra("intentqrdata");
			PassportQRProcess.process(ViewNodeDetails.this, qrCode, mNode);
			updateLoyaltyCardUI();
		}
	}
	
	/**
	 * Builds the loyalty section by node type. A LOCATION lists the cards valid there, a
	 * LOYALTYCARD shows that card's stamps, rules and participating locations, and any other type
	 * hides the whole section.
	 */
	private void loadLoyaltyCards(final UnifiedNodeInfo info) {
		if (info != null) {
			if (mLoyaltyCards != null) {
				if (info.getNode().getType() == BarzDataType.LOCATION) {
					// cards at location.
					if (mLoyaltyCards.size() == 0) {
						A.fromId(this, R.id.loyaltycardinfo).setVisibility(View.GONE);
					}
					else {
						A.fromId(this,R.id.loyaltycard_reward_desc).setVisibility(View.GONE);
						A.fromId(this,R.id.loyaltycard_stamp_btn).setVisibility(View.GONE);
						A.fromId(this,R.id.loyaltycard_stamps_here).setVisibility(View.GONE);
						A.fromId(this,R.id.loyaltycard_participating).setVisibility(View.GONE);
						A.fromId(this,R.id.loyaltycard_participating_location_wrapper).setVisibility(View.GONE);
						A.fromId(this,R.id.loyaltycard_redemption_wrapper).setVisibility(View.GONE);
						A.fromId(this,R.id.loyaltycard_rulesandregs_wrapper).setVisibility(View.GONE);
					}
					LinearLayout loyaltyCardLL = (LinearLayout) findViewById(R.id.loyaltycardlist);
					
					// Earlier rows are cleared first, so calling this twice does not duplicate
					// the list.
					loyaltyCardLL.removeAllViews();
					for (BarzDrupalNode thisCardNode :  mLoyaltyCards) {
						
						PassportQRProcess.downloadStampImages(this, thisCardNode);

						RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_view_node_details_loyaltycard, null);
						
						// The tag carries the card node to the click listener below, which opens
						// that card's own details through a new Launcher.
						item.setTag(thisCardNode);
						
						TextView tv = (TextView) item.findViewById(R.id.loyaltycard_item_title);
						tv.setText(thisCardNode.getTitle());
						tv = (TextView) item.findViewById(R.id.loyaltycard_item_desc);
						tv.setText(DataUtils.handleDecodings((String) thisCardNode.getRewardDescription()));
						RemoteImage imgH = (RemoteImage) A.fromId(item,R.id.loyaltycard_item_img);
						BitmapManager.INSTANCE.registerImageListener(imgH);
						
						// The image URL goes both to the view and to the downloader. The view
						// registered above with BitmapManager receives the bitmap when the
						// download completes.
						String url = BestOfUtils.getGenericImageUrl(thisCardNode.getImage());
						imgH.setBitmapUrl(StateType.DUMP, url);
						RestHelper.INSTANCE.downloadImage(this, url);
						
						item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BarzDrupalNode card = (BarzDrupalNode) v.getTag();
								Launcher.prepare().setNodeId(card.getId()).launch(ViewNodeDetails.this);
							}
						});
						
						loyaltyCardLL.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					}
					loyaltyCardLL.invalidate();
				}
				else if (info.getNode().getType() == BarzDataType.LOYALTYCARD) {
					//card
					A.fromId(this,R.id.loyaltycardlist).setVisibility(View.GONE);
					
					TextView desc = (TextView) A.fromId(this,R.id.loyaltycard_reward_desc);
					
					desc.setText(DataUtils.handleDecodings(info.getNode().getRewardDescription()));
					
					TextView desc2 = (TextView) A.fromId(this,R.id.loyaltycard_redemption_instructions);
					String redemptionInstr = DataUtils.handleDecodings(info.getNode().getRedemptionInstructions());
					desc2.setText(redemptionInstr);

					// The rules wrapper is tappable only when the text is non-empty; the tap is
					// handled in onClick, which shows the text in DialogActivity.
					String rulesAndRegs = mNode.getRulesAndRegulations();
					if (DataUtils.anyIsNotEmpty(rulesAndRegs)) {
						A.fromId(this,R.id.loyaltycard_rulesandregs_wrapper).setOnClickListener(this);
					} else {
						A.fromId(this,R.id.loyaltycard_rulesandregs_wrapper).setVisibility(View.GONE);
					}

					
					updateLoyaltyCardUI();
					
					// Stamp Button
					Button stampBtn = (Button) findViewById(R.id.loyaltycard_stamp_btn);
					
					// Starts PassportView with request code 1011; the scan result is handled in
					// onActivityResult.
					stampBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(), PassportView.class);
							startActivityForResult(intent, 1011);
						}
					});
					
					if (DataUtils.isEmpty(info.getNode().getLocations())) {
						A.fromId(this,R.id.loyaltycard_participating_location_wrapper).setVisibility(View.GONE);
					}
					else {
						
						
						// Locations are a pipe-separated id list, so "12|34|56" gives a count of
						// 3. The number is put in front of the plural string for that count.
						int locCnt = info.getNode().getLocations().split("\\|").length;
						TextView partTv = (TextView) A.fromId(this,R.id.loyaltycard_participating);
						partTv.setText(locCnt + getResources().getQuantityString(R.plurals.participating_locations,locCnt));
						// Opens a list of those location ids; viewRelatedLocations turns the pipes
						// into commas.
						A.fromId(this,R.id.loyaltycard_participating_location_wrapper).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								viewRelatedLocations(info.getNode());
							}
						});
						
					}
				}
				else {
					A.fromId(this,R.id.loyaltycardinfo).setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Fills the opening hours table from a JSON object keyed by two-letter day codes, Sunday
	 * first. Each day holds an array of time ranges, and one table row is added per day.
	 */
	private void loadOpeningHours(UnifiedNodeInfo info) {
		TableLayout openingHoursTableLayout = (TableLayout) A.fromId(this,R.id.opening_hours_table);
		BarzDrupalNode node = info.nodeInfo.getNode();
		if (DataUtils.isEmpty(node.openingHours)) {
			A.fromId(this,R.id.opening_hours_wrapper).setVisibility(View.GONE);
		} else {
			LayoutInflater li = LayoutInflater.from(this);
			// Old rows are removed so a second call does not duplicate the week.
			openingHoursTableLayout.removeAllViews();
			try {
				String[] validDays = new String[]{"su","mo","tu","we","th","fr","sa"};
				JSONObject object = new JSONObject(node.openingHours);
				for (int x = 0; x < validDays.length; x++) {
					StringBuilder allHours;
					try {
						// A day that is missing, or any malformed range in it, lands in the catch
						// below and shows the "closed" string for the whole day.
						JSONArray dayArray = object.getJSONArray(validDays[x]);
						 allHours = new StringBuilder("");
						for (int y = 0; y < dayArray.length(); y++) {
							JSONObject hrsObject = dayArray.getJSONObject(y);
							int start_hours_hour = hrsObject.getInt("start_hours_hour");
							int start_hours_minute = hrsObject.getInt("start_hours_minute");
							int end_hours_hour = hrsObject.getInt("end_hours_hour");
							int end_hours_minute = hrsObject.getInt("end_hours_minute");
							// Hours are shown on a 12-hour clock. So 13:05 shows "1:05 PM", 12:30
							// shows "12:30 PM", and 0:00 shows "12:00 AM".
							allHours.append(start_hours_hour % 12 == 0 ? 12 : start_hours_hour % 12);
							allHours.append(":");
							// Minutes below ten get a leading zero, so minute 5 prints as "05".
							allHours.append(start_hours_minute < 10 ? "0" + start_hours_minute : start_hours_minute);
							allHours.append(start_hours_hour >= 12 ? " PM" : " AM");
							allHours.append(" - ");
							allHours.append(end_hours_hour % 12 == 0 ? 12 : end_hours_hour % 12);
							allHours.append(":");
							allHours.append(end_hours_minute < 10 ? "0" + end_hours_minute : end_hours_minute);
							allHours.append(end_hours_hour >= 12 ? " PM" : " AM");
							
							// Several ranges on one day appear one per line, with no trailing
							// newline after the last.
							if (y < dayArray.length() - 1) {
								allHours.append("\n");
							}
						}
					} catch (Exception e) {
						allHours = new StringBuilder(getString(R.string.closed));
					}
					
					TableRow tr = (TableRow) li.inflate(R.layout.activity_view_node_details_openinghours_row, null);
					
					TextView tv1 = (TextView) tr.findViewById(R.id.openinghour_row_day);
					// The day label is looked up by building a resource name, such as
					// "day_of_week_mo", and passing the resulting id to setText.
					tv1.setText(getResources().getIdentifier("day_of_week_" + validDays[x], "string", getPackageName()));
					
					TextView tv2 = (TextView) tr.findViewById(R.id.openinghour_row_hours);
					tv2.setText(allHours.toString());
					
					openingHoursTableLayout.addView(tr);
				}
				
			} catch (Exception e) {
				L.p(e.getMessage());
			}
		}
	}

	/**
	 * Rebuilds three stamp sections for the current card: one in-progress card with its stamp
	 * progress, one row per earned but unredeemed card, and one row per redeemed card. Both
	 * containers are cleared first, so it can be called again after a scan or a redemption.
	 */
	private void updateLoyaltyCardUI() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		
		// Detail section (for unredeemed card)
		LinearLayout loyaltyStampInfoHere = (LinearLayout) A.fromId(this,R.id.loyaltycard_stamps_here);
		loyaltyStampInfoHere.removeAllViews();
		View loyaltyDetail = mInflater.inflate(R.layout.activity_view_node_details_loyaltycard_state, null);

		A.fromId(loyaltyDetail,R.id.stampimg).setVisibility(View.GONE);
		TextView tv = (TextView) loyaltyDetail.findViewById(R.id.loyalty_card_title);

		tv.setText(getString(R.string.loyalty_card) + " - " + getString(R.string.in_progress));

		LinearLayout stampsLinearLayout = (LinearLayout) loyaltyDetail.findViewById(R.id.stampLinearLayout);
		PassportQRProcess.loadStampProgress(this, stampsLinearLayout, mNode);

		int currentStampCount = BestOfDB.INSTANCE.getStampCount(mNode.getNid());
		Integer requiredStamps = (Integer) mNode.get("required_stamps");
		
		// Once the count reaches the required number, only the remainder counts toward the card in
		// progress. With 10 required, 23 stamps shows "3 of 10" and 10 stamps shows "0 of 10";
		// below 10 the count is shown as is.
		if (currentStampCount >= requiredStamps) {
			currentStampCount = currentStampCount % requiredStamps;
		}

		tv = (TextView) loyaltyDetail.findViewById(R.id.earnedontext);
		tv.setText(currentStampCount + " of " + requiredStamps + " stamps");
		loyaltyStampInfoHere.addView(loyaltyDetail);

		// Detail section (for redeemable cards)
		List<BarzPP2RedeemedCard> earnedCards = mNode.getEarnedCards();
		
		// Earned-card rows are appended to the same container as the in-progress row, after it.
		for (final BarzPP2RedeemedCard thisCard :  earnedCards) {
			loyaltyDetail = mInflater.inflate(R.layout.activity_view_node_details_loyaltycard_state, null);

			A.fromId(loyaltyDetail,R.id.stampimg).setVisibility(View.GONE);

			tv = (TextView) loyaltyDetail.findViewById(R.id.loyalty_card_title);

			tv.setText(getString(R.string.loyalty_card) + " - " + getString(R.string.tap_to_redeem));
			
			stampsLinearLayout = (LinearLayout) loyaltyDetail.findViewById(R.id.stampLinearLayout);
			// The tag holds the earned card for onClick, which asks for confirmation before
			// redeeming it.
			stampsLinearLayout.setOnClickListener(this);
			stampsLinearLayout.setTag(thisCard);
			PassportQRProcess.loadStampProgress(this, stampsLinearLayout, mNode, thisCard);

			tv = (TextView) loyaltyDetail.findViewById(R.id.earnedontext);
			SimpleDateFormat barzPassportFormat = new SimpleDateFormat("MMM d, yyyy h:mm:ss a");

			// Stored times are in seconds. Multiplying by 1000L converts to milliseconds for Date
			// and keeps the product in long arithmetic.
			tv.setText("Earned on " + barzPassportFormat.format(new Date(thisCard.getEarnedOn() * 1000L)));

			loyaltyStampInfoHere.addView(loyaltyDetail);
		}

		// Detail section (for redeemed cards)

		LinearLayout loyaltyStampAlreadyRedeemedInfoHere = (LinearLayout) A.fromId(this,R.id.loyaltycards_redeemed);
		
		loyaltyStampAlreadyRedeemedInfoHere.removeAllViews();

		List<BarzPP2RedeemedCard> redeemedCards = mNode.getRedeemedCards();
		
		// The redeemed section is made visible only when there is at least one redeemed card;
		// otherwise its visibility is left unchanged.
		if (redeemedCards.size() > 0) {
			loyaltyStampAlreadyRedeemedInfoHere.setVisibility(LinearLayout.VISIBLE);
		
			boolean isFirst = true;
			
			for (BarzPP2RedeemedCard thisCard :  redeemedCards) {
				
					loyaltyDetail = mInflater.inflate(R.layout.activity_view_node_details_loyaltycard_state, null);
				if (isFirst) {
					isFirst = false;
					
					// Only the first redeemed row hides its top divider, so the list does not
					// start with a line.
					A.fromId(loyaltyDetail,R.id.topdivider).setVisibility(View.INVISIBLE);
				}
				
				ImageView stampImg = (ImageView) loyaltyDetail.findViewById(R.id.stampimg);
				PassportQRProcess.loadStampImage(this, stampImg, mNode);
	
				tv = (TextView) loyaltyDetail.findViewById(R.id.loyalty_card_title);
	
				tv.setText(getString(R.string.loyalty_card));
	
				loyaltyDetail.findViewById(R.id.stampHorizontalScrollView).setVisibility(View.GONE);
				
				tv = (TextView) loyaltyDetail.findViewById(R.id.earnedontext);
	
				SimpleDateFormat barzPassportFormat = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a");
	
				tv.setText(getString(R.string.redeemed_on) + barzPassportFormat.format(new Date(thisCard.getRedeemedOn() * 1000L)));
	
				tv.setGravity(Gravity.LEFT);
				
				loyaltyStampAlreadyRedeemedInfoHere.addView(loyaltyDetail);
			}
		}
	}
	
	/**
	 * Shows the category titles as one comma-separated line in which each title is its own link to
	 * that category's items.
	 */
	private void setCategories(List<BarzDrupalNode> categories) {
		StringBuilder delimitedCategories = new StringBuilder();

		for (BarzDrupalNode category : categories) {
			delimitedCategories.append(category.getTitle());
			delimitedCategories.append(", ");
		}

		if (delimitedCategories.length() > 0) {
			// Drops the trailing ", " added after the last title.
			delimitedCategories.setLength(delimitedCategories.length() - 2);
		}

		SpannableString spannable = new SpannableString(delimitedCategories.toString());
		int currentPosition = 0;

		for (final BarzDrupalNode category : categories) {
			ClickableSpan link = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					viewCategoryItems(category);
				}
			};

			int end = currentPosition + category.getTitle().length();
			spannable.setSpan(link, currentPosition, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Each span covers one title, and the next one starts past the two-character
			// separator. For "Bars, Food", "Bars" spans 0 to 4 and "Food" spans 6 to 10.
			currentPosition = end + 2;
		}

		TextView cats = (TextView) A.fromId(this, R.id.view_place_categories);
		cats.setLinksClickable(true);
		// LinkMovementMethod is needed for ClickableSpan taps to reach onClick; a transparent
		// highlight hides the tap flash.
		cats.setMovementMethod(LinkMovementMethod.getInstance());
		cats.setHighlightColor(Color.TRANSPARENT);

		getResources().getColor(R.color.divider_top);

		cats.setText(spannable);
		cats.setVisibility(View.VISIBLE);
	}

	private void viewCategoryItems(BarzDrupalNode category) {
		// Opens a list of every data type within this single category.
		NodesList.Launcher.prepare().setContainerId(category.getNid()).setDataType(BarzDataType.ALL).setSingleCategory().launch(this);
	}

	private void viewRelatedLocations(BarzDrupalNode locs) {
		
		// Converts the pipe-separated location ids into the comma-separated form the list screen
		// is given, so "12|34" becomes "12,34".
		NodesList.Launcher.prepare().setIds(locs.getLocations().replace("|", ",")).setDataType(BarzDataType.ALL).launch(this);
	}
	
	/**
	 * Fetches the node again from the web by its nid and, on result, replaces mNode and hides the
	 * loader. The views built from the earlier node are not rebuilt in onResult.
	 */
	private void loadFromWeb(BarzDrupalNode node) {
		AsyncJob<BarzDrupalNode, GetItemInfo.BarzNodeInfo> async = new AsyncJob<BarzDrupalNode, GetItemInfo.BarzNodeInfo>() {

			@Override
			public void onResult(BarzNodeInfo result) {
				mNode = (BarzDrupalNode) result.node;
				A.fromId(ViewNodeDetails.this, R.id.loader).setVisibility(View.GONE);
			}

			@Override
			public BarzNodeInfo work() {
				return BarzWorker.INSTANCE.getSingleNodeFromWeb(data.getNid());
			}
		};

		async.execute(node);
	}

	/**
	 * work() gathers everything from the database into one UnifiedNodeInfo, and onResult applies
	 * it to the views. A null result, meaning the node was not found, finishes the activity.
	 */
	private void load() {
		AsyncNoArgument<UnifiedNodeInfo> async = new AsyncNoArgument<UnifiedNodeInfo>() {

			@Override
			public void onResult(UnifiedNodeInfo result) {
				if (result == null) {
					finish();
				} else {
					// Must run first: it sets mNode and mHolder, which the loyalty, opening hours
					// and nominee builders below read.
					loadWithPlace(result.nodeInfo);
					mCampaign = result.campaign;
					mLoyaltyCards = result.loyaltyCards;

					BarzDrupalNode game = (BarzDrupalNode) result.nodeInfo.node;
					
					// Nodes that need fresher data are fetched from the web and the loader hides
					// when that fetch returns; otherwise it is hidden at once.
					if (BarzDataUtils.shouldRefreshGameData(game)) {
						loadFromWeb(game);
					} else {
						A.fromId(ViewNodeDetails.this, R.id.loader).setVisibility(View.GONE);
					}
					
					loadBestof(result);
					loadLoyaltyCards(result);
					loadOpeningHours(result);
					
					ShowCampaignOrCategory.hideLoader(A.fromId(ViewNodeDetails.this, R.id.loader));
				}
			}

			@Override
			public UnifiedNodeInfo work() {
				GetBestOfData.getRolloverTime();
				L.p("In ViewNodeDetails, loading nid " + mLauncher.nodeId);

				BarzNodeInfo info = BestOfDB.INSTANCE.getNodeInfoById(mLauncher.nodeId);
				UnifiedNodeInfo res;

				if (info != null && info.node != null) {
					BestOfDB.INSTANCE.setRelated(info);
					// Fills related item data into the node info before the result is built.
					GetItemInfo.setItemInfo(info, false, false);
					

					res = new UnifiedNodeInfo();
					res.nodeInfo = info;

					if (info.node != null) {
						BarzDrupalNode node = (BarzDrupalNode) info.node;
						
						L.p("ViewNodeDetails.mLauncher.campaignId: %d",mLauncher.campaignId);

						// With no campaign in the launcher, the node's own categories are searched
						// for one. The id found is written back into mLauncher, so a reload after
						// voting skips the search.
						if (mLauncher.campaignId == -1) {
							mLauncher.campaignId = lookForCurrentCampaign(node);
						}

						// Nominee data is built only when a campaign id is known; without one
						// res.data stays null, and loadBestof then hides the nominations.
						if (mLauncher.campaignId != -1) {
							BarzDrupalNode campaign = BestOfDB.INSTANCE.getCampaign(mLauncher.campaignId);
							res.campaign = campaign;
							res.data = BestOfWorker.getNomineeData(node, campaign);
						}
						
						List<BarzDrupalNode> categories = BestOfDB.INSTANCE.getCategoriesByIds(node.getParents());
						
						L.p("Got categories. Count: %d for parents: %s",categories.size(), node.getParents());
						
						res.categories.addAll(categories);
						
						List<BarzDrupalNode> loyaltyCards = BestOfDB.INSTANCE.getRelatedLoyaltyCardsById(node.getNid());
						
						res.loyaltyCards.addAll(loyaltyCards);

					}
				} else {
					res = null;
				}

				return res;
			}

			// Walks the node's pipe-separated flat categories and returns the first id that
			// BestOfDB marks as a campaign, or -1 when none is. For "5|8|13" where only 8 is a
			// campaign, the loop stops after 8 and returns 8.
			private long lookForCurrentCampaign(BarzDrupalNode node) {
				long campaign = -1;
				String flatCats = node.getFlatCategories();

				if (flatCats != null) {
					String[] flats = flatCats.split("\\|");

					for (int i = 0; i < flats.length && campaign == -1; i++) {
						int nId = Integer.parseInt(flats[i]);
						boolean type = BestOfDB.INSTANCE.isCampaignFromNid(nId);

						if (type) {
							campaign = Long.parseLong(flats[i]);
						}
					}
				}

				return campaign;
			}
		};

		async.execute();
	}

	/**
	 * Sets the node and the holder, hides sections the node has no content for, wires shared click
	 * listeners and then runs setupViews. A null info sets result 1001 on the launching intent and
	 * finishes.
	 */
	private void loadWithPlace(BarzNodeInfo info) {
		if (info == null) { // Place may be deleted...
			setResult(1001, getIntent());
			finish();
		} else {
			mNode = (BarzDrupalNode) info.node;

			mHolder = DetailsHolder.fromActivity(this);
			mPage = getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data");

			if (!getResources().getBoolean(R.bool.show_logo_on_details)) {
				A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
			}

			if (mNode.getAudios().isEmpty()) {
				mHolder.player.setVisibility(View.GONE);
			} else {
				mHolder.player.setSource(mNode, StateType.DUMP);
			}

			if (mHideBookmarkButton) {
				mHolder.addToBookmarks.setVisibility(View.GONE);
			}

			// Routes these views' taps to this activity's onClick, which dispatches on the view
			// id.
			A.setOnClickListeners(this, mHolder.buttonPlay, mHolder.buttons, mHolder.related,
					mHolder.morrisButton, mHolder.passportButton, mHolder.redeemButton, mHolder.refresh
					);

			setupViews(info);
		}
	}

	private void loadRelations(boolean checkStampsOnly, boolean setRedemption) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sharing, menu);
		return true;
	}

	@SuppressLint("NewApi")
	private void addToCalendar() {
		new AddToCalendar(this, getHandler(), mNode).start();
	}

	/**
	 * Pauses audio, chooses a bitmap for sharing and shows the share menu. The listener maps each
	 * chosen option to its Social call.
	 */
	private void showSharingOptions() {
		mHolder.player.pause(); // Pause the media player while sharing

		Social.onSharingOptionSelected sharingListener = new Social.onSharingOptionSelected() {

			@Override
			public void onShareItemSelected(BarzMenuType selected) {
				switch (selected) {
				case Facebook:
					Social.INSTANCE.handleFacebookSharing(ViewNodeDetails.this, mNode, StateType.DUMP);
					break;
				case Twitter:
					Social.INSTANCE.handleTwitterSharing(ViewNodeDetails.this, mNode, StateType.DUMP);
					break;
				case Email:
					Social.INSTANCE.handleEmailSharing(ViewNodeDetails.this, mNode, StateType.DUMP);
					break;
				case Bookmark:
				case Unbookmark:
					// The handler gets the state before the toggle, then the local flag flips.
					// Showing the menu again therefore offers the opposite action.
					Social.INSTANCE.handleBookmarkSharing(ViewNodeDetails.this, mNode, StateType.DUMP, mBookmarked);

					mBookmarked = !mBookmarked;
					break;
				case AddToCalendar:
					addToCalendar();
					break;
				case Share:
					A.startSharingIntent(ViewNodeDetails.this, mNode.getTitle(), mNode.getShareText(), BarzApp.INSTANCE.getSocialBitmap());
					break;
				default:
					break;
				}
			}
		};

		// The gallery's cached bitmap is preferred; the launcher icon is used when there is no
		// gallery or nothing is cached yet. The chosen bitmap is stored app-wide before the
		// options are shown.
		Bitmap bmp = null;

		if (mGalleryAdapter != null) {
			bmp = mGalleryAdapter.getCachedBitmap();
		}

		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		}

		BarzApp.INSTANCE.setSharingBitmap(bmp);

		Social.INSTANCE.showShareOptions(this, mNode, StateType.DUMP, mBookmarked, sharingListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_share) {
			showSharingOptions();
		} else if (item.getItemId() == R.id.menu_item_common_kill) {
			mHolder.player.pause();
			finish();
			BarzApp.INSTANCE.closeApp(this);
		} else if (item.getItemId() == R.id.menu_item_common_settings) {
			mHolder.player.pause();
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
		}

		// Every item is reported as handled, including ones not matched above.
		return true;
	}

	// ------------------------------------------------------------------
	// Bunch of UI Manipulation
	private void setDateTime() {
		// Both start and end must be positive; a node with only one of them gets no date row.
		if (mNode.getStartDateTime() > 0 && mNode.getEndDateTime() > 0) {
			mHolder.setButton(R.id.view_event_button_start_end_datetime, R.string.valid_through,
					DataUtils.parseTimedNodeDate(this, mNode.getStartDateTime(), mNode.getEndDateTime()));
		}
	}

	/**
	 * Sets up the image gallery. With the Morris gallery enabled, only images that have a gallery
	 * URL count, and the strip itself shows just the first of them; otherwise all images are
	 * shown. The holder is hidden when nothing qualifies.
	 */
	private void setGallery() {
		if (mNode.getImages().isEmpty()) {
			mImages = J.newArrayList();
			mHolder.hideImageHolder();
		} else {
			List<BarzImage> list = J.newArrayList();

			if (BarzSettings.INSTANCE.hasMorrisGallery()) {
				mImages = J.newArrayList();

				for (BarzImage img : mNode.getImages()) {
					if (img.galleryUrl != null) {
						mImages.add(img);

						if (list.isEmpty()) {
							list.add(img);
						}
					}
				}

				L.p("Morris images: " + mImages.size());

				if (mImages.isEmpty()) {
					mHolder.hideImageHolder();
					return;
				}
			} else {
				mImages = mNode.getImages();
				list.addAll(mImages);
			}

			// From here both modes share the adapter, spacing and click handling.
			mHolder.showMorrisButton(false);
			mGalleryAdapter = new GalleryAdapter(this, list, StateType.DUMP, mNode.getType(), mNode.getId());

			mHolder.gallery.setSpacing(15);
			mHolder.gallery.setAdapter(mGalleryAdapter);
			mHolder.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// More than one image opens the full gallery at the tapped position. A single
					// image is put in BarzApp and shown with viewPhoto, which does nothing when no
					// bitmap was set.
					if (mImages.size() > 1) {
						GalleryActivity.show(ViewNodeDetails.this, (ArrayList<BarzImage>) mImages, mNode.getName(), mNode.getSplashPhotoUrl(),
								StateType.DUMP, mNode.getId(), mNode.getType(), position);
					} else {
						Bitmap bmp = mGalleryAdapter.getBitmap(v);
						BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
						viewPhoto();
					}
				}
			});

			// The pager gets a count of 1 in Morris mode, matching the single image in the strip.
			if (BarzSettings.INSTANCE.hasMorrisGallery()) {
				mHolder.pager.setGallery(mHolder.gallery, 1);
			} else {
				mHolder.pager.setGallery(mHolder.gallery, mNode.getImages().size());
			}
		}
	}

	/**
	 * Adds one button per related entry, with ids starting at 1000, and routes their taps by type.
	 * Category and campaign buttons carry no extra title.
	 */
	private void setupRelated(BarzNodeInfo info) {
		if (info.hasRelated()) {
			List<RelatedButton> buttons = info.getRelated();

			if (!buttons.isEmpty()) {
				mHolder.related.setVisibility(View.VISIBLE);

				for (int i = 0, size = buttons.size(); i < size; i++) {
					RelatedButton button = buttons.get(i);
					String extra = button.type == BarzDataType.CATEGORY || BarzDataType.CAMPAIGN == button.type ? null : button.title;
					mHolder.related.addButton((1000 + i), extra, button.text, true, null, true);
				}

				mHolder.related.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						List<RelatedButton> buttons = mNode.getLinkedButtons();
						// The id offset is turned back into an index into the node's linked
						// buttons. That list must therefore be in the same order as
						// info.getRelated(), which the buttons were built from.
						final RelatedButton button = buttons.get(v.getId() - 1000);
						L.p("Clicked: " + button);

						StringBuilder sb = new StringBuilder();
						int size = button.ids.length;

						// Joins the button's ids with commas, so {5, 9, 12} becomes "5,9,12".
						for (int i = 0; i < size; i++) {
							sb.append(button.ids[i]);

							if (i < size - 1) {
								sb.append(',');
							}
						}

						if (L.debug) {
							L.p("Showing For IDS: " + button.type + ", " + button.ids.length + ", category ID: " + button.categoryId);
						}

						// Campaigns and categories that have a category id open the contest flow.
						// A category with no id shows its listed items as all data types, and any
						// other type shows its items filtered to that type.
						if (button.type == BarzDataType.CATEGORY || BarzDataType.CAMPAIGN == button.type) {
							if (BarzDataType.CAMPAIGN == button.type) {
								showCampaignCategory(button.categoryId, button.type);
							} else {
								if (button.categoryId > 0) {
									showCampaignCategory(button.categoryId, button.type);
								} else {
									NodesList.Launcher.prepare().setIds(sb.toString()).setPage(mPage)
											.setRawUrl("barz://" + button.type.getLinkName() + "?category_id=" + mNode.getId())
											.setDataType(BarzDataType.ALL).launch(ViewNodeDetails.this);
								}
							}
						} else {
							NodesList.Launcher.prepare().setIds(sb.toString()).setPage(mPage)
									.setRawUrl("barz://" + button.type.getLinkName() + "?category_id=" + mNode.getId()).setDataType(button.type)
									.launch(ViewNodeDetails.this);
						}

					}
				});
			}
		}
	}

	/**
	 * Looks up the campaign by id and opens Contests when it exists.
	 */
	private void showContests(final long campaignId) {
		new AsyncNoArgument<BarzDrupalNode>() {

			@Override
			public void onResult(BarzDrupalNode campaign) {
				if (campaign != null) {
					Contests.show(ViewNodeDetails.this, campaign);
				}
			}

			@Override
			public BarzDrupalNode work() {
				BarzDrupalNode chk = BestOfDB.INSTANCE.getCampaign(campaignId);
				return chk;
			}
		}.execute();
	}

	/**
	 * Holds the two nodes showCampaignCategory needs together.
	 */
	private static class CategoryInfo {
		public BarzDrupalNode category;
		public BarzDrupalNode campaign;
	}

	/**
	 * For campaigns this starts showContests as well as the lookup below. ShowContest opens only
	 * when both the node and the campaign it points to are found.
	 */
	private void showCampaignCategory(final long nid, final BarzDataType type) {
		if (L.debug)
			L.p("Showing Campaign or Category #%d", nid);

		if (type == BarzDataType.CAMPAIGN) {
			showContests(nid);
		}

		AsyncNoArgument<CategoryInfo> async = new AsyncNoArgument<CategoryInfo>() {

			@Override
			public void onResult(CategoryInfo result) {
				if (result != null && result.campaign != null && result.category != null) {
					ShowContest.show(ViewNodeDetails.this, result.category, result.campaign);
				}
			}

			@Override
			public CategoryInfo work() {
				CategoryInfo ci = new CategoryInfo();
				ci.category = BestOfDB.INSTANCE.getNode(nid);

				if (ci.category != null) {
					ci.campaign = BestOfDB.INSTANCE.getNode(ci.category.getCampaign());
				}

				return ci;
			}
		};

		async.execute();
	}

	/**
	 * Requires both the app-wide passport setting and the node's own support.
	 */
	private boolean canDoPassport() {
		return BarzSettings.INSTANCE.hasPassport() && mNode.canDoPassport();
	}

	/**
	 * The first call builds every detail section once, behind mSetup. Later calls only update the
	 * passport count and deal redemption. A failure anywhere in the first build is printed and the
	 * remaining steps are skipped.
	 */
	private void setupViews(BarzNodeInfo info) {
		if (mSetup) {
			if (canDoPassport()) {
				mHolder.passportButton.setText(getResources().getQuantityString(R.plurals.passport_stamps_count, info.stampsCount,
						info.stampsCount));
				mHolder.showPassportButton();
			} else {
				mHolder.hidePassportButton();
			}

			mHolder.setupDealRedemption(mNode, info);
		} else {
			mSetup = true;

			try {
				// In Morris mode the play button shows the thumbnail bitmap held by BarzApp;
				// otherwise the play icon is hidden when the node has no video.
				if (BarzSettings.INSTANCE.hasMorrisGallery()) {
					mHolder.buttonPlay.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), BarzApp.INSTANCE
							.getThumbBitmap()), null, null, null);
				} else if (mNode.getVideos().isEmpty()) {
					mHolder.showPlayIcon(false);
				}

				setGallery();
				BarzDataType type = mNode.getType();

				if (BarzDataType.DEAL == type || BarzDataType.EVENT == type) {
					setDateTime();
				}

				if (DataUtils.notEmpty(mNode.getCost())) {
					mHolder.setButton(R.id.view_event_button_cost, R.string.label_cost, mNode.getCost());
				}

				if (mNode.hasLocation()) {
					View v;

					// A node with a location but no address shows a generic route label that is
					// not marked as a link, in place of the address.
					if (TextUtils.isEmpty(mNode.getAddress())) {
						v = mHolder.setButton(R.id.view_place_button_map_directions, R.string.label_map_directions,
								getString(R.string.view_place_map_route), false, true);
					} else {
						v = mHolder.setButton(R.id.view_place_button_map_directions, R.string.label_map_directions, mNode.getAddress(), true,
								true);
					}

					if (v != null) {
						v.setBackgroundColor(getResources().getColor(R.color.highlight_color));
					}
				}

				mHolder.setButton(R.id.view_place_button_phone_number, R.string.label_phone_number, mNode.getPhoneNumber(), true, true);
				mHolder.setButton(R.id.view_place_button_web_url, R.string.label_website, mNode.getDetailsUrl(), true, true);
				mHolder.setButton(R.id.view_place_button_email, R.string.label_email, mNode.getEmail(), true, true);

				boolean addTwitter = DataUtils.notEmpty(mNode.getTwitterName());
				boolean addFacebook = DataUtils.notEmpty(mNode.getFacebookUrl());

				// The social row is added when either network is present. A missing network's
				// button is made invisible rather than gone, so the other keeps its place.
				if (addFacebook || addTwitter) {
					ViewGroup vg = (ViewGroup) View.inflate(this, R.layout.item_social, null);

					if (!addFacebook) {
						vg.findViewById(R.id.like_button).setVisibility(View.INVISIBLE);
					} else {
						vg.findViewById(R.id.like_button).setOnClickListener(this);
					}

					if (!addTwitter) {
						vg.findViewById(R.id.follow_button).setVisibility(View.INVISIBLE);
					} else {
						vg.findViewById(R.id.follow_button).setOnClickListener(this);
					}

					vg.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					mHolder.setButton(vg);
				}

				mHolder.buttonPlay.setText(mNode.getName());

				if (DataUtils.isEmpty(mNode.getDescription())) {
					mHolder.descriptionSection.setVisibility(View.GONE);
				} else {
					BarzEngine.setDescription(mHolder.webDescription, mNode, getResources().getColor(R.color.highlight_color));
					// Link taps inside the description go to A.handleHtmlLink, whose return value
					// decides whether the WebView itself loads the URL.
					mHolder.webDescription.setWebViewClient(new WebViewClient() {

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return A.handleHtmlLink(ViewNodeDetails.this, url, false);
						}
					});
				}

				setupRelated(info);

				BarzSettings.INSTANCE.showTags();

				if (BarzSettings.INSTANCE.hasPassport() && mNode.canDoPassport()) {
					mHolder.passportButton.setText(getResources().getQuantityString(R.plurals.passport_stamps_count, info.stampsCount,
							info.stampsCount));
					mHolder.showPassportButton();
				} else {
					mHolder.hidePassportButton();
				}

				mBookmarked = BarzApp.INSTANCE.getDB().isBookmarked(mNode.getId(), mNode.getType());
				mHolder.setupDealRedemption(mNode, info);

				mHolder.setSubnameText(mNode);
				// Runs after all setButton calls so it sees the final set of buttons.
				mHolder.hideIfNoButtons();

				// Link nodes show their internal URL; tapping it is parsed as an in-app link in
				// onClick.
				if (BarzDataType.LINK == type) {
					mHolder.showLinkDetail(mNode.getInternalUrl());
					mHolder.linkNodeWrapper.setOnClickListener(this);
				}

				DialogManager.hideDialogs(this);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void playVideo() {
		// Only the first video is played, from the directory derived from the node's type.
		if (!mNode.getVideos().isEmpty()) {
			String dir = DataUtils.directoryFromDataType(mNode.getType());
			PlayVideo.playVideo(this, ((BarzVideo) mNode.getVideos().get(0)).videoUrl, StateType.DUMP, dir);
		}
	}

	public void viewPhoto() {
		if (BarzApp.INSTANCE.getPoiPictureBitmap() != null) {
			ViewPicture.show(this, StateType.DUMP, mNode.getType(), mNode.getId());
		}
	}

	@Override
	public void onClick(View v) {
		// Redeeming an earned card happens only after the user confirms in the dialog. The
		// confirmed action marks the card redeemed, rebuilds the stamp sections, shows the stamp
		// screen and logs an analytics event.
		if(v.getId() == R.id.stampLinearLayout) {
			final BarzPP2RedeemedCard card = (BarzPP2RedeemedCard) v.getTag();
			
			Runnable redeemRunnable = new Runnable() {
				@Override
				public void run() {
					
					card.redeem();
					
					updateLoyaltyCardUI(); // only call after setting redeemed (above)
					PassportEarnedStamp.show(ViewNodeDetails.this, mNode.getNid(), card.getStampCount(), true, "");
					
					Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_passport_cardredeemed)
					.setParam("loyaltyCard", Flurry.getObjectUrl(mNode))
					.setParam("cardEarnedOn", Flurry.getISO8601Date(System.currentTimeMillis()))
					.setParam("userToken", DeviceUuidFactory.getDeviceUUIDFromContext(ViewNodeDetails.this))
					.fire();
				}
			};
			
			DialogManager.showSimpleOkCancelDialog(this, getString(R.string.redeem_now), 
					getString(R.string.redeem_instructions, getString(R.string.redeem_now), getString(R.string.cancel)),
					getString(R.string.cancel), getString(R.string.redeem_now) + "?", 
					redeemRunnable, null);
			
		} else if(v.getId() == R.id.loyaltycard_rulesandregs_wrapper) {
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("message", mNode.getRulesAndRegulations());
			startActivity(intent);
		} else  if (v.getId() == R.id.view_item_related) {
			mHolder.player.pause();
		} else if (v.getId() == R.id.view_place_button_email) {
			mHolder.player.pause();
			BarzEngine.sendEmail(this, mNode);
		} else if (v.getId() == R.id.view_place_play) {
			mHolder.player.pause();
			playVideo();
		} else if (v.getId() == R.id.view_place_button_web_url) {
			// Web taps are logged with the path and destination before the URL opens; an empty URL
			// does nothing.
			if (DataUtils.notEmpty(mNode.getDetailsUrl())) {
				mHolder.player.pause();
				
				String from = PageInfo.linkFromPlace(mNode);
				Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition)
		    		.setParam("path", PageInfo.pathFromData(mNode.getDetailsUrl(), from))
					.setParam("destination", mNode.getDetailsUrl())
					.fire();

				BarzEngine.viewURL(this, mNode);	
			}
		} else if (v.getId() == R.id.view_place_button_phone_number) {
			mHolder.player.pause();
			BarzEngine.callNumber(this, mNode);
		} else if (v.getId() == R.id.view_place_button_map_directions) {
			mHolder.player.pause();
			BarzEngine.navigate(this, mNode, StateType.DUMP, mPage);
		} else if (v.getId() == R.id.follow_button) {
			mHolder.player.pause();
			
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_twitter_follow)
					.setParam("twitter_name", mNode.getTwitterName())
					.fire();
			
			Social.INSTANCE.followTwitterIntent(this, mNode.getTwitterName());
		} else if (v.getId() == R.id.like_button) {
			mHolder.player.pause();
			
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_facebook_like)
					.setParam("facebook_url", mNode.getFacebookUrl())
					.fire();
			
			Social.INSTANCE.likeOnFacebook(this, mNode.getFacebookUrl());
		} else if (v.getId() == R.id.morris_gallery_button) {
			// Same choice as the gallery item click: several images open the gallery at the first,
			// and one image opens the single-photo viewer with the cached bitmap.
			if (mImages.size() > 1) {
				GalleryActivity.show(this, (ArrayList<BarzImage>) mImages, mNode.getName(), mNode.getSplashPhotoUrl(), StateType.DUMP,
						mNode.getId(), mNode.getType(), 0);
			} else {
				Bitmap bmp = mGalleryAdapter.getCachedBitmap();
				BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
				viewPhoto();
			}
		} else if (v.getId() == R.id.passport_button) {
			mHolder.player.pause();
			PassportView.showPassport(this, mNode);
		} else if (v.getId() == R.id.redeem_button) {
			redeemCoupon();
		} else if (v.getId() == R.id.refresh) {
			// The refresh button is disabled and the "updating" indicator shown while the node is
			// fetched again.
			if (BarzDataUtils.shouldRefreshGameData(mNode)) {
				v.setEnabled(false);
				A.fromId(this, R.id.updating).setVisibility(View.VISIBLE);
				loadFromWeb(mNode);
			}
		} else if (v.getId() == R.id.link_node_wrapper) {
			// The URL is read back from the text view set by showLinkDetail.
			String internalUrl = (String) mHolder.linkNodeDetail.getText();
			PageInfo pi = new PageInfo(internalUrl, this, StateType.DOWNLOAD);
			PageInfo.parseAndStartLink(this, pi, internalUrl);
		}
	}

	/**
	 * Asks for confirmation, then shows an eight-character coupon code and records the redemption.
	 * The code is the first eight characters of a random UUID in upper case, so it is eight hex
	 * digits such as "3F2A9C1B".
	 */
	private void redeemCoupon() {
		Runnable onOk = new Runnable() {
			@Override
			public void run() {
				String coupon_code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();

				String title = getString(R.string.coupon_alert_redeem_title, mNode.getName());
				String text = "Code: " + coupon_code + "\n\n" + getString(R.string.coupon_alert_redeem_msg);

				DialogManager.showSimpleInfoDialog(ViewNodeDetails.this, title, text, R.string.redemption_complete_alert_button_label);

				loadRelations(true, true);

				Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_coupon_redemption).setParam("object ", PageInfo.linkFromPlace(mNode))
						.setParam("coupon_code", coupon_code).fire();

				// Stores the node's UUID as the last redeemed item in the local database.
				BarzApp.INSTANCE.getDB().insertLastRedeemed(mNode.getUUID());

				// When the node's coupon reuse value is non-zero, the redemption controls are
				// hidden after use.
				if (mNode.getCouponReuse() != 0) {
					mHolder.hideRedemption();
				}
			}
		};

		DialogManager.showSimpleOkCancelDialog(this, getString(R.string.redeem), getString(R.string.redeem_alert_msg), getString(android.R.string.cancel), getString(R.string.redeem_this_coupon_now_), onOk,
				null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Event triggering runs only while the screen is in front; onPause stops it.
		ServiceHelper.INSTANCE.startTriggering(this);
		AppRater.INSTANCE.onResume(this);

		if (mGalleryAdapter != null) {
			mGalleryAdapter.onResume();
		}

		if (mNode != null) {
			loadRelations(true, false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ServiceHelper.INSTANCE.stopTriggering(this);
		AppRater.INSTANCE.onPause(this);

		if (mGalleryAdapter != null) {
			mGalleryAdapter.onPause();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Flurry.INSTANCE.startSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Flurry.INSTANCE.endSession(this);
	}

	@Override
	public void onBackPressed() {
		// mHolder is null until the node has loaded, for example when the load failed or is still
		// running.
		if (mHolder != null) {
			mHolder.player.stop();
		}

		finish();
	}

	@Override
	public void onDestroy() {
		// Releases the holder, closes the gallery adapter and clears the image list before the
		// activity is destroyed.
		if (mHolder != null) {
			mHolder.destroy();
		}

		if (mGalleryAdapter != null) {
			mGalleryAdapter.close();
			mGalleryAdapter = null;
		}

		if (mImages != null) {
			mImages.clear();
		}

		super.onDestroy();
		// Unregisters the two team image views from BitmapManager so that it does not keep
		// listeners for this activity.
		RemoteImage imgH = (RemoteImage) A.fromId(this, R.id.image_team_1);
		BitmapManager.INSTANCE.unregisterImageListener(imgH);
		RemoteImage imgV = (RemoteImage) A.fromId(this, R.id.image_team_2);
		BitmapManager.INSTANCE.unregisterImageListener(imgV);
	}

	/**
	 * Shows a busy dialog, casts the vote with the nominee's cast state and status, then hides
	 * dialogs. An HTTP code above 299 shows the error message. load() runs again in every case,
	 * which rebuilds the nominations with fresh vote buttons.
	 */
	private void doVote(final NomineeData data) {
		if (data != null) {
			AsyncNoArgument<VoteResult> async = new AsyncNoArgument<DoVote.VoteResult>() {

				@Override
				public void onBeforeExecute() {
					DialogManager.showSimpleBusyDialog(ViewNodeDetails.this, R.string.busy_title, R.string.busy_posting_vote);
				}

				@Override
				public void onResult(VoteResult result) {
					DialogManager.hideDialogs(ViewNodeDetails.this);

					if (result.responseCode > 299) {
						DialogManager.showSimpleInfoDialog(ViewNodeDetails.this, getString(R.string.error), result.getPossibleErrorMessage());
					}

					load();
				}

				@Override
				public VoteResult work() {
					boolean canCast = data.canCast();
					int status = data.getStatus();
					L.p("Can cast? " + canCast + ", status: " + status);
					return DoVote.vote(canCast, mNode.getNid(), data.contest.getNid(), BestOfUtils.getUserId(), status,
							data.contest.localVotingTimestamp);
				}
			};

			async.execute();
		}
	}

	/**
	 * Returns true when the action must be blocked because the user is not logged in.
	 */
	public static boolean checkLoginStatus(Activity context) {
		return checkLoginStatus(context, null);
	}

	public static boolean checkLoginStatus(final Activity context, Runnable onCancel) {
		boolean blocked;
		boolean isLogged = BestOfUtils.isLoggedIn();

		if (isLogged) {
			blocked = false;
		} else {
			// When a dialog is already showing, no second prompt is stacked; the action is just
			// blocked. Otherwise a prompt offers the login form, and onCancel runs if the user
			// declines.
			boolean visible = DialogManager.isDisplayingDialog(context);

			if (visible) {
				blocked = true;
			} else {
				Runnable onOk = new Runnable() {
					@Override
					public void run() {
						BestOfRegLogin.displayForm(context, false, false);
					}
				};

				DialogManager.showSimpleOkCancelDialog(context, context.getString(android.R.string.ok), context.getString(R.string.bestof_vote_login_prompt), context.getString(android.R.string.cancel), null,
						onOk, onCancel);

				blocked = true;
			}
		}

		return blocked;
	}

	/**
	 * Lists one contest row per nominee, with dividers between rows but not after the last.
	 * Nominees in the launcher's category come first: with categoryId 42 and contests [7, 42, 9],
	 * the order becomes [42, 7, 9].
	 */
	private void setNominations(List<NomineeData> list) {
		if (list != null) {
			List<NomineeData> reordered = J.newArrayList();
			List<NomineeData> other = J.newArrayList();

			L.p("Filtering for " + mLauncher.categoryId);

			for (NomineeData data : list) {
				if (data.contest != null && data.contest.getNid() == mLauncher.categoryId) {
					reordered.add(data);
				} else {
					other.add(data);
				}
			}

			reordered.addAll(other);
			L.p("Settings nominations: " + list.size());
			int size = list.size();

			// Earlier rows are removed, since a reload after voting calls this again.
			if (mHolder.nominations.getChildCount() > 0) {
				mHolder.nominations.removeAllViews();
			}

			for (int i = 0; i < size; i++) {
				final NomineeData nomineeData = reordered.get(i);
				View contest = View.inflate(this, R.layout.__item_nominee_contest, null);
				NomineeContestHolder holder = NomineeContestHolder.fromView(contest);
				A.setOnClickListeners(this, holder.vote);
				holder.vote.setTag(nomineeData);

				holder.vote.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Handled on finger up. A blocked login consumes the touch by returning
						// true, so no click follows. Otherwise the button is disabled to avoid a
						// second vote and the vote is cast.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							boolean checked = checkLoginStatus(ViewNodeDetails.this);

							if (checked) {
								return true;
							} else {
								NomineeData data = (NomineeData) v.getTag();
								v.setEnabled(false);
								doVote(data);
							}
						}

						return false;
					}
				});

				holder.setValues(nomineeData);
				mHolder.nominations.addView(contest);

				if (i < size - 1) {
					mHolder.nominations.addView(RoundedButtonList.getDividerView(this));
				}
			}
		}
	}

	/**
	 * Shared by all instances. A HandlerResult message closes the dialogs of the activity that
	 * built it, and a Runnable message is posted to run on this handler.
	 */
	private static Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.obj instanceof HandlerResult) {
				HandlerResult res = (HandlerResult) msg.obj;
				ViewNodeDetails caller = (ViewNodeDetails) res.caller;
				DialogManager.hideDialogs(caller);
			}

			if (msg.obj instanceof Runnable) {
				post((Runnable) msg.obj);
			}
		};
	};

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public boolean canAcceptHandlerResult() {
		// Reported as false for the cursor-handler interface.
		return false;
	}

	@Override
	public HandlerResult buildHandlerResult(Object result) {
		return HandlerResult.make(this, result);
	}

	@Override
	public void onGpsEvent(GpsEvent event) {
		// Null events are ignored, so the last known location is kept.
		if (event != null) {
			mUserLocation = event.location;
		}
	}

	/**
	 * Serializable launch parameters for this screen, built with chained setters and passed as one
	 * intent extra. A value of -1 in the id fields means unset.
	 */
	public static class Launcher implements Serializable {

		private Launcher() {

		}

		public long nodeId = -1;
		public long campaignId = -1;
		public long categoryId = -1;
		public String page;
		public boolean showNavigationDrawer = false;

		public static Launcher prepare() {
			return new Launcher();
		}

		public Launcher setNodeId(long nid) {
			nodeId = nid;
			return this;
		}

		public Launcher setCampaignId(long cid) {
			campaignId = cid;
			return this;
		}

		public Launcher setCategoryId(long cid) {
			categoryId = cid;
			return this;
		}

		public Launcher setPage(String page) {
			this.page = page;
			return this;
		}

		public Launcher setShowNavigationDrawer(boolean nd) {
			showNavigationDrawer = nd;
			return this;
		}

		/**
		 * The class is a parameter so that other activities can be started with the same extra
		 * key.
		 */
		public void launch(Context context, Class mClass) {
			Intent i = new Intent(context, mClass);
			i.putExtra("EXTRA_LAUNCHER@com.alnenor.droid.data", this);

			context.startActivity(i);
		}

		public void launch(Context context) {
			launch(context, ViewNodeDetails.class);
		}

		/**
		 * Used for deep links; the page marks the launch as coming from an external QR code.
		 */
		public static Launcher fromNid(int nid) {
			Launcher launcher = new Launcher();
			launcher.nodeId = nid;
			launcher.page = "barz://externalqr";

			return launcher;
		}
	}

	/**
	 * Result of load(). campaign and data are set only when a campaign id is known, while both
	 * lists start empty so callers can read them without null checks.
	 */
	public static class UnifiedNodeInfo {
		public BarzNodeInfo nodeInfo;
		BarzDrupalNode campaign;
		List<NomineeData> data;
		public List<BarzDrupalNode> loyaltyCards = J.newArrayList();
		public List<BarzDrupalNode> categories = J.newArrayList();

		public BarzDrupalNode getNode() {
			return (BarzDrupalNode) nodeInfo.node;
		}
	}
}
