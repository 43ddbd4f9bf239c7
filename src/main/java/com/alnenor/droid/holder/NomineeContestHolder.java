/*
 * Binds one nominee's contest entry to a row view. setValues is the entry point. While voting is
 * open it shows the voting rule and the vote checkbox state. Otherwise it hides the checkbox and,
 * once reporting is allowed, shows a place badge. It then fills the vote count, depending on a
 * setting, along with the contest title and the cached contest image. setPlaceImage and
 * setVoteButton are its private helpers.
 */
package com.alnenor.droid.holder;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.NomineeData;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public class NomineeContestHolder {
	
	public ImageView contestImage;
	public TextView title;
	public TextView percentageOfVotes;
	public TextView secondLine;
	public TextView thirdLine;
	public CheckBox vote;
	public ImageView placeImage;
	public ViewGroup bottomWrapper;
	
	public static NomineeContestHolder fromView(View root){
		return new NomineeContestHolder(root);
	}
	
	private NomineeContestHolder(View root){
		contestImage = A.fromId(root, R.id.photo);
		title = A.fromId(root, R.id.title);
		secondLine = A.fromId(root, R.id.subtitle);
		thirdLine = A.fromId(root, R.id.thirdtitle);
		vote = A.fromId(root, R.id.vote);
		percentageOfVotes = A.fromId(root, R.id.percentage);
		placeImage = A.fromId(root, R.id.place);
		bottomWrapper = A.fromId(root, R.id.rap);
	}
	
	/**
	 * Runs only for a place of 0 or more. Places 1 to 3 get a badge drawable, and any other value,
	 * including 0, hides the badge. Every such place also appends " - " and the formatted place
	 * text to the title's current text.
	 */
	private void setPlaceImage(NomineeData nomineeData){
		L.p("Place in contest: "+ nomineeData.contest.placeOfNomineeInContest);
		if(nomineeData.contest.placeOfNomineeInContest > -1 ){
			switch (nomineeData.contest.placeOfNomineeInContest) {
			case 1:
				placeImage.setImageResource(R.drawable.bestof_1);
				placeImage.setVisibility(View.VISIBLE);
				break;
			case 2:
				placeImage.setImageResource(R.drawable.bestof_2);
				placeImage.setVisibility(View.VISIBLE);			
				break;
			case 3:
				placeImage.setImageResource(R.drawable.bestof_3);
				placeImage.setVisibility(View.VISIBLE);			
				break;
			default :
				placeImage.setVisibility(View.GONE);			
				break;
			}
			
			title.setText(title.getText() + " - " + thirdLine.getContext().getString(R.string.place_in_nominations, String.valueOf(nomineeData.contest.placeOfNomineeInContest) ));
		}
	}
	
	public void setValues( NomineeData nomineeData){
		secondLine.setText(nomineeData.campaignTitle);
		// The voting branch passes the contest's stored local voting status and timestamp to
		// setVoteButton.
		if (nomineeData != null && nomineeData.campaign != null && BarzDataUtils.canVote(nomineeData.campaign)) {
			thirdLine.setText(nomineeData.votingRule);
			setVoteButton(nomineeData.contest.localVotingStatus,nomineeData.contest.localVotingTimestamp);
		} else {
			vote.setVisibility(View.GONE);
			if (BarzDataUtils.canReport(nomineeData.campaign)) {
				setPlaceImage(nomineeData);
			}
			
		}
		if(nomineeData.contest!=null){
			L.p( "VV: "+ nomineeData.contest.votingValue +", "+ nomineeData.contest.totalVotingSum) ;
			if (BarzSettings.INSTANCE.shouldDisplayVotesInDetails()) {

				// getQuantityString picks the plural form by votingValue and also formats
				// votingValue into it, so 1 uses the singular form. INVISIBLE keeps the label's
				// space in the row.
				String perc = title.getContext().getResources().getQuantityString(R.plurals.votes, nomineeData.contest.votingValue, nomineeData.contest.votingValue);
				percentageOfVotes.setText(perc);
			} else {
				percentageOfVotes.setVisibility(View.INVISIBLE);
			}

			title.setText(nomineeData.contest.getTitle());
			if( nomineeData.contest.getImage()!=null){
				// The cache key is the decimal string of the hashCode of the contest image URL.
				// The bitmap is looked up only from the cache.
				Bitmap bmp = BitmapManager.INSTANCE.getFromCache(String.valueOf(BestOfUtils.getContestImageUrl(nomineeData.contest.getImage()).hashCode()),DB.StateType.DUMP,true);
				contestImage.setImageBitmap(bmp);
			}
		}
	} 

	/**
	 * With a rollover time of 0, the checkbox is restyled as a plain centred button with a
	 * transparent check icon. Status 0 or below leaves its state untouched.
	 */
	private void  setVoteButton(int status, long timestamp){
		L.p("Setting button for ST: "+ status+", "+timestamp);
		if(BestOfUtils.getRolloverTime() == 0){
			vote.setBackgroundResource(android.R.drawable.btn_default);
			vote.setButtonDrawable(R.drawable.transparent); //remove the default checkbox icon
			vote.setGravity(Gravity.CENTER);
		}
		if(status >= 1){
			int rolloverHours = BestOfUtils.getRolloverTime();
			long delta = System.currentTimeMillis() - timestamp;
			
			L.p("Rollover Time / Delta: "+ rolloverHours +", "+ delta) ;
			// Elapsed seconds are compared with the rollover value. For example, with rollover
			// 3600 and a vote 600 s ago, status 1 shows the unvote label checked. When the elapsed
			// value equals the rollover exactly, neither status-1 branch runs.
			if(status == 1 && (delta/1000) < rolloverHours ){
				vote.setText(R.string.unvote_label);
				vote.setChecked(true);
			}else if(status == 1 && (delta/1000) > rolloverHours ){
				vote.setText(R.string.vote_label);
				vote.setChecked(false);
			}else if ( status == 2 && (delta/1000) < rolloverHours ){
				vote.setEnabled(false);
			}			
		}
	}
}
