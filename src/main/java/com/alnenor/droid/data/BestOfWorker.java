/*
 * Builds background jobs that read nodes from the local BestOfDB, sometimes load a bitmap, and
 * pack the data into result objects for screens. Each public factory wraps an anonymous
 * ResultableRunnable in a BestOfExecutor, a one-shot Thread. The caller sets a HandlerMessenger
 * and then calls execute. The thread runs its runnables in order and posts what they return under
 * the executor's message id. A few static helpers build NomineeData lists directly on the calling
 * thread, and they block while contest bitmaps download.
 */
package com.alnenor.droid.data;

import android.graphics.Bitmap;

import com.alnenor.droid.activity.Campaigns;
import com.alnenor.droid.activity.ShowCampaignOrCategory;
import com.alnenor.droid.activity.ShowNominee;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.rest.BestOfNetUtils;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BestOfWorker {
  /**
   * A unit of work that returns its result; a null return is dropped rather than delivered.
   */
  public interface ResultableRunnable<T> {
    public T runAndReturn();
  }
  
  /**
   * Because execute calls Thread.start, each executor can run only once, and a second execute
   * throws IllegalThreadStateException.
   */
  public static class BestOfExecutor extends Thread implements BarzJob {
    private List<ResultableRunnable> mToExecute = J.newArrayList();
    private HandlerMessenger mMessenger;
    /**
     * Keeps the generic id unless createWithJobAndMsg replaces it.
     */
    private int mMessageId = Messages.MSG_GENERIC_BEST_OF_WORKER_RESULT;
    
    public static BestOfExecutor createWithJobAndMsg(ResultableRunnable r, int msgId){
      BestOfExecutor result = new BestOfExecutor();
      result.mMessageId = msgId;
      result.addRunnable(r);
      return result;
    }
    
    public static BestOfExecutor createWithJob(ResultableRunnable r){
      BestOfExecutor result = new BestOfExecutor();
      result.addRunnable(r);
      return result;
    }
    
    @Override
    public void run() {
      // Runnables run one after another on this thread; if one throws, the remaining ones are
      // skipped and no message is sent.
      List<Object> results = J.newArrayList();
      for(ResultableRunnable toRun: mToExecute){
        Object result = toRun.runAndReturn();
        if(result != null){
          results.add(result);
        }
      }
      // Without a messenger the results are computed and then discarded. For example, two
      // runnables where one returns null leave one result, so the bare object is sent; zero
      // results send an empty list.
      if(mMessenger != null){
        // a single result is sent unwrapped, several as a list
        Object toSend = results.size() == 1? results.get(0) : results;
        mMessenger.sendResult(toSend, mMessageId);
      }
    }
    
    public void addRunnable(ResultableRunnable toExecute){
      // Null runnables are ignored, so they never reach the run loop.
      if(toExecute != null) mToExecute.add(toExecute);
    }
    @Override
    public void setMessenger(HandlerMessenger messenger) {
      mMessenger = messenger;
    }
    
    @Override
    public void execute(){
      start();
    }
  } 
  
  /**
   * Result holds the locally stored campaigns in natural order, the campaign whose nid equals
   * campaignId, and the contest looked up by categoryId.
   */
  public static BarzJob getAllAndReturnCampaignsJob(
      final String campaignIds, final int campaignId, 
      final int categoryId, final int nomineeId, final String campaignTags){
    ResultableRunnable r = new ResultableRunnable() {  
      @Override
      public Object runAndReturn() {
        List<BarzDrupalNode> campaigns = BestOfDB.INSTANCE.getCampaignsFromDBOnly(campaignIds, campaignTags);
        if(campaigns!=null) Collections.sort(campaigns);
        L.p("Got campaings from local db? " +(campaigns!=null&&campaigns.size()>0));
        BarzDrupalNode theCampaign = null;
        // A campaignId of -1 or lower selects no campaign; otherwise the first node with a
        // matching nid wins, and no match leaves theCampaign null.
        if(campaignId > -1){
          for(BarzDrupalNode node: campaigns){
            if(node.getNid()==campaignId){
              theCampaign = node;
              break;
            }
          }
        }
        BarzDrupalNode theContest = BestOfDB.INSTANCE.getContestById(categoryId);
        Campaigns.CommandResult result = new Campaigns.CommandResult();
        result.campaign = theCampaign;
        result.category = theContest;
        result.campaigns.addAll(campaigns);
        return result;
      }
    };
    return BestOfExecutor.createWithJob(r);
  }

  /**
   * Valid only for data delivered by getAllAndReturnCampaignsJob; its single result arrives
   * unwrapped, and any other payload type throws ClassCastException.
   */
  public static Campaigns.CommandResult getCampaignsJobResult(BarzData data){
    return (Campaigns.CommandResult)data.data;
  }
  
  /**
   * When both nodes are given, the category takes precedence for both the image URL and the
   * contents searched. So a category with no image yields an empty URL even if the campaign has
   * one. With a null category, campaign must be non-null.
   */
  public static BarzJob getContestsJob(final BarzDrupalNode campaign, final BarzDrupalNode category){
    ResultableRunnable r = new ResultableRunnable() {
      @Override
      public Object runAndReturn() {
        String imageUrl = "";
        if(campaign!=null){
          campaign.getNid();
          imageUrl = campaign.getImage()==null?"":
            BestOfUtils.getCampaignImageUrl(campaign.getImage());
        }
        if(category!=null){
          category.getNid();
          imageUrl = category.getImage()==null?"":
            BestOfUtils.getContestImageUrl(category.getImage());
        }     
        List<BarzDrupalNode> contests = BestOfDB.INSTANCE.getCategoriesFromContents(
            category==null?campaign.getContents():category.getContents());
        // The cache key is the URL's hashCode as a string, so equal URLs share one cache entry.
        String imageKey = String.valueOf(imageUrl.hashCode());
        Bitmap decoded = BitmapManager.getBitmapFromUrlOrCache(imageUrl, imageKey);
        // Sorts with the azComparator before the list is wrapped in the result.
        Collections.sort(contests, BarzDrupalNode.azComparator);
        ContestsResult result = ContestsResult.make(decoded, contests);
        return result;
      }
    };
    return BestOfExecutor.createWithJob(r);
    
  }    
  
  /**
   * Both nodes must be non-null because they are dereferenced on the calling thread. The image URL
   * and key are computed there, while the DB query and bitmap load wait for the worker thread.
   */
  public static BarzJob getNomineesJob(
      final BarzDrupalNode campaign, final BarzDrupalNode contest){
    campaign.getNid();
    contest.getNid();
    final String imageUrl = contest.getImage() == null ? "" :
      BestOfUtils.getContestImageUrl(contest.getImage());
    final String imageKey = String.valueOf(imageUrl.hashCode());
    ResultableRunnable r = new ResultableRunnable() {
      @Override
      public Object runAndReturn() {
        List<BarzDrupalNode> nominees = BestOfDB.INSTANCE.
            getNomineesForDelimitedContents(contest.getNid(),contest.getContents());
        Bitmap bitmap = BitmapManager.getBitmapFromUrlOrCache(imageUrl, imageKey);
        ContestResult result = ContestResult.make(bitmap, nominees);
        return result;
      }
    };
    return BestOfExecutor.createWithJob(r);
  } 

  /**
   * Posts under MSG_NOMINEE_DATA instead of the generic id.
   */
  public static BarzJob getBasicNomineeDataJob(final int nomineeId, final int campaignId){
    ResultableRunnable r = new ResultableRunnable() {
      @Override
      public Object runAndReturn() {
        ShowNominee.BasicNomineeData result = new ShowNominee.BasicNomineeData();
        BarzDrupalNode nominee = BestOfDB.INSTANCE.getNominee(nomineeId);
        BarzDrupalNode campaign = BestOfDB.INSTANCE.getCampaign(campaignId);
        result.nominee = nominee;
        result.campaign = campaign;
        return result;
      }
    };
    return BestOfExecutor.createWithJobAndMsg(r,Messages.MSG_NOMINEE_DATA);
  }
  /**
   * Uses the same MSG_NOMINEE_DATA id as getBasicNomineeDataJob, so the id alone does not tell a
   * receiver which of the two results arrived.
   */
  public static BarzJob getCampaignAndCategory(final int categoryId, final int campaignId){
    ResultableRunnable r = new ResultableRunnable() {
      @Override
      public Object runAndReturn() {
        ShowCampaignOrCategory.CampaignAndCategory result = new ShowCampaignOrCategory.CampaignAndCategory();
        BarzDrupalNode category = BestOfDB.INSTANCE.getContestById(categoryId);
        BarzDrupalNode campaign = BestOfDB.INSTANCE.getCampaign(campaignId);
        result.category = category;
        result.campaign = campaign;
        return result;
      }
    };
    return BestOfExecutor.createWithJobAndMsg(r,Messages.MSG_NOMINEE_DATA);
  }
  
  /**
   * Builds one NomineeData per contest the nominee has within this campaign. The contest's bitmap
   * is ensured to be downloaded first, which blocks the current thread.
   */
  private static List<NomineeData> nomineeDataFromCampaignAndNominee(
      BarzDrupalNode campaign, long nomineeId){
    List<BarzDrupalNode> contests = BestOfDB.INSTANCE.
        getContestsForNomineeAndCampaign(nomineeId, campaign.getNid());
    List<NomineeData> result = J.newArrayList();
    for(BarzDrupalNode contest: contests){
      BestOfNetUtils.ensureBitmapDownloaded(contest);
      NomineeData data = 
          NomineeData.make(contest, campaign, campaign.getTitle(),null);
      result.add(data);
    }
    return result;
  }
  
  /**
   * Like the helper above, but uses the given nodes instead of a DB lookup; campaign must be
   * non-null since its title is read for every node.
   */
  public static List<NomineeData> getNomineeDataFromNodesListAndCampaign
      (List<BarzDrupalNode> nodes, BarzDrupalNode campaign){
    List<NomineeData> result = J.newArrayList();
    for(BarzDrupalNode contest: nodes){
      BestOfNetUtils.ensureBitmapDownloaded(contest);
      NomineeData data = 
          NomineeData.make(contest, campaign, campaign.getTitle(),null);
      result.add(data);
    }
    return result;    
  }
  
  public static List<NomineeData> getNomineeData(
      BarzDrupalNode node, BarzDrupalNode campaign){
    if(L.debug)L.p("Getting NomineeData for: "+node+". Campapign: "+campaign);
    // Resolves the categories of node within campaign, then converts them with their bitmaps
    // ensured.
    List<BarzDrupalNode> nodes = BestOfDB.INSTANCE.getCategoriesForContestAndCampaign(node, campaign);
    return getNomineeDataFromNodesListAndCampaign(nodes,campaign);
  }  
  
  public static List<NomineeData> getNomineeData
      (long nomineeId, BarzDrupalNode campaign){
    if(L.debug)L.p("Getting NomineeDataS for: "+nomineeId+". Campapign: "+campaign);
    // A null campaign means every campaign of the nominee. For example, a nominee in two campaigns
    // with 3 and 1 contests gives 4 entries, grouped in the order the campaigns are returned.
    if(campaign == null){
      List<BarzDrupalNode> campaigns = 
          BestOfDB.INSTANCE.getCampaignsOfNominee(nomineeId);
      List<NomineeData> result = J.newArrayList();
      for(BarzDrupalNode campaignToUse: campaigns){
        result.addAll(nomineeDataFromCampaignAndNominee(campaignToUse, nomineeId));
      }
      return result;
    }
    return nomineeDataFromCampaignAndNominee(campaign, nomineeId);
  } 
   
  public static BarzJob getNomineeDataJob(
      final int nomineeId, final BarzDrupalNode campaign){
    ResultableRunnable r = new ResultableRunnable() {
      @Override
      public Object runAndReturn() {
        // The returned list is non-null and the only result, so it is sent as a list object even
        // when empty.
        return getNomineeData(nomineeId, campaign);
      }
    };
    return BestOfExecutor.createWithJob(r);
  }
  
  public static BarzJob getMakeNominationJob(final int campaignId){
    ResultableRunnable r = new ResultableRunnable() {
      @Override
      public Object runAndReturn() {
        // Fetches the campaign's categories with 0 as the second argument, plus the campaigns open
        // for nomination; counts are logged only for non-null lists.
        List<BarzDrupalNode> contests = BestOfDB.INSTANCE.getCategoriesForCampaign(campaignId, 0);
        List<BarzDrupalNode> campaigns = BestOfDB.INSTANCE.getNominationableCampaigns();
        if(contests!=null)L.p("Got contests: "+contests.size());
        if(campaigns!=null)L.p("Got campaigns: "+campaigns.size());
        MakeNominationResult result = MakeNominationResult.make(contests,campaigns);
        return result;
      }
    };
    return BestOfExecutor.createWithJob(r);
  }
  
  public static BarzJob getAllNomineesJob(){
    ResultableRunnable r = new ResultableRunnable() {
      @Override
      public Object runAndReturn() {
        List<BarzDrupalNode> nominees = BestOfDB.INSTANCE.getNominees();
        return nominees;
      }
    };
    return BestOfExecutor.createWithJob(r);    
  }
  
  public static BarzJob getAllNomineesJobExcept(final String nids){
    ResultableRunnable r = new ResultableRunnable() {
      @Override
      public Object runAndReturn() {
        // The nids string is handed to the DB query unchanged.
        List<BarzDrupalNode> nominees = BestOfDB.INSTANCE.getNomineesExcept(nids);
        return nominees;
      }
    };
    return BestOfExecutor.createWithJob(r);    
  }
    
}
