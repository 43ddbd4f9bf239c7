/*
 * Shows a contest (campaign) page and, when present, one of its categories, loaded by id in a
 * background job. The result comes back through onGenericResult: a null result or a missing
 * campaign closes the screen; otherwise setup builds the campaign section, then the category
 * section, and fades out the loader. Each section has an image header, an HTML description and,
 * for the campaign, its period dates. Header images are downloaded through RestHelper and shown or
 * hidden according to the thumbnail settings.
 */
package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseDataActivity;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.ui.RemoteImage;
import com.alnenor.droid.ui.RoundedButtonList;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

/**
 * Shows a campaign page and, optionally, one of its categories.
 */
public class ShowCampaignOrCategory extends BaseDataActivity {
    /**
     * Both are set in onGenericResult before setup runs; the category may be null, but the
     * campaign never is once setup starts.
     */
    private BarzDrupalNode mCategory;
    private BarzDrupalNode mCampaign;

    /**
     * Creates an intent to show a campaign (e.g., overall contest details) or
     * category (e.g., nominee details).
     * 
     * @param context
     *            Required to start the activity.
     * @param campaignNid
     *            The contest id.
     * @param categoryNid
     *            The nominee id.
     */
    public static void showCampaignOrCategory(Context context, int campaignNid, int categoryNid) {
        // The two extras use different key styles; onCreate reads them back with exactly these
        // keys.
        Intent intent = new Intent(context, ShowCampaignOrCategory.class);
        intent.putExtra("EXTRA_CAMPAIGN_ID@com.alnenor.droid.data", campaignNid);
        intent.putExtra("com.alnenor.droid.data.CATEGORY_ID", categoryNid);
        L.p("Showing campaign/category: ids: " + campaignNid + ", " + categoryNid);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.___activity_view_campaign_or_contest_details);

        // Each id defaults to -1 when its extra is absent.
        int categoryNid = getIntent().getIntExtra("com.alnenor.droid.data.CATEGORY_ID", -1);
        int campaignNid = getIntent().getIntExtra("EXTRA_CAMPAIGN_ID@com.alnenor.droid.data", -1);
        BarzJob job = BestOfWorker.getCampaignAndCategory(categoryNid, campaignNid);
        executeJob(job);
    }

    /**
     * The campaign section is built first, then the category, and only then is the loader faded
     * out.
     */
    private void setup() {
        setupCampaign();
        setupCategory();
        hideLoader(A.fromId(this, R.id.loader));
    }
    
    /**
     * Fades opacity from 1 to 0 over 500 ms; fillAfter keeps the view transparent after the
     * animation, and onAnimationEnd then removes it from layout with GONE. A null loader is
     * ignored.
     */
    public static void hideLoader(final View loader) {
        if (loader != null) {
            final AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { /* Not Used */ }
                @Override
                public void onAnimationRepeat(Animation animation) { /* Not Used */ }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    loader.setVisibility(View.GONE);
                }
            });
            alpha.setDuration(500);
            alpha.setFillAfter(true);
            loader.startAnimation(alpha);
        }
    }
    
    private void setupCategory() {
        if (mCategory == null) {
            // Without a category both the wrapper and its information text are hidden.
            A.fromId(this, R.id.category_wrapper).setVisibility(View.GONE);
            A.fromId(this, R.id.textCategoryInformation).setVisibility(View.GONE);
        } else {
            RoundedButtonList buttonList = (RoundedButtonList)A.fromId(this, R.id.category_wrapper);
            
            String photoUrl = BestOfUtils.getCampaignImageUrl(mCategory.getImage());
            final BarzEngine.SimpleHeaderWidget widget = BarzEngine.getSimpleImageTitleHeader(this, 
                    DataUtils.verifyString(mCategory.getTitle()),
                    DataUtils.verifyString(photoUrl));
            buttonList.addView(widget.view);
            setImage(widget, photoUrl);
            
            WebView descriptionWebview = BarzEngine.getDescriptionWebView(DataUtils.verifyString(mCategory.getBody()));
            buttonList.addButton(descriptionWebview);
        }
    }
    
    /**
     * Three modes: hideAllThumbs hides the image frame and downloads nothing; hideEmptyThumbs
     * downloads and shows the frame only while a bitmap is present; otherwise the image is
     * downloaded and the frame is always shown.
     */
    private void setImage(final BarzEngine.SimpleHeaderWidget widget, String photoUrl) {
        if (BarzSettings.INSTANCE.hideAllThumbs()) {
            A.fromId(widget.view, R.id.rapper).setVisibility(View.GONE);
        } else if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
            getImage(widget, photoUrl);
            widget.remoteImage.setOnBitmapChangedListener(new RemoteImage.OnBitmapChangedListener() {
                @Override
                public void onBitmapChanged(Bitmap newBitmap) {
                    A.fromId(widget.view, R.id.rapper).setVisibility(newBitmap == null ? View.GONE : View.VISIBLE);                    
                }
            });
            
            // Sets the starting state at once, since the listener fires only when the bitmap
            // changes later.
            if (widget.remoteImage.getDrawable() != null && ((BitmapDrawable)widget.remoteImage.getDrawable()).getBitmap() != null) {
                A.fromId(widget.view, R.id.rapper).setVisibility(View.VISIBLE);
            } else {
                A.fromId(widget.view, R.id.rapper).setVisibility(View.GONE);
            }
        } else {
            getImage(widget, photoUrl);
        }
    }

    private void getImage(final BarzEngine.SimpleHeaderWidget widget, String photoUrl) {
        // The image view is registered with the base activity before the download is requested.
        registerImage(widget.remoteImage);
        RestHelper.INSTANCE.downloadImage(this, photoUrl);
    }

    private void setupCampaign() {
        RoundedButtonList buttonList = (RoundedButtonList)A.fromId(this, R.id.campaign_wrapper);
        // Create the header.
        String photoUrl = BestOfUtils.getCampaignImageUrl(mCampaign.getImage());
        BarzEngine.SimpleHeaderWidget widget = BarzEngine.getSimpleImageTitleHeader(this, 
                DataUtils.verifyString(mCampaign.getTitle()),
                DataUtils.verifyString(photoUrl));
        buttonList.addView(widget.view);
        setImage(widget, photoUrl);
        
        // Add the description
        WebView descriptionWebview = BarzEngine.getDescriptionWebView(DataUtils.verifyString(mCampaign.getBody()));
        buttonList.addButton(descriptionWebview);
        
        // Add Meta-data
        buttonList.addButton(-1, getString(R.string.nomination_period_begins_label), DataUtils.formatDate(mCampaign.getNominationPeriodStart()));
        buttonList.addButton(-1, getString(R.string.nomination_period_ends_label), DataUtils.formatDate(mCampaign.getNominationPeriodEnd()));
        buttonList.addButton(-1, getString(R.string.voting_begins_label), DataUtils.formatDate(mCampaign.getVotingPeriodStart()));
        buttonList.addButton(-1, getString(R.string.voting_ends_label), DataUtils.formatDate(mCampaign.getVotingPeriodEnd()));
        buttonList.addButton(-1, getString(R.string.results_available_starting_label), DataUtils.formatDate(mCampaign.getReportingPeriodStart()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogManager.hideDialogs(this);
    }

    @Override
    public void onData(BarzData data) {
    }
    
    /**
     * The job's result type; onGenericResult reads both fields, and the category may be null.
     */
    public static class CampaignAndCategory {
        public BarzDrupalNode campaign, category;
    }
    
    @Override
    public void onSqlResult(Object result) {
    }

    @Override
    public void onGenericResult(Object result, int callType) {
        // A null result closes the screen; results with any other call type or class are ignored.
        if (result == null) {
            finish();
        } else if (callType == Messages.MSG_NOMINEE_DATA && result instanceof CampaignAndCategory) {
            CampaignAndCategory data = (CampaignAndCategory)result;
            this.mCategory = data.category;
            this.mCampaign = data.campaign;
            if (mCampaign == null) {
                finish();
            } else {
                setup();
            }
        }
    }
}
