/*
 * Finds the locations, events, deals and features in DOWNLOAD state that trigger at a given
 * position and posts them to a Handler as one Nearby object with what 101. For each type it loads
 * the candidate rows and keeps those whose triggersAt accepts the location. It joins their UUIDs
 * into a quoted id list, then queries the database again by those ids to build the typed result
 * list.
 */
package com.alnenor.droid.rest;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDeal;
import com.alnenor.droid.data.BarzEvent;
import com.alnenor.droid.data.BarzFactory;
import com.alnenor.droid.data.BarzFeature;
import com.alnenor.droid.data.BarzLocation;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.data.Nearby;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

public class RestGetNearby extends RestMethod{
	
	private Handler mHandler;
	private Location mLocation;
	private static Location mLastLocation;
	
	public RestGetNearby( Location location , Handler handler ){
		super();
		mHandler = handler;
		mLocation = location;
		this.setPriority( 2 );
	}
	
	
	/**
	 * Builds a list of quoted UUIDs separated by commas; for example, if places with UUIDs a and b
	 * trigger, the result is 'a','b'. The trailing comma is cut off, and when nothing triggers the
	 * result is the empty string.
	 */
	private String getTriggeringIds( StateType state , BarzDataType type ){
		
		List<BarzPlace> locs = BarzFactory.placesFromCursor(
				BarzApp.INSTANCE.getDB().getGenericCursorForTriggering(state, type) , type );
		StringBuilder sb = new StringBuilder();
		
		int locSize = locs.size();
		for( int i = 0 ; i < locSize ; ++i ){
			BarzPlace current = locs.get(i);
			if( current.triggersAt(mLocation) ){
				sb.append( '\'' );
				sb.append(current.getUUID());
				sb.append( '\'' );
				sb.append(',');
			}
		}
		
		String flat = sb.toString();
		if( flat != null && flat.endsWith(",") ){ flat = flat.substring( 0 , flat.length() - 1 ); }
		return flat;
		
	}
	
	
	
	/**
	 * An empty id string skips the query and returns an empty list. The cast to T is unchecked; it
	 * holds only when the places built for the given type are instances of T, as run pairs each
	 * type with its matching class.
	 */
	@SuppressWarnings("unchecked")
	private <T extends BarzPlace> List<T> getTriggeringFromIds( String ids , StateType state, BarzDataType type ){
		
		List<T> places = J.newArrayList();
		
		//Obeys that ids has leading and ending single quotes
		if( DataUtils.notEmpty(ids) ){
			List<BarzPlace> locsTriggered = BarzFactory.placesFromCursor(
					BarzApp.INSTANCE.getDB().getGenericCursorForIds( state , type , ids ) , type );
			
			for( BarzPlace curLoc : locsTriggered ){
				places.add( (T) curLoc );
			}
		}
		
		return places;
		
	}
	
	@Override
	public void run() {
		
		
		List<BarzLocation> locations = J.newArrayList();
		List<BarzEvent> events = J.newArrayList();
		List<BarzDeal> deals = J.newArrayList();
		List<BarzFeature> features = J.newArrayList();
		
		
		// Each type follows the same two steps: filter the candidates in memory by position, then
		// reload the matching rows by id.
		String locIds = getTriggeringIds( StateType.DOWNLOAD , BarzDataType.LOCATION );
		List<BarzLocation> locs = getTriggeringFromIds( locIds , StateType.DOWNLOAD , BarzDataType.LOCATION );
		locations.addAll(locs);
		L.p( "===> Get Nearby LOCATIONS. Filtered " + locations.size() );
		
		String eveIds = getTriggeringIds( StateType.DOWNLOAD , BarzDataType.EVENT );
		List<BarzEvent> eves = getTriggeringFromIds( eveIds , StateType.DOWNLOAD , BarzDataType.EVENT );
		events.addAll(eves);
		L.p( "===> Get Nearby EVENTS. Filtered " + events.size() );
		
		String deaIds = getTriggeringIds( StateType.DOWNLOAD , BarzDataType.DEAL );
		List<BarzDeal> deas = getTriggeringFromIds( deaIds , StateType.DOWNLOAD , BarzDataType.DEAL );
		deals.addAll(deas);
		L.p( "===> Get Nearby DEALS. Filtered " + deals.size() );
		
		String feaIds = getTriggeringIds( StateType.DOWNLOAD , BarzDataType.FEATURE );
		List<BarzFeature> feas = getTriggeringFromIds( feaIds , StateType.DOWNLOAD , BarzDataType.FEATURE );
		features.addAll(feas);
		L.p( "===> Get Nearby FEATURES. Filtered " + features.size() );
		
		
		
		Nearby nearBy = Nearby.make(locations, events, deals, features);
		
		// The Nearby object is posted even when all four lists are empty.
		Message.obtain( mHandler , 101 , nearBy ).sendToTarget();
		
		
		
	}

}
