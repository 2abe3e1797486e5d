package veldenia.ambi.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.g;
import androidx.lifecycle.A;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * getViewModel returns null until a(Context) has run, and each a(Context) call replaces the view
 * model.
 */
public abstract class BaseViewModelFragment<T extends A> extends g {
    private T viewModel;
    private Unbinder unbinder;

    protected abstract T createViewModel();

    public T getViewModel() {
        return viewModel;
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container);
        this.unbinder = ButterKnife.a(this, view);
        return view;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        viewModel = createViewModel();
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
    }

    @Override
    public void ha() {
        super.ha();
        this.unbinder.a();
    }
}
