/*
 * Lists the brands held in shared memory storage and opens a brand's details on tap. The adapter
 * is given the storage's own brands list, so after each refresh requested in onStart, notifying
 * the adapter in onBrandsListUpdated is enough to redraw it.
 */
package com.draderix.eren1.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderix.eren1.R;
import com.draderix.eren1.adapters.BrandsAdapter;

public class BrandsFragment extends BaseInnerFragment implements BrandsAdapter.ViewHolder.OnClickListener {
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private BrandsAdapter brandsAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brands, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        brandsAdapter = new BrandsAdapter(getActivity(), getMemoryStorage().brands, this);
        recyclerView.setAdapter(brandsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for fresh data each time the fragment starts; the result arrives asynchronously
        // through onBrandsListUpdated.
        getMemoryStorage().requestBrandsListUpdate();
    }

    @Override
    public void onBrandsListUpdated() {
        super.onBrandsListUpdated();
        brandsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(int position) {
        // The position indexes the same list the adapter shows, and the details screen is pushed
        // onto the enclosing RootFragment's back stack, so back returns to this list.
        getRootFragment().onAddFragment(BrandDetailsFragment.instantiate(getMemoryStorage().brands.get(position)));
    }
}
