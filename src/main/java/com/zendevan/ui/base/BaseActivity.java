package com.zendevan.ui.base;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * The user center screens' base: reads the start arguments, sets the layout, then lets the screen
 * find its views, bind its events and request its data, in that order.
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Subclasses always get a non-null bundle, empty when the activity started without extras.
        onHandleArguments(extras != null ? extras : new Bundle());
        // The layout is set before onViewInitialized, so views can be looked up there and used by
        // bindEvent and performDataRequest.
        setContentView(provideContentView());
        onViewInitialized();
        bindEvent();
        performDataRequest();
    }

    protected void onHandleArguments(@NonNull Bundle arguments) {
    }

    protected abstract int provideContentView();

    protected abstract void onViewInitialized();

    protected abstract void bindEvent();

    protected abstract void performDataRequest();
}
