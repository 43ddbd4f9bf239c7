/*
 * Walks from the start page's image to the map screen and on to one node's details. It taps the
 * image region that links to the map and waits until the GoogleMap holds exactly five markers. It
 * compares their titles as a set, so marker order does not matter. It then clicks the info window
 * of one marker and checks that the details screen that follows shows that node's name.
 */
package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.rest.BarzService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ViewMapTest {

	@Test
	public void mapRegionShowsTheLocatedNodesAndAnInfoWindowOpensTheirDetails() {
		Host host = new Host();
		Page page = (Page) host.launchPage(1);
		// The tap only happens once the best-of status is DONE; assertTrue fails the test if
		// Host.until reports the condition never held.
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		View image = page.findViewById(R.id.display);
		// the left of the third row: barz://map
		Host.tap(image, image.getWidth() / 4f, image.getHeight() / 2f);
		ViewMap map = (ViewMap) host.follow();
		// The map is ready asynchronously, so the wait checks both that it exists and that all
		// five markers have been added.
		assertTrue(Host.until(() -> Host.map(map) != null && Host.map(map).getMarkers().size() == 5));
		GoogleMap google = Host.map(map);
		// A TreeSet removes duplicates and ordering, so the equality with Set.of below compares
		// only which titles are present.
		Set<String> titles = new TreeSet<>();
		for (Marker m : google.getMarkers()) {
			titles.add(m.getTitle());
		}
		assertEquals(Set.of("Joe's Pizza", "Pizza Night", "Island History", "2-for-1 Pizza", "Away at Home"), titles);
		// Every marker is scanned; only the one titled "Island History" gets its info window
		// clicked, which is what makes host.follow return that node's details.
		for (Marker m : google.getMarkers()) {
			if ("Island History".equals(m.getTitle())) {
				google.performInfoWindowClick(m);
			}
		}
		ViewNodeDetails details = (ViewNodeDetails) host.follow();
		assertTrue(Host.until(() -> "Island History".contentEquals(((TextView) details.findViewById(R.id.view_place_play)).getText())));
	}
}
