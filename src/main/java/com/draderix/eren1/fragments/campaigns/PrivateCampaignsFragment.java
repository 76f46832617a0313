/*
 * Shows the current user's private campaigns, fetched with a GetPrivateCampaignsRequest for the
 * stored user id every time the fragment starts. Results are kept in a list owned by the fragment
 * and handed to the adapter. The response handler replaces that list's contents in place and
 * notifies the adapter. Tapping a row opens CampaignDetailsFragment through the root fragment.
 */
package com.draderix.eren1.fragments.campaigns;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.adapters.CampaignsAdapter;
import com.draderix.eren1.fragments.BaseInnerFragment;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.network.campaigns.GetPrivateCampaignsRequest;

import java.util.ArrayList;
import java.util.List;

public class PrivateCampaignsFragment extends BaseInnerFragment implements CampaignsAdapter.ViewHolder.OnClickListener {
    private RecyclerView recyclerView;

    /**
     * Final, so the adapter created in onViewCreated keeps seeing the same list object across
     * every refresh.
     */
    private final List<Campaign> campaigns = new ArrayList<>();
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
        campaignsAdapter = new CampaignsAdapter(getActivity(), campaigns, this);
        recyclerView.setAdapter(campaignsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new request is sent on every start, and its response replaces whatever the previous
        // start loaded.
        executeRequest(new GetPrivateCampaignsRequest(ErenHoldingPreferences.getUserId(getContext()), new Response.Listener<List<Campaign>>() {
            @Override
            public void onResponse(List<Campaign> response) {
                // Clearing before addAll means repeated starts replace the rows instead of
                // appending duplicates; an empty response leaves the list empty.
                campaigns.clear();
                campaigns.addAll(response);
                campaignsAdapter.notifyDataSetChanged();
            }
        }, getBaseActivity()));
    }

    @Override
    public void onItemClicked(int position) {
        // position indexes the same list the adapter shows, so it picks the campaign from the
        // tapped row.
        getRootFragment().onAddFragment(CampaignDetailsFragment.instantiate(campaigns.get(position)));
    }
}
