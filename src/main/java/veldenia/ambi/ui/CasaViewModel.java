/*
 * Empty ViewModel that Casa obtains through the injected factory.
 */
package veldenia.ambi.ui;

import androidx.lifecycle.ViewModel;

public class CasaViewModel extends ViewModel {

    public CasaViewModel() {

        super();

    }

}
