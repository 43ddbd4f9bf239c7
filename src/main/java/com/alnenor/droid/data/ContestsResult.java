/*
 * Pairs an image with contest nodes for a result screen; make adds the contests to a list from
 * J.newArrayList, leaving it empty for a null input.
 */
package com.alnenor.droid.data;

import android.graphics.Bitmap;

import com.alnenor.droid.util.J;

import java.util.List;

/**
 * Simple wrapper class for the result ui.
 */
public class ContestsResult {

  private ContestsResult(){}

  public Bitmap image;
  public List<BarzDrupalNode> contests;

  public static ContestsResult make(Bitmap image, List<BarzDrupalNode> contests) {
    ContestsResult res = new ContestsResult();

    res.contests = J.newArrayList();
    if (contests != null) {
      res.contests.addAll(contests);
    }
    res.image = image;

    return res;
  }

}
