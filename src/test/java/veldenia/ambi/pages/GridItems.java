package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.model.Unit;

/** Finds a lamp's item in the shown unit grid, as a user picks it out. */
final class GridItems {

    private GridItems() {
    }

    static View lamp(View view, Unit unit) {
        if (view.getTag() instanceof UnitView && ((UnitView) view.getTag()).m_unit == unit) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = lamp(((ViewGroup) view).getChildAt(i), unit);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
