/*
 * Lists campaigns from the shared in-memory storage in a vertical RecyclerView. The adapter is
 * built over the storage's campaigns list. onStart asks the storage for a refresh, and when the
 * storage reports the update through onCampaignsListUpdated, the adapter is told to redraw.
 * Tapping a row opens CampaignDetailsFragment through the root fragment.
 */
package com.draderix.eren1.fragments.campaigns;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderix.eren1.R;
import com.draderix.eren1.adapters.BrandsAdapter;
import com.draderix.eren1.adapters.CampaignsAdapter;
import com.draderix.eren1.fragments.BaseInnerFragment;

public class CampaignsFragment extends BaseInnerFragment implements BrandsAdapter.ViewHolder.OnClickListener, CampaignsAdapter.ViewHolder.OnClickListener {
    private RecyclerView recyclerView;
    private CampaignsAdapter campaignsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_campaigns, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        campaignsAdapter = new CampaignsAdapter(getActivity(), getMemoryStorage().campaigns, this);
        recyclerView.setAdapter(campaignsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A refresh is requested on every start, and the result comes back through
        // onCampaignsListUpdated rather than as a return value.
        getMemoryStorage().requestCampaignsListUpdate();
    }

    @Override
    public void onCampaignsListUpdated() {
        super.onCampaignsListUpdated();
        // Only notifies the adapter; the data itself was changed in the storage list the adapter
        // was given.
        campaignsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(int position) {
        // position indexes the same storage list the adapter displays, so the tapped row maps
        // directly to its campaign.
        getRootFragment().onAddFragment(CampaignDetailsFragment.instantiate(getMemoryStorage().campaigns.get(position)));
    }
}
