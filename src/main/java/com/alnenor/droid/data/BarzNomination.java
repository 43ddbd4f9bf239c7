/*
 * Holds four integer ids of a nomination as Serializable best-of data tagged NOMINATION; the
 * private constructor leaves empty() as the only way to create one.
 */
package com.alnenor.droid.data;

import com.alnenor.droid.rest.GetBestOfData;

import java.io.Serializable;

public class BarzNomination implements Serializable, BestOfData {

	public int nid;
	public int nominee;
	public int campaign;
	public int campaignCategory;
	
	private BarzNomination() {
		
	}
	
	public static BarzNomination empty() {
		return new BarzNomination();
	}

	@Override
	public GetBestOfData.BestOfDataType getBestOfType() {
		return GetBestOfData.BestOfDataType.NOMINATION;
	}

}
