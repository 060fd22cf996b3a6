/*
 * Abstract fragment base that also receives SearchView query text.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;

public abstract class SearchableFragment extends Fragment implements SearchView.OnQueryTextListener {
	

}
