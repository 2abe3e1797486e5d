/*
 * Activity base that asks subclasses for a view model through createViewModel during onCreate and
 * keeps it in a private field.
 */
package veldenia.ambi.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;

public abstract class BaseViewModelActivity<T extends ViewModel> extends AppCompatActivity {
    private T viewModel;

    public abstract T createViewModel();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is null on a fresh instance, so createViewModel runs on the first onCreate; a
        // value that is already set is kept.
        viewModel = viewModel == null ? createViewModel() : viewModel;
    }
}
