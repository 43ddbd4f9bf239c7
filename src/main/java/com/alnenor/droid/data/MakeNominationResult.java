/*
 * Carries the contest and campaign node lists of a nomination as the payload of a BarzData. make
 * adds the given elements into the lists the constructor creates, so a null argument leaves that
 * list as created rather than null.
 */
package com.alnenor.droid.data;

import com.alnenor.droid.util.J;

import java.util.List;

public class MakeNominationResult
{
    public List<BarzDrupalNode> contestsList;
    public List<BarzDrupalNode> campaignsList;

    private MakeNominationResult()
    {
        contestsList = J.newArrayList();
        campaignsList = J.newArrayList();
    }

    public static MakeNominationResult make(List<BarzDrupalNode> contestsList,
            List<BarzDrupalNode> campaignsList)
    {
        MakeNominationResult res = new MakeNominationResult();
        if (contestsList != null)
            res.contestsList.addAll(contestsList);
        if (campaignsList != null)
            res.campaignsList.addAll(campaignsList);
        return res;
    }

    /**
     * Returns null when data, its payload, or the payload's type does not match.
     */
    public static MakeNominationResult fromBarzData(BarzData data)
    {
        return (data != null && data.data != null && data.data instanceof MakeNominationResult ? (MakeNominationResult)data.data
                : null);
    }
}
