/*
 * Parses a link string into a typed link. The base part selects the data type, and query
 * parameters supply the tags and the package id. A page link also gets its PageInfo built and
 * parsed right away. Instances come only from fromString, since the constructor is private.
 */
package com.alnenor.droid.data;

import android.content.Context;

import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.rest.RestStatic.BarzDataType;

public class BarzLink {

    public BarzDataType type;
    public String tags;
    public long packageId;

    public PageInfo page;

    private BarzLink(){

    }

    @Override
    public String toString() {
        return "[Barz Link: " + type + ", tags: " + tags + ", packageId: " + packageId + ", Page: " + page + "]";
    }

    public boolean isDownloadable(){
        return type.isDownloadable();
    }

    public boolean isBestOfLink(){
        return type == BarzDataType.CAMPAIGN || type == BarzDataType.CAMPAIGNCATEGORY
                || type == BarzDataType.NOMINEE;
    }

    public boolean isPage(){
        return type == BarzDataType.PAGE;
    }

    public boolean isPhotoLink(){
        return type == BarzDataType.PHOTO;
    }

    public boolean isPostcardLink(){
        return type == BarzDataType.POSTCARD;
    }

    /**
     * package_id defaults to 0 when absent, while a present but non-numeric value makes
     * Long.parseLong throw NumberFormatException. For any type other than PAGE, page stays null.
     */
    public static BarzLink fromString(String link, Context context, StateType state){
        BarzLink b = new BarzLink();

        String base = PageInfo.baseFromLink(link);
        b.type = DataUtils.typeFromString(base);
        b.tags = PageInfo.paramFromLink("tag_names", link);
        String pId = PageInfo.paramFromLink("package_id", link);
        long packageId = 0;
        if (pId != null){
            packageId = Long.parseLong(pId);
        }
        b.packageId = packageId;

        if (b.type == BarzDataType.PAGE){
            String pageName = PageInfo.pageNameFromLink(link);
            b.page = new PageInfo(pageName, context, state);
            b.page.readAndParse();
        }

        return b;
    }

}
