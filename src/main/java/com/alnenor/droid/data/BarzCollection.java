package com.alnenor.droid.data;

import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * all, sizes and headers are parallel lists with one entry per non-empty section.
 */
public class BarzCollection {	
	/**
	 * Sections always keep the order locations, events, deals, features, manifests, nominees.
	 */
	public List<List<? extends Interfaces.BarzPlace>> all = J.newArrayList();
	public List<Integer> sizes = J.newArrayList();
	public List<Integer> headers = J.newArrayList();
	
	private boolean mIsDummy;
	
	private BarzCollection() {
	}
	
	public boolean isDummy() {
		return mIsDummy;
	}
	
	/**
	 * Marked as a dummy so callers can tell it from a real result with no places.
	 */
	public static BarzCollection makeEmpty() {
		BarzCollection bc = make(new ArrayList<Interfaces.BarzPlace>());
		bc.mIsDummy = true;
		return bc;		
	}
	
	public static BarzCollection make(List<Interfaces.BarzPlace> places) {
		List<BarzLocation> locations = J.newArrayList();
		List<BarzEvent> events = J.newArrayList();
		List<BarzDeal> deals = J.newArrayList();
		List<BarzFeature> features = J.newArrayList();
        List<BarzManifest> manifests = J.newArrayList();
		List<BarzDrupalNode> nominees = J.newArrayList();
		
		// A place with a null type is kept only if it is a BarzDrupalNode, and then it goes to
		// nominees.
		for (Interfaces.BarzPlace p : places) {
			if (p.getType() == null) {
				if (p instanceof BarzDrupalNode) {
					nominees.add(BarzDrupalNode.fromPlace(p));	
				}
				continue;
			}
			
			// Some BarzPlace can be broken down further based on type.
			// Split the list of places into respective lists and sort them.
			if (p instanceof BarzDrupalNode) {
				// Any BarzDrupalNode goes to nominees whatever its type, so the switch sees only
				// other place classes.
				nominees.add(BarzDrupalNode.fromPlace(p));
            } else {            	
                switch (p.getType()) {
                case LOCATION: locations.add(BarzLocation.fromPlace(p)); break;
                case EVENT: events.add(BarzEvent.fromPlace(p)); break;
                case DEAL: deals.add(BarzDeal.fromPlace(p)); break;
                case FEATURE: features.add(BarzFeature.fromPlace(p)); break;
                case MANIFEST: manifests.add(BarzManifest.fromPlace(p)); break;
                
                case NOMINEE: nominees.add(BarzDrupalNode.fromPlace(p)); break;
                 
                default: // Other types are ignored.
                }
				
                // Sort all of them separately prior to putting them into final
                // collection here.
                Collections.sort(locations);
                Collections.sort(events);
                Collections.sort(deals);
                Collections.sort(features);
                Collections.sort(manifests);
                Collections.sort(nominees);
			} // END ELSE (not an instanceof BarzDrupalNode)
            

		}

		return make(locations, events, deals, features, manifests, nominees);
		
	}

	public static BarzCollection make(List<BarzLocation> locations,
			List<BarzEvent> events, 
			List<BarzDeal> deals, 
			List<BarzFeature> features, 
			List<BarzManifest> guides,
			List<BarzDrupalNode> nominees) {

		BarzCollection collection = new BarzCollection();

		// Empty lists are skipped, so no section ever has a header without items.
		if (!locations.isEmpty()) {
			collection.all.add(locations);			
			collection.sizes.add(locations.size());
		}
		if (!events.isEmpty()) {
			collection.all.add(events);
            collection.sizes.add(events.size());
		}
		if (!deals.isEmpty()) {
			collection.all.add(deals);
            collection.sizes.add(deals.size());
		}
		if (!features.isEmpty()) {
			collection.all.add(features);
            collection.sizes.add(features.size());
		}
        if (!guides.isEmpty()) {
            collection.all.add(guides);
            collection.sizes.add(guides.size());
        }
		if (!nominees.isEmpty()) {
			collection.all.add(nominees);
			L.p("Added " + nominees.size() + " to collection...");
            collection.sizes.add(nominees.size());
		}
		
        // figure headers
        int pos = 0;
        for (int i=0; i<collection.all.size(); i++) {
            collection.headers.add(pos);
            pos += collection.all.get(i).size() + 1;
        }
        
		return collection;
	}
	
	public boolean isEmpty() {
		return all.isEmpty();
	}
	
	public int getCount() {
		int size = 0;
        for (List<? extends Interfaces.BarzPlace> l : all) {
            size += l.size();
        }
		return size;
	}
    
    public int getSectionsCount() {
        return all.size();
    }
	
	/**
	 * Find out whether or not an absolute position is a header
	 * of any of our internal group/sections.
	 */
	public boolean isHeader(int position) {
		boolean yay = false;
		if (!all.isEmpty()) {
			for (Integer header : headers) {
				if (position == header.intValue()) {
					yay = true;
					break;
				}
			}
		}
		
		return yay;
	}
	
	public int getCountWithHeaders() {
		// Adds one header row per section.
		return getCount() + all.size();
	}
	
	/**
	 * pos is an absolute row that includes headers and must not be a header row. Check isHeader
	 * first, or a wrong item or an index error results.
	 */
	public Interfaces.BarzPlace getItem(int pos) {
		int currentSection = 0;
		int offset = 0;
		
		// With one section, rows are header 0 and then items, so item index is pos - 1.
		if (headers.size() == 1) {
			// A SINGLE GROUP List(collection.all): skip its one header at position 0.
			offset = 1;
		} else {
            
            // MULTIPLE GROUP Lists(collection.all): headers are counted in the loop below.
			offset = 0;
			
			// Example with headers [0,4] and sizes [3,2]: pos 2 gives section 0 and index 1. pos 5
			// gives offset 5, which is section 1 and index 0.
			for (int i = 1; i < headers.size(); i++) {
				int n = headers.get(i);
                
                // Check for position before first header or in between two headers
				offset += 1;
				if (pos < n) {
					break;
				}                

				currentSection += 1; // Don't put this above the previous block.
				offset += all.get(i - 1).size(); // Don't put this above the current 'offset 1' block. 
				
                // Check for position after last header.
				if (i == headers.size() - 1) {
					offset += 1;
				}
			}
		}
		return all.get(currentSection).get(pos - offset);
	}
	
	public List<BarzDrupalNode> getNodes() {
		List<BarzDrupalNode> nodes = J.newArrayList();
		
		for (List<? extends Interfaces.BarzPlace> list : all) {
			for (Object p : list) {
				if (p instanceof BarzDrupalNode) {
					nodes.add((BarzDrupalNode) p);
				}
			}
		}
		
		return nodes;
	}
}
