// Stand-in for Google Play services' SupportMapFragment: a support Fragment with a plain view;
// its GoogleMap exists once the view is created.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap();
		View view = new View(inflater.getContext());
		view.setBackgroundColor(0xFFE5E3DF);
		return view;
	}

	public final GoogleMap getMap() {
		return map;
	}
}
