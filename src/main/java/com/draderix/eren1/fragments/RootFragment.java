/*
 * Container for one view pager page that keeps its own stack of child fragments in
 * rootFragmentContainer. It starts with a default fragment created from the class name in its
 * arguments and pushes later screens with onAddFragment. It reports every child back-stack change
 * to the host activity, which must implement Listener, plus one initial report once the activity
 * is created. Pager scroll events are forwarded to whichever child is on top, which must be a
 * BaseInnerFragment.
 */
package com.draderix.eren1.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderix.eren1.R;

public class RootFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {
    private Listener listener;

    public static RootFragment instantiate(String defaultFragmentName, int position) {
        RootFragment result = new RootFragment();
        Bundle args = new Bundle();
        args.putString("defaultFragment", defaultFragmentName);
        args.putInt("position", position);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onBackStackChanged() {
        listener.onBackStackChanged(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement Listener; the reference is
        // cleared again in onDestroy.
        listener = (Listener) activity;
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener.onBackStackChanged(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_root, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // After recreation the child manager restores its fragments, so the default one is added
        // only when the container is still empty, avoiding a duplicate.
        if (getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer) == null)
            getChildFragmentManager().beginTransaction().add(R.id.rootFragmentContainer,
                    Fragment.instantiate(getActivity(), getArguments().getString("defaultFragment"))).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        listener = null;
    }

    public void onAddFragment(Fragment fragment) {
        // Replacing with addToBackStack lets back restore the previous child; each entry is named
        // after the fragment's class.
        getChildFragmentManager().beginTransaction().replace(R.id.rootFragmentContainer, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    public void clearBackStack() {
        // A null name with the inclusive flag pops every entry, leaving only the default fragment,
        // which was added outside the back stack.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public int getPosition() {
        return getArguments().getInt("position");
    }

    public void onViewPagerScrolledOut() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer);
        if (fragment != null)
            ((BaseInnerFragment) fragment).onViewPagerScrolledOut();
    }

    public void onViewPagerScrolledIn() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer);
        if (fragment != null)
            ((BaseInnerFragment) fragment).onViewPagerScrolledIn();
    }

    public interface Listener {
        public void onBackStackChanged(RootFragment rootFragment);
    }
}
