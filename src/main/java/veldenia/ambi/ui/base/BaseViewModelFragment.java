/*
 * Fragment base that creates its view model in onAttach and asks subclasses for the root view in
 * createView. It binds ButterKnife fields to that view and releases those bindings in
 * onDestroyView.
 */
package veldenia.ambi.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * getViewModel returns null until onAttach(Context) has run, and each onAttach(Context) call replaces the view
 * model.
 */
public abstract class BaseViewModelFragment<T extends ViewModel> extends Fragment {
    private T viewModel;
    private Unbinder unbinder;

    protected abstract T createViewModel();

    public T getViewModel() {
        return viewModel;
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container);
        // The Unbinder is kept so onDestroyView can clear the bound view fields. onDestroyView
        // relies on this step having run, since a null unbinder would throw there.
        this.unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        viewModel = createViewModel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only forwards to Fragment; subclasses such as CasaFragmentV2 override it and call super
        // first.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.unbinder.unbind();
    }
}
