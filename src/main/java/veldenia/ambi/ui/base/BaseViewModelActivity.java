package veldenia.ambi.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.m;
import androidx.lifecycle.A;

public abstract class BaseViewModelActivity<T extends A> extends m {
    private T viewModel;

    public abstract T createViewModel();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps an existing view model, so repeated onCreate calls on the same instance create
        // only one.
        viewModel = viewModel == null ? createViewModel() : viewModel;
    }
}
