/*
 * Stateless Dagger factory; one shared instance returns a new CasaViewModel on each get call.
 */
package veldenia.ambi.ui;

import dagger.internal.Factory;

public final class CasaViewModelFactory implements Factory<CasaViewModel> {


    private static final CasaViewModelFactory instance = new CasaViewModelFactory();

    public static CasaViewModelFactory getInstance() {

        return instance;

    }


    // Creates a new instance of the viewModel

    @Override
    public CasaViewModel get() {

        return new CasaViewModel();

    }
}
