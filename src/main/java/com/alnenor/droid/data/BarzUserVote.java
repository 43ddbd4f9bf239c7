/*
 * Holds one user's vote on an entity, with an optional tag from which a category id is parsed.
 */
package com.alnenor.droid.data;

public class BarzUserVote {
    public String userId;
    public int entityId;

    public int value;
    public String tag;

    public long timeStamp;
    public int voteId;

    private BarzUserVote(){}

    public static BarzUserVote empty(){
        BarzUserVote barzUserVote = new BarzUserVote();
        return barzUserVote;
    }

    public int getCategoryId(){
        // Expects a tag of the form "prefix:number", e.g. "cat:12" gives 12; an empty tag gives
        // -1, and a tag without a colon or a number after it throws.
        return DataUtils.isEmpty(tag) ? -1 : Integer.valueOf(tag.split(":")[1]);
    }

    public boolean hasCategory(){
        return DataUtils.notEmpty(tag);
    }

}
