// Stand-in for Google's map renderer and Play services (not served): lets the app run, draws no map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one map and shows a plain map-coloured area in its place.
 */
public class SupportMapFragment extends Fragment {

	private final GoogleMap d_map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater a_inflater, ViewGroup a_container, Bundle a_savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xFFDDE8CF);
		return view;
	}

	/**
	 * Never null here, even before onCreateView; the real getMap can return null then.
	 */
	public GoogleMap getMap() {
		return d_map;
	}
}
