/*
 * Callback for GpsEvent instances, with one method per event.
 */
package com.alnenor.droid.service;

import com.alnenor.droid.data.GpsEvent;

public interface GpsEventListener 
{
	void onGpsEvent(final GpsEvent event);
}
