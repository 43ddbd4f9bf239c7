/*
 * Pairs a contest and campaign with a voting rule and decides whether a vote may be cast now. Both
 * checks compare the contest's stored voting status and timestamp against
 * BestOfUtils.getRolloverTime(). They treat the elapsed milliseconds divided by 1000 as seconds.
 */
package com.alnenor.droid.data;

import com.alnenor.droid.util.L;

public class NomineeData
{
    public BarzDrupalNode contest;
    public String contestTitle;
    public BarzDrupalNode campaign;
    public String campaignTitle;
    public String votingRule;

    private NomineeData()
    {
    }

    /**
     * contestTitle is not assigned here and stays null.
     */
    public static NomineeData make(BarzDrupalNode contest, BarzDrupalNode campaign,
            String campaignTitle, String votingRule)
    {
        NomineeData nomineeData = new NomineeData();
        nomineeData.contest = contest;
        nomineeData.campaignTitle = campaignTitle;
        nomineeData.votingRule = votingRule;
        nomineeData.campaign = campaign;
        return nomineeData;
    }

    /**
     * Returns false only for status 1 or 2 while fewer whole seconds than the rollover time have
     * passed. For example, rollover 3600 and a vote 1800000 ms ago gives 1800 < 3600, so false. A
     * null contest, status 0, any other status, or exactly equal seconds all return true.
     */
    public boolean canCast()
    {
        boolean canCast = true;

        // Status 0: initial, 1: voted, 2: not enough
        if (contest != null && contest.localVotingStatus != 0)
        {
            final int status = contest.localVotingStatus;
            final long dbTime = contest.localVotingTimestamp;
            final int rolloverTime = BestOfUtils.getRolloverTime();
            final long delta = System.currentTimeMillis() - dbTime;

            L.p("Status / Rollover Time / Delta: " + status + ", " + rolloverTime + ", " + delta);

            if (status == 1 && delta / 1000 < rolloverTime)
                canCast = false;
            else if (status == 1 && delta / 1000 > rolloverTime)
            {
                // Can cast!
            }
            else if (status == 2 && delta / 1000 < rolloverTime)
                canCast = false;
            else if (status == 2 && delta / 1000 > rolloverTime)
            {
                // Can cast!
            }

        }

        return canCast;
    }

    /**
     * Unlike canCast, this writes back: once more seconds than the rollover time have passed, a
     * status of 1 or 2 on the contest is reset to 0 and that 0 is returned. A null contest gives
     * 0.
     */
    public int getStatus()
    {
        int status = 0;
        if (contest != null)
        {
            status = contest.localVotingStatus;
            final long dbTime = contest.localVotingTimestamp;
            final int rolloverTime = BestOfUtils.getRolloverTime();
            final long delta = System.currentTimeMillis() - dbTime;

            L.p("Status / Rollover Time / Delta: " + status + ", " + rolloverTime + ", " + delta);

            if (status == 1 && delta / 1000 > rolloverTime)
                contest.localVotingStatus = 0;
            if (status == 2 && delta / 1000 > rolloverTime)
                contest.localVotingStatus = 0;

            status = contest.localVotingStatus;
        }
        
        return status;
    }
}
