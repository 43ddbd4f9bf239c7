/*
 * Lets an object report which best-of data type it holds.
 */
package com.alnenor.droid.data;

import com.alnenor.droid.rest.GetBestOfData;

public interface BestOfData {
    public GetBestOfData.BestOfDataType getBestOfType();
}
