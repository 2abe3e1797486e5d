/*
 * Reacts to marker drags for a NetworkPage. Only the end of a drag acts: it copies the marker's
 * final position into the page's location and offers a done button.
 */
package veldenia.ambi.pages;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class MarkerDragListener implements GoogleMap.OnMarkerDragListener {

    final NetworkPage owner;

    MarkerDragListener(NetworkPage owner) {
        this.owner = owner;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        owner.location.setLatitude(marker.getPosition().latitude);
        owner.location.setLongitude(marker.getPosition().longitude);
        
		PageActionBar bh = owner.getActionBarHelper();
		if(bh != null) {
    		// With no action bar helper the location is still updated but no done button appears;
    		// the button is enabled, tagged "done", and clicks go to the page.
    		bh.setRight(UiUtils.getString(owner.getCasa(), R.string.btn_done_android), "done", null, owner, true);
		}

    }

}
