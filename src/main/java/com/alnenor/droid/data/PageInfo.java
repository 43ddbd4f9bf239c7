/*
 * Loads a page description from an asset text file, maps taps on the page to links through a
 * character grid, and sends each link to the screen it names. readAndParse must run before
 * handleClick, toString, destroy or any link query, because it fills the grid, the key-to-link map
 * and mLinks. handleClick scales a tap into the grid, looks up the link for the character there
 * and passes it to parseAndStartLink, which records an analytics event and routes by scheme.
 * Internal links go to handleBarzLinks, which either launches a screen at once or copies query
 * values into the mLast* fields, snapshots them into a ScreenStartup and hands that to
 * startScreen.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.Bookmarks;
import com.alnenor.droid.activity.Campaigns;
import com.alnenor.droid.activity.Intro;
import com.alnenor.droid.activity.More;
import com.alnenor.droid.activity.NodesList;
import com.alnenor.droid.activity.Page;
import com.alnenor.droid.activity.Settings;
import com.alnenor.droid.activity.ViewMap;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.activity.ViewNodeDetailsGame;
import com.alnenor.droid.activity.ViewNodeDetailsTeam;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.appwidesearch.BarzSearchActivity;
import com.alnenor.droid.feedreader.FeedReader;
import com.alnenor.droid.form.FormActivity;
import com.alnenor.droid.passport.PassportList;
import com.alnenor.droid.postcard.MainPostcardScreen;
import com.alnenor.droid.qr.QRActivity;
import com.alnenor.droid.rest.GetItemInfo;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import io.lorberix.android.os.AsyncJob;
import io.lorberix.android.os.AsyncNoArgument;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PageInfo {

	/**
	 * Node types that count as containers when listing contents. getNodeIdAndRunNodeList lists a
	 * container's members, but lists any other node by its own id.
	 */
	public static List<RestStatic.BarzDataType> AllowableContainers = new ArrayList<RestStatic.BarzDataType>() {
		private static final long serialVersionUID = 1L;

		{
			add(RestStatic.BarzDataType.CATEGORY);
			add(RestStatic.BarzDataType.CAMPAIGN);
		}
	};

	/**
	 * Passed to every screen started through startScreen and to each BarzLink built in parseLinks.
	 */
	private DB.StateType mState;
	/**
	 * Name of this page; it forms the asset file name and the "from" part of analytics paths.
	 */
	private String mPage;
	private Context mContext;
	/**
	 * Most fields from here down hold query values from the most recent link parsed by
	 * handleBarzLinks. ScreenStartup.fromPageInfo reads them, so they must be set before a
	 * snapshot is taken.
	 */
	private int mLastPackageId;
	/**
	 * Grid width and height read from the asset header; handleClick divides them by the view size
	 * to scale tap coordinates.
	 */
	private int originalX;
	private int originalY;
	private String mLastCategories;
	private String mTypesInc;
	private String mTypesExc;
	private String mLastSplash;
	private String mLastSplashName;
	private BarzDB.SortType mLastSortType;
	private String mLastFormName;
	private String mFeedContent;
	private String mLastInterstitialKey;
	private String mLastBannerKey;
	private String mLastPageName;
	private String mLastToken;
	private String mLastZoomSpan;
	private String mLastRssUrl;
	private String mLastUrlUrl;

	/**
	 * Grid rows from the asset file; each character is a key into mLinksMap.
	 */
	private List<String> mMap = J.newArrayList();
	/**
	 * Key-to-link pairs in file order; the linked map keeps mLinks in the same order as the file.
	 */
	private Map<String, String> mLinksMap = J.newLinkedHashMap();
	/**
	 * Stays null until parseLinks runs, so every method that loops over it needs readAndParse
	 * first.
	 */
	private List<BarzLink> mLinks;
	/**
	 * Copied into every screen that the links of this page open.
	 */
	private boolean showNavigationDrawer = false;

	public PageInfo(String page, Context context, DB.StateType state) {
		this.mPage = page;
		this.mContext = context;
		this.mState = state;
	}

	/**
	 * mLinks must already be built by readAndParse, or size() is called on null.
	 */
	public String toString() {
		return "(Barz Page: " + mPage + ", total links: " + mLinks.size() + ")";
	}

	public DB.StateType getState() {
		return mState;
	}

	public String getPageName() {
		return mPage;
	}

	public void setBannerKey(String bk) {
		this.mLastBannerKey = bk;
	}

	public String getBannerKey() {
		return this.mLastBannerKey;
	}

	public void setInterstitialKey(String ik) {
		this.mLastInterstitialKey = ik;
	}

	public String getInterstitialKey() {
		return this.mLastInterstitialKey;
	}

	public void setShowNavigationDrawer(boolean nav) {
		this.showNavigationDrawer = nav;
	}

	public boolean getShowNavigationDrawer() {
		return this.showNavigationDrawer;
	}

	/**
	 * Checks the raw map, so links that parseLinks filters out of mLinks still count.
	 */
	public boolean hasLinks() {
		return !mLinksMap.isEmpty();
	}

	/**
	 * True once any parsed link is a photo or postcard link; false for a page with no barz links.
	 */
	public boolean hasCameraLink() {
		for (BarzLink link : mLinks) {
			if (link.isPhotoLink() || link.isPostcardLink()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasBestOfLink() {
		for (BarzLink link : mLinks) {
			if (link.isBestOfLink()) {
				return true;
			}
		}
		return false;
	}

	private static boolean handleCampaigns(Context mContext, String link, PageInfo pageInfo, String rest) {
		final String[] split = rest.split("&");
		String campaignSplash = null;
		String tags = null;
		for (int i = 0; i < split.length; i++) {
			final String current = split[i];
			if (current.contains("splash")) {
				campaignSplash = current.split("=")[1];
			} else if (current.contains("category_names")) {
				tags = current.split("=")[1].replace("%20", " ");
			}
		}

		// The snapshot carries the mLast* values left by an earlier parse, because handleBarzLinks
		// calls this before it resets those fields.
		ScreenStartup ss = ScreenStartup.fromPageInfo(pageInfo, RestStatic.BarzDataType.CAMPAIGN, link);

		if (DataUtils.notEmpty(tags)) {
			String[] split2 = tags.replace("%20", " ").replace(", ", ",").replace("'", "''").split(",");
			StringBuilder tagsb = new StringBuilder();
			for (int i = 0, size = split2.length; i < size; i++) {
				tagsb.append("'");
				tagsb.append(split2[i]);
				tagsb.append("'");
				if (i < size - 1) {
					tagsb.append(',');
				}
			}
			// The campaign screen receives the decoded names exactly as written in the link,
			// separated by commas.
			ss.categories = tags.toString();
		}

		ss.splash = campaignSplash;
		// With no splash the campaign opens directly; with a splash, Intro shows it first and
		// receives the same snapshot.
		if (DataUtils.isEmpty(campaignSplash)) {
			startScreen(mContext, pageInfo.getState(), ss);
		} else {
			Intro.show(mContext, ss, pageInfo.getState());
		}
		return true;
	}

	private static boolean isDetailsLink(String link) {
		return "detail".equals(Uri.parse(link.toLowerCase(Locale.ENGLISH)).getHost());
	}

	/**
	 * Looks up a node by category names in work() and opens it in onResult(); if no node is found,
	 * nothing is shown.
	 */
	private static void getNodeIdByCategoryNamesAndRun(final Context mContext, String categoryNames,
			final boolean showNavigationDrawer) {

		new AsyncJob<String, BarzDrupalNode>() {

			@Override
			public BarzDrupalNode work() {
				Long nodeId = BestOfDB.INSTANCE.getNodeByCategoryNames(data);
				return BestOfDB.INSTANCE.getNode(nodeId);
			}

			@Override
			public void onResult(BarzDrupalNode node) {
				if (node == null) {
					return;
				}
				startNodeAccordingToType(mContext, node, showNavigationDrawer);
			}
		}.execute(categoryNames);
	}

	/**
	 * Same flow as the category-name lookup, but it resolves the node id from the node's name.
	 */
	private static void getNodeIdByNameAndRun(final Context mContext, final String name,
			final boolean showNavigationDrawer) {

		new AsyncJob<String, BarzDrupalNode>() {

			@Override
			public BarzDrupalNode work() {
				Long nodeId = BestOfDB.INSTANCE.getNodeIdFromName(data);
				return BestOfDB.INSTANCE.getNode(nodeId);
			}

			@Override
			public void onResult(BarzDrupalNode node) {
				if (node == null) {
					return;
				}
				startNodeAccordingToType(mContext, node, showNavigationDrawer);
			}
		}.execute(name);
	}

	/**
	 * Differs from the other lookups: it fetches a node-info record by the captured numeric id and
	 * opens the node that record holds.
	 */
	private static void getNodeIdAndRun(final Context mContext, final Integer nodeId, final boolean showNavigationDrawer) {

		new AsyncJob<Integer, GetItemInfo.BarzNodeInfo>() {

			@Override
			public GetItemInfo.BarzNodeInfo work() {
				return BestOfDB.INSTANCE.getNodeInfoById(nodeId);
			}

			@Override
			public void onResult(GetItemInfo.BarzNodeInfo result) {
				if (result == null) {
					return;
				}
				startNodeAccordingToType(mContext, result.getNode(), showNavigationDrawer);
			}
		}.execute(nodeId);
	}

	/**
	 * Same flow as the other lookups, but it resolves the node id from its identifier string.
	 */
	private static void getNodeUuidAndRun(final Context mContext, final String nodeUUID, final boolean showNavigationDrawer) {

		new AsyncJob<String, BarzDrupalNode>() {

			@Override
			public BarzDrupalNode work() {
				Long nodeId = BestOfDB.INSTANCE.getNodeIdFromUUID(data);
				return BestOfDB.INSTANCE.getNode(nodeId);
			}

			@Override
			public void onResult(BarzDrupalNode node) {
				if (node == null) {
					return;
				}
				startNodeAccordingToType(mContext, node, showNavigationDrawer);
			}
		}.execute(nodeUUID);
	}

	/**
	 * Picks the screen by node type: teams and games get their own detail screens, web forms open
	 * with the last known location, and every other type uses the generic detail screen. A null
	 * node or context does nothing.
	 */
	private static void startNodeAccordingToType(Context mContext, BarzDrupalNode node, boolean showNavigationDrawer) {
		if (node == null || mContext == null) {
			return;
		}
		RestStatic.BarzDataType nodeType = node.getType();
		if (RestStatic.BarzDataType.TEAM == nodeType) {
			ViewNodeDetails.Launcher.prepare().setNodeId(node.getId()).setShowNavigationDrawer(showNavigationDrawer)
					.launch(mContext, ViewNodeDetailsTeam.class);
		} else if (RestStatic.BarzDataType.GAME == nodeType) {
			ViewNodeDetails.Launcher.prepare().setNodeId(node.getId()).setShowNavigationDrawer(showNavigationDrawer)
					.launch(mContext, ViewNodeDetailsGame.class);
		} else if (RestStatic.BarzDataType.WEBFORM == nodeType) {
			Webform.show(mContext, node, TriggerService.getLastKnownLocation());
		} else {
			ViewNodeDetails.Launcher.prepare().setNodeId(node.getId()).setShowNavigationDrawer(showNavigationDrawer).launch(mContext);
		}
	}

	/**
	 * Opens a node list by one of two paths. If supposedCategories is set, the nodes in those
	 * categories are loaded and the titles of container nodes are joined into a name list.
	 * Otherwise one node is resolved, by identifier first, then by name, then by numeric id.
	 */
	private static void getNodeIdAndRunNodeList(final Context mContext, final String nodeUUID, final long nodeId,
			final String name, final String supposedCategories, final BarzDB.SortType sortType, final String splash,
			final String incTypes, final String excTypes, final String incCats, final String excCats,
			final String bannerKey, final String interstitialKey, final boolean showNavigationDrawer, final String zoomSpan) {

		// These checks only log; both filters are still passed on to the list screen.
		if (DataUtils.notEmpty(incTypes) && DataUtils.notEmpty(excTypes)) {
			L.p("Warning, link contains both include_types and exclude_types!");
		}
		if (DataUtils.notEmpty(incCats) && DataUtils.notEmpty(excCats)) {
			L.p("Warning, link contains both include_category and exclude_category!");
		}
		if (DataUtils.notEmpty(supposedCategories)) {
			L.p("Listing contents by Supposed Category names: %s", supposedCategories);
			new AsyncNoArgument<List<BarzDrupalNode>>() {
				@Override
				public List<BarzDrupalNode> work() {
					return BestOfDB.INSTANCE.getNodesByCategories(supposedCategories);
				}

				@Override
				public void onResult(List<BarzDrupalNode> result) {
					if (result == null) {
						return;
					}
					StringBuilder sb = new StringBuilder();
					// Only category and campaign nodes add their titles. For example, nodes "Bars"
					// (CATEGORY) and "Joe's" (a non-container) give "Bars,", and the trailing
					// comma is then cut off.
					for (BarzDrupalNode node : result) {
						if (AllowableContainers.contains(node.getType())) {
							sb.append(node.getTitle()).append(',');
						}
					}
					// If no container matched, no screen opens.
					if (sb.length() > 0) {
						// remove the trailing , (comma)
						String categoryNames = sb.substring(0, sb.length() - 1);
						if (L.debug) {
							L.p("Listing contents by Category names: %s", categoryNames);
						}
						NodesList.Launcher.prepare().setCategoryNames(categoryNames).setDataType(RestStatic.BarzDataType.ALL).setSplash(splash)
								.setTypesExc(excTypes).setTypesInc(incTypes).setCatsInc(incCats).setCatsExc(excCats).setSortType(sortType)
								.setBannerKey(bannerKey).setInterstitialKey(interstitialKey).setShowNavigationDrawer(showNavigationDrawer)
								.setZoomSpan(zoomSpan).launch(mContext);
					}
				}
			}.execute();
		} else {
			new AsyncJob<String, BarzDrupalNode>() {
				@Override
				public BarzDrupalNode work() {
					// Identifier wins over name, and name wins over the numeric id.
					// handleContentsLink passes -1 as the id whenever it passes an identifier or a
					// name.
					return DataUtils.notEmpty(nodeUUID) ? BestOfDB.INSTANCE.getNode(nodeUUID) : DataUtils.notEmpty(name) ? BestOfDB.INSTANCE
							.getNode(BestOfDB.INSTANCE.getNodeIdFromName(name)) : BestOfDB.INSTANCE.getNode(nodeId);
				}

				@Override
				public void onResult(BarzDrupalNode result) {
					if (result != null) {
						if (L.debug) {
							L.p("Listing contents of %s", String.valueOf(result));
						}
						// Determine whether we are handling a container (Campaign or
						// Category)
						if (AllowableContainers.contains(result.getType())) {
							NodesList.Launcher.prepare().setSingleCategory().setDataType(RestStatic.BarzDataType.ALL).setCategoryNames(result.getTitle())
									.setContainerId(result.getNid()).setSplash(splash).setTypesExc(excTypes).setTypesInc(incTypes)
									.setCatsInc(incCats).setCatsExc(excCats).setSortType(sortType).setBannerKey(bannerKey)
									.setInterstitialKey(interstitialKey).setShowNavigationDrawer(showNavigationDrawer).setZoomSpan(zoomSpan)
									.launch(mContext);
						} else {
							NodesList.Launcher.prepare().setDataType(RestStatic.BarzDataType.ALL).setIds(String.valueOf(result.getNid())).setSplash(splash)
									.setSortType(sortType).setBannerKey(bannerKey).setInterstitialKey(interstitialKey)
									.setShowNavigationDrawer(showNavigationDrawer).setZoomSpan(zoomSpan).launch(mContext);
						}
					} else {
						if (L.debug) {
							L.p("No node identified by: %s/%s.", String.valueOf(nodeUUID), String.valueOf(nodeId));
						}
					}
				}
			}.execute(nodeUUID);
		}
	}

	/**
	 * Query precedence is id, then identifier, then category_names, then name; a link with none of
	 * them does nothing. A non-numeric id makes Integer.parseInt throw NumberFormatException to
	 * the caller.
	 */
	private static void handleDetailsLink(Context mContext, PageInfo pageInfo, String link) {
		Uri uri = Uri.parse(link);
		String id = uri.getQueryParameter("id");
		if (DataUtils.notEmpty(id)) {
			getNodeIdAndRun(mContext, Integer.parseInt(id), pageInfo.showNavigationDrawer);
		} else {
			String uuid = uri.getQueryParameter("identifier");
			String categoryNames = uri.getQueryParameter("category_names");
			String name = uri.getQueryParameter("name");
			if (DataUtils.notEmpty(uuid)) {
				getNodeUuidAndRun(mContext, uuid, pageInfo.showNavigationDrawer);
			} else if (DataUtils.notEmpty(categoryNames)) {
				getNodeIdByCategoryNamesAndRun(mContext, categoryNames, pageInfo.showNavigationDrawer);
			} else if (DataUtils.notEmpty(name)) {
				getNodeIdByNameAndRun(mContext, name, pageInfo.showNavigationDrawer);
			}
		}
	}

	/**
	 * Reads every query value through Uri, which decodes escapes. An unknown or missing sort
	 * becomes a null sort type.
	 */
	private static void handleContentsLink(Context mContext, PageInfo pageInfo, String link) {
		Uri uri = Uri.parse(link);
		String id = uri.getQueryParameter("id");
		String order = uri.getQueryParameter("sort");
		String splash = uri.getQueryParameter("splash");
		BarzDB.SortType sortType = BarzDB.SortType.fromString(order, null);
		String incTypes = uri.getQueryParameter("include_types");
		String excTypes = uri.getQueryParameter("exclude_types");
		String bannerKey = uri.getQueryParameter("banner_key");
		String interstitialKey = uri.getQueryParameter("interstitial_key");
		String zoomSpan = uri.getQueryParameter("zoom_span");
		String incCats = uri.getQueryParameter("include_category");
		String excCats = uri.getQueryParameter("exclude_category");

		// A non-numeric id is caught here and only printed, so no screen opens.
		if (DataUtils.notEmpty(id)) {
			try {
				getNodeIdAndRunNodeList(mContext, null, Long.parseLong(id), null, null, sortType, splash, incTypes, excTypes, incCats, excCats,
						bannerKey, interstitialKey, pageInfo.showNavigationDrawer, zoomSpan);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			String uuid = uri.getQueryParameter("identifier");
			String categoryNames = uri.getQueryParameter("category_names");
			String name = uri.getQueryParameter("name");
			// The order here differs from handleDetailsLink: name is checked before
			// category_names.
			if (DataUtils.notEmpty(uuid)) {
				getNodeIdAndRunNodeList(mContext, uuid, -1L, null, null, sortType, splash, incTypes, excTypes, incCats, excCats, bannerKey,
						interstitialKey, pageInfo.showNavigationDrawer, zoomSpan);
			} else if (DataUtils.notEmpty(name)) {
				getNodeIdAndRunNodeList(mContext, null, -1L, name, null, sortType, splash, incTypes, excTypes, incCats, excCats, bannerKey,
						interstitialKey, pageInfo.showNavigationDrawer, zoomSpan);
			} else if (DataUtils.notEmpty(categoryNames)) {
				getNodeIdAndRunNodeList(mContext, null, -1L, null, categoryNames, sortType, splash, incTypes, excTypes, incCats, excCats,
						bannerKey, interstitialKey, pageInfo.showNavigationDrawer, zoomSpan);
			}
		}
	}

	private static void handleBarzLinks(Context mContext, PageInfo pageInfo, String link) {
		if (link == null || link.length() == 0 || link.equals("barz://nil")) {
			return;
		} else if (link.equals("barz://home")) {
			// return to home page
			link = mContext.getResources().getString(R.string.main_page).replaceAll("&", "?");
		} else if (link.equals("barz://information")) {
			// open the information screen
			More.start(mContext, pageInfo.showNavigationDrawer);
			return;

		} else if (link.equals("barz://settings")) {
			// Open Settings screen
			mContext.startActivity(new Intent(mContext, Settings.class));
			return;
		} else if (link.startsWith("barz://search")) {
			BarzSearchActivity.show(mContext, -1L, pageInfo.mState, null, null, pageInfo.mPage, null, "barz://page/" + pageInfo.mPage);
			return;
		} else if (link.startsWith("fb://profile/")) {
			A.viewURL(mContext, link, pageInfo);
			return;
		} else if (link.startsWith("barz://webform")) {
			Uri webformUri = Uri.parse(link);
			Webform.show(mContext, webformUri.getQueryParameter("id"));
			return;
		} else if (link.startsWith("barz://contents")) {
			handleContentsLink(mContext, pageInfo, link);
			return;
		} else if (isDetailsLink(link)) {
			handleDetailsLink(mContext, pageInfo, link);
			return;
		} else if (link.startsWith("barz://categories?id=")) {
			final ScreenStartup ss = ScreenStartup.fromPageInfo(pageInfo, RestStatic.BarzDataType.CAMPAIGNCATEGORY, link);
			String right = link.substring("barz://categories?id=".length());
			if (DataUtils.notEmpty(right)) {
				ss.categoryId = Integer.parseInt(right);
				startScreen(mContext, pageInfo.getState(), ss);
			}
			return;
		} else if (link.startsWith("barz://campaigns?id=")) {
			int endIndex = link.indexOf('&');
			String end = link.substring("barz://campaigns?id=".length(), endIndex < 0 ? link.length() : endIndex);
			if (DataUtils.notEmpty(end)) {
				final ScreenStartup ss = ScreenStartup.fromPageInfo(pageInfo, RestStatic.BarzDataType.CAMPAIGN, link);
				ss.campaignId = Integer.parseInt(end);
				startScreen(mContext, pageInfo.getState(), ss);
			}
			return;
		} else if (link.startsWith("barz://campaigns?ids=")) {
			int endIndex = link.indexOf('&');
			String end = link.substring("barz://campaigns?ids=".length(), endIndex < 0 ? link.length() : endIndex);
			if (DataUtils.notEmpty(end)) {
				final ScreenStartup ss = ScreenStartup.fromPageInfo(pageInfo, RestStatic.BarzDataType.CAMPAIGN, link);
				// A list such as "3,5" stays a string in campaignIds, while a single "3" is parsed
				// into campaignId.
				if (end.contains(",")) {
					ss.campaignIds = end;
				} else {
					ss.campaignId = Integer.parseInt(end);
				}
				startScreen(mContext, pageInfo.getState(), ss);
			}
			return;
		} else if (link.startsWith("barz://campaigns?category_names=")) {
			// handled by the generic parsing below
		} else if (link.startsWith("barz://qrcode")) {
			// The scanner gets this page's link as its source, and the same link forms the
			// analytics path.
			final String from = pageFromData(pageInfo.getPageName());
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition).setParam("path", pathFromData("barz://qrcode", from))
					.setParam("destination", "barz://qrcode").fire();
			QRActivity.startQRScanner(mContext, from);
			return;
		} else if (link.startsWith("barz://campaigns?")) {
			String end = link.substring("barz://campaigns?".length());
			// An empty query, or a false result, falls through to the generic parse.
			if (DataUtils.notEmpty(end) && handleCampaigns(mContext, link, pageInfo, end)) {
				return;
			}
		}

		if (link.contains("include_types") && link.contains("exclude_types")) {
			L.p("Warning, link contains both include_types and exclude_types!");
		}

		// Strip off the barz://
		final String[] split = link.substring("barz://".length()).split("\\?");
		final String base = split[0];
		// Resets the values from the previous link, so a key this link leaves out does not reuse
		// an old value.
		pageInfo.mLastPackageId = 0;
		pageInfo.mLastCategories = null;
		pageInfo.mTypesInc = null;
		pageInfo.mTypesExc = null;
		pageInfo.mFeedContent = null;
		pageInfo.mLastSplash = null;
		pageInfo.mLastSortType = null;
		pageInfo.mLastFormName = null;
		pageInfo.mLastSplashName = null;
		pageInfo.mLastInterstitialKey = null;
		pageInfo.mLastBannerKey = null;
		pageInfo.mLastToken = null;
		pageInfo.mLastZoomSpan = null;
		pageInfo.mLastRssUrl = null;
		pageInfo.mLastPageName = null;
		if (split.length > 1) {
			final String[] split2 = split[1].split("&");

			// Each pair is matched by substring, in this order, and only the first matching branch
			// runs. The value is the text after the first '='. A pair with no '=' throws
			// ArrayIndexOutOfBoundsException, and a non-numeric package_id throws
			// NumberFormatException.
			for (int i = 0; i < split2.length; i++) {
				final String current = split2[i];
				if (current.contains("package_id")) {
					pageInfo.mLastPackageId = Integer.valueOf(current.split("=")[1]);
				} else if (current.contains("category_names")) {
					pageInfo.mLastCategories = current.split("=")[1].replace("%20", " ");
				} else if (current.contains("include_types")) {
					pageInfo.mTypesInc = current.split("=")[1].replace("%20", " ");
				} else if (current.contains("exclude_types")) {
					pageInfo.mTypesExc = current.split("=")[1].replace("%20", " ");
				} else if (current.contains("splash")) {
					pageInfo.mLastSplash = current.split("=")[1].replace("%20", " ");
					L.p("Last Splash: " + pageInfo.mLastSplash);
				} else if (current.contains("stockImgToken")) {
					// Strips a "Page " prefix after decoding, so "Page%2012" becomes "12".
					pageInfo.mLastToken = current.split("=")[1].replace("%20", " ").replace("Page ", "");
				} else if (current.contains("zoom_span")) {
					pageInfo.mLastZoomSpan = current.split("=")[1].replace("%20", " ");
				} else if (current.contains("feedname")) {
					pageInfo.mLastRssUrl = current.split("=")[1].replace("%20", " ");
				} else if (current.contains("feedcontent")) {
					pageInfo.mFeedContent = current.split("=")[1];
				} else if (current.contains("sort")) {
					// "stable" and "name" both map to AZ. An unknown value leaves the sort type
					// null.
					String sorting = current.split("=")[1];
					L.p("Got sort type: " + sorting);
					if ("random".equalsIgnoreCase(sorting)) {
						pageInfo.mLastSortType = BarzDB.SortType.RANDOM;
					} else if ("stable".equalsIgnoreCase(sorting) || "name".equalsIgnoreCase(sorting)) {
						pageInfo.mLastSortType = BarzDB.SortType.AZ;
					} else if ("geo".equalsIgnoreCase(sorting)) {
						pageInfo.mLastSortType = BarzDB.SortType.NEAREST;
					} else if ("date".equalsIgnoreCase(sorting)) {
						pageInfo.mLastSortType = BarzDB.SortType.DATE;
					} else if ("passport".equalsIgnoreCase(sorting)) {
						pageInfo.mLastSortType = BarzDB.SortType.PASSPORT;
					} else if ("link".equalsIgnoreCase(sorting)) {
						pageInfo.mLastSortType = BarzDB.SortType.LINKS;
					}
					L.p("Parsed sort type to: " + pageInfo.mLastSortType);
				} else if (current.contains("form_name")) {
					pageInfo.mLastFormName = current.split("=")[1];
				} else if (current.contains("banner_key")) {
					pageInfo.mLastBannerKey = current.split("=")[1];
				} else if (current.contains("interstitial_key")) {
					pageInfo.mLastInterstitialKey = current.split("=")[1];
				}
			}
		} else {
			pageInfo.mLastToken = null;
			pageInfo.mLastCategories = null;
			pageInfo.mTypesInc = null;
			pageInfo.mTypesExc = null;
			pageInfo.mLastZoomSpan = null;
			pageInfo.mLastRssUrl = null;
			pageInfo.mFeedContent = null;
			pageInfo.mLastSortType = null;
			pageInfo.mLastFormName = null;
			pageInfo.mLastInterstitialKey = null;
			pageInfo.mLastBannerKey = null;
		}

		final RestStatic.BarzDataType type = DataUtils.typeFromString(base);
		if (RestStatic.BarzDataType.PAGE == type) {
			// Keeps the text after "page/", so "page/Food%20Menu" gives "Food%20Menu"; startScreen
			// later turns %20 into spaces.
			String restOfLink = base.substring("page/".length());
			if (DataUtils.notEmpty(restOfLink)) {
				if (restOfLink.indexOf("?") > 0) {
					pageInfo.mLastPageName = restOfLink.substring(0, restOfLink.indexOf('?'));
					if (restOfLink.indexOf("splash") >= 0) {
						pageInfo.mLastSplashName = restOfLink.substring("splash=".length());
					}
				} else {
					pageInfo.mLastPageName = restOfLink;
				}
			}
		}

		L.p("Parsed: " + type + ", link: " + link + ", LastPageName: " + pageInfo.mLastPageName);

		// The snapshot is taken after the parse, so it holds this link's values. The page name is
		// set again from the field parsed just above.
		final ScreenStartup ss = ScreenStartup.fromPageInfo(pageInfo, type, link);
		ss.pageName = pageInfo.mLastPageName;

		L.p("Created SSI: " + ss);
		// Without a splash the screen starts directly. With one, campaign and passport screens
		// still start directly and carry the splash in the snapshot, while every other type goes
		// through Intro first.
		if (pageInfo.mLastSplash == null) {
			startScreen(mContext, pageInfo.getState(), ss);
		} else {
			if (ss.type == RestStatic.BarzDataType.CAMPAIGN || ss.type == RestStatic.BarzDataType.PASSPORT) {
				startScreen(mContext, pageInfo.getState(), ss);
			} else {
				Intro.show(mContext, ss, pageInfo.getState());
			}
		}
	}

	/**
	 * The analytics source is the link of the page the link came from, or of the target page name
	 * when that is unset. The destination is built from the type, categories and package id, and
	 * the PAGE and RSS cases rebuild it.
	 */
	public static void startScreen(Context context, DB.StateType state, ScreenStartup ss) {
		String from;
		if (ss.page != null) {
			from = pageFromData(ss.page);
		} else {
			from = pageFromData(ss.pageName);
		}
		String to = linkFromData(ss.type, ss.categories, ss.packageId);

		switch (ss.type) {

		case PHOTO:
		case POSTCARD:
			// The token from stockImgToken takes priority; without it the page name serves as the
			// photo id.
			final String photoID = ss.token == null ? ss.pageName : ss.token;
			MainPostcardScreen.show(context, photoID, BarzSettings.INSTANCE.hasPostcard(), BarzSettings.INSTANCE.hasFramedPhoto());
			break;
		case MAP:
			// A map with a zoom span needs location services on and a known location; otherwise
			// only an info dialog appears and no map opens.
			if (DataUtils.notEmpty(ss.zoomSpan) && !TriggerService.isGpsEnabled(context)) {
				DialogManager.showSimpleInfoDialog(context, context.getString(R.string.location_services_disabled),
						context.getString(R.string.location_sevices_disabled_explanation));
				break;
			}
			if (DataUtils.notEmpty(ss.zoomSpan) && TriggerService.getLastKnownLocation() == null) {
				DialogManager.showSimpleInfoDialog(context, null, context.getString(R.string.no_gps_fix));
				break;
			}
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition).setParam("path", pathFromData(to, from)).setParam("destination", to).fire();
			final boolean hasScope = ss.packageId > 0 || DataUtils.notEmpty(ss.categories);
			L.p("Package ID: " + ss.packageId + ", Tags: " + ss.categories + ", " + hasScope + ", zoom span: " + ss.zoomSpan);
			ViewMap.showLocations(context, state, ss.packageId, ss.categories, ss.zoomSpan, ss.showNavigationDrawer);
			break;
		case BOOKMARK:
			Bookmarks.show(context, state);
			break;
		case PAGE:
			// A link without a page name is ignored, because Page.start dereferences it.
			if (ss.pageName != null) {
				to = pageFromData(ss.pageName);
			} else {
				break;
			}
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition).setParam("path", pathFromData(to, from)).setParam("destination", to).fire();
			// Escaped spaces in the page name are decoded here, since the generic parse keeps
			// "%20" in mLastPageName.
			Page.start(context, ss.pageName.replaceAll("%20", " "), ss.splash, true, ss.adKey, ss.interstitialKey, ss.showNavigationDrawer);
			break;
		case RSS:
			to = "barz://rss?" + ss.rssUrl;
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition).setParam("path", pathFromData(to, from)).setParam("destination", to).fire();
			FeedReader.start(context, ss);
			break;
		case FORM:
			FormActivity.displayForm(context, ss.formName, false);

			break;
		case CAMPAIGN:
			Campaigns.Starter.build(context).setCommand(BestOfStatic.BestOfCommand.SHOW_CAMPAIGNS).setCampaignIds(ss.campaignIds)
					.setCampaignId(ss.campaignId).setCampaignTags(ss.categories).setShowNavigationDrawer(ss.showNavigationDrawer)
					.setInterstitialKey(ss.interstitialKey).start();
			break;
		case CAMPAIGNCATEGORY:
			Campaigns.Starter.build(context).setCommand(BestOfStatic.BestOfCommand.SHOW_CATEGORY).setCampaignIds(ss.campaignIds)
					.setShowNavigationDrawer(ss.showNavigationDrawer).setCategoryId(ss.categoryId).start();
			break;
		case PASSPORT:
			PassportList.show(context, ss.showNavigationDrawer);
			break;
		// Every type without its own case opens a node list with all the snapshot's filters, sort
		// and ad keys.
		default:
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition).setParam("path", pathFromData(to, from)).setParam("destination", to).fire();
			L.p("showing assets for: " + ss.packageId + ", tags: " + ss.categories + ", type: " + ss.type + ", sort type: " + ss.sortType
					+ ", include_types: " + ss.typesInc + ", exclude_types: " + ss.typesExc);
			NodesList.Launcher.prepare().setContainerId(ss.packageId).setCategoryNames(ss.categories).setPage(ss.page).setTypesInc(ss.typesInc)
					.setTypesExc(ss.typesExc).setDataType(ss.type).setRawUrl(ss.rawUrl).setSortType(ss.sortType).setBannerKey(ss.adKey)
					.setInterstitialKey(ss.interstitialKey).setShowNavigationDrawer(ss.showNavigationDrawer).launch(context);
			break;
		}
	}

	public static String pageNameFromLink(String link) {
		String result = null;
		if (link != null && link.contains("page")) {
			int pos = link.indexOf("page");
			result = link.substring(pos + "page".length() + 1);
			if (result != null && result.contains("?")) {
				result = result.substring(0, result.indexOf('?'));
			}
			L.p("==== Parsing for pageName: " + link + ", result: " + result);
		}
		return result;
	}

	/**
	 * Only the text between the first and second '?' is searched, and the first pair containing
	 * param as a substring wins, so "id" would also match "ids=3". Returns null when nothing
	 * matches, including when param appears only before the '?'.
	 */
	public static String paramFromLink(String param, String link) {
		String result = null;
		if (param != null && link != null && link.contains("?") && link.contains(param)) {
			String[] split = link.split("\\?");
			final String[] split2 = split[1].split("&");
			for (int i = 0; i < split2.length; i++) {
				final String current = split2[i];
				if (current.contains(param)) {
					result = current.split("=")[1].replace("%20", " ");
					break;
				}
			}
		}
		return result;
	}

	public static String baseFromLink(String link) {
		String clean = link.substring("barz://".length());
		if (clean.contains("?")) {
			clean = clean.split("\\?")[0];
		} else if (clean.contains("/")) {
			clean = clean.split("/")[0];
		}
		return clean;
	}

	/**
	 * A null link does nothing and records no event. Every other link is recorded before routing,
	 * including links with a scheme that is not handled and so opens nothing.
	 */
	public static void parseAndStartLink(Context mContext, PageInfo pageInfo, String link) {
		if (link == null) {
			return;
		}
		Flurry.INSTANCE.setContext(mContext);

		// Record an event
		Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition).setParam("path", pathFromData(link, "barz://page/" + pageInfo.getPageName()))
				.setParam("destination", link).fire();
		if (link.startsWith("barz")) {
			handleBarzLinks(mContext, pageInfo, link);
		} else if (link.startsWith("http")) {
			A.viewURL(mContext, link, pageInfo);
		} else if (link.startsWith("mail")) {
			// Removes the seven characters of "mailto:" whatever the exact prefix was.
			A.sendEmail(mContext, link.substring("mailto:".length()));
		} else if (link.startsWith("tel:")) {
			try {
				A.handleHtmlLink(mContext, link, pageInfo.showNavigationDrawer);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (link.startsWith("sms:")) {
			try {
				A.handleHtmlLink(mContext, link, pageInfo.showNavigationDrawer);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void parseLinks() {
		mLinks = J.newArrayList();
		Iterator<Map.Entry<String, String>> it = mLinksMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> current = (Map.Entry<String, String>) it.next();
			final String link = current.getValue();
			if (link.startsWith("barz") && !link.startsWith("barz://page/Home")) {
				mLinks.add(BarzLink.fromString(link, mContext, mState));
			}
		}
	}

	/**
	 * Locks on mLinksMap while reading. The file name decodes %20, so page "Food%20Menu" reads
	 * "Page Food Menu.txt". An IOException is only printed, and parseLinks still runs so that
	 * mLinks is not null. mMap is not cleared first, so each call appends rows.
	 */
	public void readAndParse() {
		synchronized (mLinksMap) {
			try {
				final String filename = "Page " + mPage.replace("%20", " ") + ".txt";
				BufferedReader br = new BufferedReader(new InputStreamReader(mContext.getAssets().open(filename)));
				String line;
				int height = 0;
				int current = 0;
				while ((line = br.readLine()) != null) {
					if (current == 0) {
						// The first line is "WxH". For example, "320x480" sets originalX to 320
						// and originalY to 480, so the next 480 lines become grid rows.
						String[] xy = line.split("x");
						height = Integer.valueOf(xy[1]);
						originalX = Integer.valueOf(xy[0]);
						originalY = Integer.valueOf(xy[1]);
					} else if (current <= height) {
						mMap.add(line);
					} else {
						if (line.length() > 0) {
							// Each later non-empty line splits at its first space into a
							// one-character key and a link, so the link itself may contain spaces.
							String[] l = line.split(" ", 2);
							mLinksMap.put(l[0], l[1]);
						}
					}
					current++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			parseLinks();
		}
	}

	/**
	 * Scales the tap into grid units. For example, with a 320-wide grid in a 640-wide view, x 100
	 * gives ratio 0.5 and column 50; rows scale the same way. Returns false outside the grid.
	 * Returns true when a cell is hit, even if its character has no link, in which case
	 * parseAndStartLink ignores the null.
	 */
	public boolean handleClick(int x, int y, int w, int h) {
		final float ratioX = (float) originalX / w;
		final float ratioY = (float) originalY / h;
		final int scaledX = Math.round(x * ratioX);
		final int scaledY = Math.round(y * ratioY);
		L.p("Custom Page Click. Original: %d, %d. Scaled: %d, %d. Ratios: %f, %f. Map Size: %d.", originalX, originalY, scaledX, scaledY, ratioX,
				ratioY, mMap.size());
		if (scaledY < 0 || scaledY >= mMap.size()) {
			if (L.debug) {
				L.p("Not handling click becasue scaledY is outside bounds.");
			}
			return false;
		}

		String mapItem = mMap.get(scaledY);
		if (mapItem == null || scaledX < 0 || scaledX >= mapItem.length()) {
			if (L.debug) {
				L.p("Not handling click becasue scaledX is outside bounds or not link found for X. ScaledXY: %d, %d. LinksMap Size: %d. MapItem: %s",
						scaledX, scaledY, mLinksMap.size(), mapItem);
			}
			return false;
		}

		String link = mLinksMap.get(mapItem.substring(scaledX, scaledX + 1));
		parseAndStartLink(mContext, this, link);
		return true;
	}

	public Map<String, String> getLinksMap() {
		return mLinksMap;
	}

	public List<BarzLink> getLinks() {
		return mLinks;
	}

	/**
	 * Returns this page's links, page links included, followed by the links of each sub page,
	 * found through recursion. This assumes the page links form no cycle, since there is no
	 * visited set.
	 */
	public List<BarzLink> getAllLinks() {
		List<BarzLink> all = J.newArrayList();
		all.addAll(mLinks);
		for (BarzLink link : mLinks) {
			if (link.isPage()) {
				all.addAll(link.page.getAllLinks());
			}
		}
		return all;
	}

	/**
	 * Depth-first and in pre-order: each sub page comes just before its own sub pages.
	 */
	public List<PageInfo> getAllSubPages() {
		List<PageInfo> pages = J.newArrayList();
		for (BarzLink link : mLinks) {
			if (link.isPage()) {
				pages.add(link.page);
				pages.addAll(link.page.getAllSubPages());
			}
		}
		return pages;
	}

	/**
	 * Counts downloadable links and recurses into page links. A link that is both is counted once
	 * and not recursed into, because of the else.
	 */
	public int getAllLinksSize() {
		int size = 0;
		for (BarzLink link : mLinks) {
			if (link.isDownloadable()) {
				size++;
			} else if (link.isPage()) {
				size += link.page.getAllLinksSize();
			}
		}
		return size;
	}

	/**
	 * BarzLinks already built by parseLinks keep the state they were built with.
	 */
	public void setState(DB.StateType state) {
		this.mState = state;
	}

	public static String linkFromNominee(BarzDrupalNode nominee) {
		return linkFromNominee(nominee, false);
	}

	public static String linkFromNominee(BarzDrupalNode nominee, boolean escape) {
		final StringBuilder link = new StringBuilder("barz://").append(RestStatic.BarzDataType.NOMINEE.getLinkName()).append('/').append(nominee.getNid())
				.append('-').append(nominee.getTitle());
		return link.toString().replace(" ", "%20");
	}

	public static String linkFromPlace(Interfaces.BarzPlace place) {
		return linkFromPlace(place, false);
	}

	public static String linkFromPlace(Interfaces.BarzPlace place, boolean escape) {
		final StringBuilder link = new StringBuilder("barz://").append(place.getType().getLinkName()).append('/').append(place.getId())
				.append('-').append(place.getName());
		return escape ? link.toString().replace(" ", "%20") : link.toString();
	}

	public static String linkFromData(RestStatic.BarzDataType type, String tags, long packageId) {
		return linkFromData(type, tags, packageId, false);
	}

	public static String linkFromData(RestStatic.BarzDataType type, String tags, long packageId, boolean escape) {
		final StringBuilder link = new StringBuilder("barz://").append(type.getLinkName());
		if (tags != null || packageId > 0) {
			link.append('?');
		}

		if (tags != null) {
			link.append("category_names=").append(tags);
		}

		if (packageId > 0) {
			if (tags != null) {
				link.append('&');
			}
			link.append("package=").append(packageId);
		}
		return escape ? link.toString().replace(" ", "%20") : link.toString();
	}

	public static String pageFromData(final String name) {
		return new StringBuilder("barz://page/").append(name == null ? "" : name.replace(" ", "%20")).toString();
	}

	public static String pageFromData(final String name, boolean escape) {
		return escape ? "barz://page/" + name.replace(" ", "%20") : "barz://page/" + name;
	}

	/**
	 * Gives "to X from Y", or just "to X" when from is null or empty.
	 */
	public static String pathFromData(final String to, final String from) {
		return DataUtils.isEmpty(from) ? "to " + to : "to " + to + " from " + from;
	}

	/**
	 * mLinks must be built before this is called, since it is cleared. Afterwards the instance
	 * cannot handle clicks or link queries, because its context and collections are null.
	 */
	public void destroy() {
		DialogManager.hideDialogs(mContext);
		mContext = null;
		mMap.clear();
		mLinksMap.clear();
		mLinks.clear();
		mMap = null;
		mLinksMap = null;
		mLinks = null;
	}

	/**
	 * A snapshot of one parsed link. It is built by fromPageInfo, then refined by the handlers
	 * (page name, splash, campaign and category ids), and read by startScreen, Intro and
	 * FeedReader.
	 */
	public static class ScreenStartup implements Serializable {

		private static final long serialVersionUID = -3709878315016848987L;
		public int packageId;
		public String categories;
		public String typesInc;
		public String typesExc;
		public String splash;
		public String token;
		public String pageName;
		public String page;
		public RestStatic.BarzDataType type;
		public BarzDB.SortType sortType;
		public String formName;
		public String rssUrl;
		public String urlUrl;
		public String adKey;
		public String interstitialKey;
		public boolean showNavigationDrawer;
		public String rawUrl;
		public String zoomSpan;
		public String feedContent;
		public String campaignIds;
		public int campaignId;
		public int categoryId;

		/**
		 * Copies the current mLast* values so that later parses do not change this snapshot. page
		 * is the source page, pageName is the target page, and rawUrl is the full link as
		 * received.
		 */
		public static ScreenStartup fromPageInfo(PageInfo pi, RestStatic.BarzDataType type, String rawUrl) {
			ScreenStartup ss = new ScreenStartup();
			ss.packageId = pi.mLastPackageId;
			ss.categories = pi.mLastCategories;
			ss.typesInc = pi.mTypesInc;
			ss.typesExc = pi.mTypesExc;
			ss.feedContent = pi.mFeedContent;
			ss.page = pi.mPage;
			ss.type = type;
			ss.pageName = pi.mLastPageName;
			ss.splash = pi.mLastSplash;
			ss.token = pi.mLastToken;
			ss.zoomSpan = pi.mLastZoomSpan;
			ss.rawUrl = rawUrl;
			ss.rssUrl = pi.mLastRssUrl;
			ss.urlUrl = pi.mLastUrlUrl;
			ss.sortType = pi.mLastSortType;
			ss.formName = pi.mLastFormName;
			ss.adKey = pi.mLastBannerKey;
			ss.interstitialKey = pi.mLastInterstitialKey;
			ss.showNavigationDrawer = pi.showNavigationDrawer;
			return ss;
		}

		/**
		 * Prints only the scope, page and type fields, not the filters or keys.
		 */
		public String toString() {
			return "Startup Info: " + "[packageId: " + packageId + "] " + "[Tags: " + categories + "] " + "[Page: " + page + "] " + "[Type: "
					+ type + "] " + "[PageName: " + pageName + "]";
		}
	}
}
