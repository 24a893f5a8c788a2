package com.galnevik.securevpn.gui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Template for the app's framework fragments: subclasses name a layout and a background colour and
 * fill the hooks below instead of the raw lifecycle methods.
 */
public abstract class BaseFragment extends Fragment {

    private final View.OnClickListener mClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickWidget(v.getId());
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachedToContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither bundle is ever null: absent ones are passed empty.
        final Bundle arguments = getArguments();
        onCreate(getActivity(), arguments != null ? arguments : new Bundle(),
                savedInstanceState != null ? savedInstanceState : new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutId(), container, false);
        if (view.getBackground() == null) {
            view.setBackgroundResource(getBackgroundId());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onCreateWidgets(view, mClicker);
    }

    @Override
    public void onDestroyView() {
        onDestroyWidgets();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    protected void onAttachedToContext(Context context) {
    }

    /** arguments: the fragment's arguments; savedState: what onSaveState stored. */
    protected void onCreate(Context context, Bundle arguments, Bundle savedState) {
    }

    /** The clicker hands the clicked view's id to onClickWidget. */
    protected void onCreateWidgets(View fragmentView, View.OnClickListener clicker) {
    }

    protected void onDestroyWidgets() {
    }

    protected void onSaveState(Bundle outState) {
    }

    protected void onClickWidget(int viewId) {
    }

    protected abstract int getLayoutId();

    /** A colour resource shown behind the layout. */
    protected abstract int getBackgroundId();

    public BaseFragment withArguments(Bundle arguments) {
        setArguments(arguments);
        return this;
    }
}
