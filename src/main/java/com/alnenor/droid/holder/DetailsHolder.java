/*
 * Holds the widgets of an item details screen and offers small helpers that fill, show or hide
 * them. Instances come only from fromActivity. The constructor collects the widgets and builds a
 * WebView for the description, which it places in the description section. The setButton overloads
 * add rows only for non-empty values, so hideIfNoButtons belongs after them. setupDealRedemption
 * sets the coupon button's label, clickability and colour, plus a hint text, from the node and its
 * last redemption time. destroy releases the player, the description section and the WebView.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.rest.GetItemInfo;
import com.alnenor.droid.ui.BarzAudioPlayer;
import com.alnenor.droid.ui.GalleryPager;
import com.alnenor.droid.ui.RoundedButtonList;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public class DetailsHolder {
	
	public Gallery gallery;
	public Button buttonPlay;
	public ImageButton morrisButton;
	public RoundedButtonList buttons;
	public RoundedButtonList related;
	public GalleryPager pager;
	public BarzAudioPlayer player;
	public Button addToBookmarks;
	public TextView linkNodeDetail;
	public ViewGroup linkNodeWrapper;
	public Button passportButton = null;
	public ViewGroup passportButtonWrapper = null;
	public RoundedButtonList descriptionSection;
	public ImageButton refresh;
	public LinearLayout nominations;
	public WebView webDescription;
	/**
	 * Private, so it is reached only through the instance setupDealRedemption, which hands it to
	 * the static overload.
	 */
	private ViewGroup redeemWrapper;
	public Button redeemButton;
	public TextView redeemText;
	public ViewGroup subnameWrapper;
	public TextView subnameText;
	
	public static DetailsHolder fromActivity(Activity root){
		return new DetailsHolder(root);
	}
	
	private DetailsHolder(Activity root){
		gallery = A.fromId(root,R.id.view_place_gallery);
		buttonPlay = A.fromId(root,R.id.view_place_play);
		morrisButton = A.fromId(root, R.id.morris_gallery_button);
		buttons = A.fromId(root,R.id.view_place_rounded_button_list);
		related = A.fromId(root,R.id.view_place_related_wrapper);
		pager = A.fromId(root,R.id.pager);
		player = A.fromId(root,R.id.audio_player);
		addToBookmarks = A.fromId(root,R.id.view_place_add_to_bookmarks);
		linkNodeWrapper = A.fromId(root,R.id.link_node_wrapper);
		linkNodeDetail = A.fromId(root,R.id.link_node_text);
		passportButton = A.fromId(root,R.id.passport_button);
		passportButtonWrapper = A.fromId(root,R.id.passport_button_wrapper);
		descriptionSection = A.fromId(root,R.id.view_place_description);
		refresh = A.fromId(root,R.id.refresh);
		nominations = A.fromId(root,R.id.nominations);
		// The WebView is built in code from the application context rather than taken from the
		// layout. 0x00000000 is fully transparent ARGB, so the section's own background shows
		// through behind the page.
		webDescription = new WebView(root.getApplicationContext());
		webDescription.setBackgroundColor(0x00000000);
		redeemWrapper = A.fromId(root, R.id.redeem_wrapper);
		redeemButton = A.fromId(root, R.id.redeem_button);
		redeemText = A.fromId(root, R.id.redeem_text);
		subnameWrapper = A.fromId(root, R.id.view_place_subname_wrapper);
		subnameText = A.fromId(root, R.id.subname_text);
		// If the layout has no description section, the WebView is still created but is not
		// attached anywhere here.
		if(descriptionSection!=null){
			descriptionSection.addButtonView(root.getString(R.string.description_label), webDescription, false);
		}
		
		if(webDescription!=null){
			// Makes the description visible once a page has finished loading. Callers that want it
			// hidden until then must hide it themselves, because this class never does.
			webDescription.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					webDescription.setVisibility(WebView.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * All three conditions must hold, otherwise nothing changes. The wrapper is only ever made
	 * visible here, never hidden.
	 */
	public void setSubnameText(Interfaces.BarzPlace place) {
		if (BarzSettings.INSTANCE.shouldShowSubnameInDetails() && place != null && DataUtils.notEmpty(place.getSubname())) {
			subnameText.setText(place.getSubname());
			subnameWrapper.setVisibility(View.VISIBLE);
		}
	}
	
	public void hidePassportButton(){
		if(passportButtonWrapper!=null){
			passportButtonWrapper.setVisibility(View.GONE);
		}
	}
	
	public void showMorrisButton(boolean show){
		if(morrisButton!=null){
			if(show){
				morrisButton.setVisibility(View.VISIBLE);
			}else{
				morrisButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Hides the gallery's parent container rather than the gallery. The gallery must be non-null
	 * and already attached to a parent View.
	 */
	public void hideImageHolder() {
		((View) gallery.getParent()).setVisibility(View.GONE);
	}
	
	/**
	 * Only false has an effect: it strips all four compound drawables. Passing true neither adds
	 * nor restores an icon.
	 */
	public void showPlayIcon(boolean b){
		if(!b){
			buttonPlay.setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * Empty values are skipped. The related list becomes visible as soon as the first non-empty
	 * entry is added.
	 */
	public void setRelated(int btnId,int textId, String value) {
		if(DataUtils.notEmpty(value)){
			related.setVisibility(View.VISIBLE);
			related.addButton(btnId, textId, value, false);
		}
	}

	public void showLinkDetail(String txt) {
		linkNodeWrapper.setVisibility(View.VISIBLE);
		linkNodeDetail.setText(txt);
	}

	/**
	 * Returns the created row, or null when the value is empty, so callers must check for null
	 * before using it.
	 */
	public View setButton(int titleId,int textId, String value){
		if(DataUtils.notEmpty(value)){
			return buttons.addButton(titleId,textId, value);
		}
		return null;
	}
	
	/**
	 * Adds a ready-made view with no emptiness check, so it always counts toward getButtonsCount.
	 */
	public void setButton(ViewGroup button){
		buttons.addButton(button);
	}
	
	public void setButton(int titleId, String text, Drawable image){
		if(DataUtils.notEmpty(text)){
			buttons.addButton(titleId, text, image);
		}

	}
	
	/**
	 * Same as the three-argument version, but passes linkRole through to the button list.
	 */
	public View setButton(int titleId,int textId, String value, boolean linkRole){
		if(DataUtils.notEmpty(value)){
			return buttons.addButton(titleId,textId, value, linkRole);
		}
		
		return null;
	}
	
	/**
	 * Also forwards isOpened. As with the other overloads, it returns null and adds nothing for an
	 * empty value.
	 */
	public View setButton(int titleId,int textId, String value, boolean linkRole, boolean isOpened) {
		if (DataUtils.notEmpty(value)) {
			return buttons.addButton(titleId, textId, value, linkRole, isOpened);
		}
		return null;
	}

	public void showPassportButton() {
		if(passportButtonWrapper!=null){
			passportButtonWrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The player is paused before it is destroyed. The description section is emptied with
	 * removeAllViews, which detaches the WebView when the constructor added it, before the WebView
	 * itself is destroyed.
	 */
	public void destroy() {
		if(player!=null){
			player.pause();
			player.destroy();
		}
		
		if(descriptionSection!=null){
			descriptionSection.destroy();
			descriptionSection.removeAllViews();
		}
		
		
		if(webDescription!=null){
			webDescription.destroy();
		}
		
	}

	public void setupDealRedemption(BarzDrupalNode node, GetItemInfo.BarzNodeInfo info) {
		setupDealRedemption(node, info, redeemWrapper, redeemButton, redeemText);
	}
	
	/**
	 * Being static, it can drive any wrapper, button and text trio passed in, not only this
	 * holder's. For a coupon it never sets the wrapper visible, so the wrapper keeps whatever
	 * visibility it already has.
	 */
	public static void setupDealRedemption(BarzDrupalNode node, GetItemInfo.BarzNodeInfo info, ViewGroup wrapper, Button redeemButton, TextView redeemText) {
			long now = System.currentTimeMillis();
			boolean canBeRedeemedUnder = false;
			boolean isUnderReuseThreshold = false;
			// A missing node or info, or a node that is not a coupon, hides the wrapper and leaves
			// the button and hint untouched.
			if(node == null || info == null){
				L.p("setupDealRedemption > node == null || info == null");
				wrapper.setVisibility(View.GONE);
			}else if(!node.isCoupon()){
				L.p("setupDealRedemption > ! isCoupon");
				wrapper.setVisibility(View.GONE);
			}else{
				canBeRedeemedUnder = BarzDataUtils.canBeRedeemed(node, now, info.lastRedeemedAt);
				isUnderReuseThreshold = BarzDataUtils.isUnderReuseThreshold(node, now, info.lastRedeemedAt);
				// These are the defaults the branches below override. Only the redeemable branch
				// changes the background away from light grey.
				redeemButton.setText(R.string.not_redeemable);
				redeemButton.setClickable(false);
				redeemButton.setBackgroundColor(0xFFF2F2F2); // NOT REDEEMABLE BKG COLOR
				if(canBeRedeemedUnder){
					redeemButton.setText(R.string.redeem_now);
					redeemButton.setClickable(true);
					redeemButton.setBackgroundColor(redeemButton.getContext().getResources().getColor(R.color.highlight_color));
				}else if (isUnderReuseThreshold || info.lastRedeemedAt > 0){
					String dateString = DataUtils.formatDate(info.lastRedeemedAt);
					String redeemedString = redeemButton.getContext().getString(R.string.coupon_redeemed_at, dateString );
					redeemButton.setText(redeemedString);
					redeemButton.setClickable(false);
				}else if (node.getStartDateTime() > now && BarzDataUtils.canBeRedeemed(node, node.getStartDateTime() + 10, info.lastRedeemedAt)){
					String dateString = DataUtils.formatDate(node.getStartDateTime());
					String redeemedString = redeemButton.getContext().getString(R.string.coupon_available_after, dateString );
					redeemButton.setText(redeemedString);
					redeemButton.setClickable(false);
				}else if (info.lastRedeemedAt <= 0){
					redeemButton.setText(R.string.never_redeemed);
					redeemButton.setClickable(false);
				}

				String hint = redeemText.getContext().getString(R.string.not_redeemable);

				// A past redemption that is neither redeemable now nor within the reuse threshold
				// gives the "no longer redeemable" hint. Otherwise the reuse value decides: 0
				// means always redeemable, 3 picks the redeemable_every_ plural with quantity 3,
				// and a negative value means not redeemable.
				if (info.lastRedeemedAt > 0 && !canBeRedeemedUnder && !isUnderReuseThreshold) {
					hint = redeemText.getContext().getString(R.string.this_coupon_is_no_longer_redeemable);
				} else if (node.getCouponReuse() == 0) {
					hint = redeemText.getContext().getString(R.string.always_redeemable);
				} else if (node.getCouponReuse() > 0) {
					hint = redeemText.getContext().getResources().getQuantityString(R.plurals.redeemable_every_, node.getCouponReuse(), node.getCouponReuse() );
				} else {
					hint = redeemText.getContext().getString(R.string.not_redeemable);
				}

				redeemText.setText(hint);
			}
	}
	
	/**
	 * Resets the button to the same default state that setupDealRedemption starts from. The
	 * wrapper's visibility is left as it is.
	 */
	public void hideRedemption(){
		redeemButton.setText(R.string.not_redeemable);
		redeemButton.setClickable(false);
		redeemButton.setBackgroundColor(0xFFF2F2F2); // NOT REDEEMABLE BKG COLOR
	}

	/**
	 * Call this after all setButton calls. A count of zero hides the list, and a list that is
	 * already hidden is never shown again here.
	 */
	public void hideIfNoButtons() {
		if(buttons == null){
			return;
		}
		if(buttons.getButtonsCount() == 0){
			buttons.setVisibility(View.GONE);
		}
		L.p("Buttons SIZE: "+ buttons.getButtonsCount() );
	}

	/**
	 * Only pauses the player. Unlike destroy, it does not release the player, so playback can
	 * resume later.
	 */
	public void pauseMedias() {
		if(player!=null){
			player.pause();
		}
	}

}
