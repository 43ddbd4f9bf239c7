/*
 * Holds one cached vote value for an entity; fields are set directly after empty().
 */
package com.alnenor.droid.data;

public class BarzVote {
    public int voteCacheId;
    public int entityId;

    public int value;

    public long timeStamp;

    private BarzVote(){}

    public static BarzVote empty(){
        BarzVote barzUserVote = new BarzVote();
        return barzUserVote;
    }

}
