package com.alnenor.droid.data;

/**
 * <p>
 * 	Enumeration to define the type of the data to be queried
 * </p>
 * 
 */
public enum DataType
{
	/**
	 * LIST, GPS and SUCCESS name the kind of data being queried.
	 */
	LIST,
	GPS,
	SUCCESS
}
