/*
 * Bundles a campaign image with nominee nodes for a result screen; make adds the given nominees to
 * a list from J.newArrayList, leaving it empty when null is passed.
 */
package com.alnenor.droid.data;

import android.graphics.Bitmap;

import com.alnenor.droid.util.J;

import java.util.List;

/**
 * Simple wrapper class for the result ui.
 */
public class ContestResult {

  private ContestResult(){}

  public Bitmap campaignImage;
  public List<BarzDrupalNode> nominees;

  public static ContestResult make(Bitmap campaignImage, List<BarzDrupalNode> nominees) {
    ContestResult res = new ContestResult();

    res.nominees = J.newArrayList();
    if (nominees != null) {
      res.nominees.addAll(nominees);
    }
    res.campaignImage = campaignImage;

    return res;
  }

}
