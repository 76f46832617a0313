/*
 * Shows one campaign's banner, brand name, title and HTML description, using the Campaign that
 * instantiate packs into the fragment arguments. onViewCreated reads the campaign back and starts
 * a frame animation on the progress image while Picasso loads the banner, then stops and hides it
 * on either outcome. Picasso requests are tagged with the fragment, so onDestroyView can cancel
 * them. The description WebView is paused and resumed both with the fragment lifecycle and with
 * the pager scroll callbacks from the base class.
 */
package com.draderix.eren1.fragments.campaigns;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.draderix.eren1.R;
import com.draderix.eren1.custom.RoundedCornerNetworkImageView;
import com.draderix.eren1.fragments.BaseInnerFragment;
import com.draderix.eren1.models.Campaign;

public class CampaignDetailsFragment extends BaseInnerFragment {
    /**
     * Kept as a field because the pause and resume hooks below need it; it is assigned only in
     * onViewCreated.
     */
    private WebView webView;

    public static CampaignDetailsFragment instantiate(Campaign campaign) {
        final Bundle arguments = new Bundle();
        // The key "campaign" must match the one read back in onViewCreated.
        arguments.putParcelable("campaign", campaign);

        final CampaignDetailsFragment fragment = new CampaignDetailsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_campaign_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the Campaign stored under the same key by instantiate.
        Campaign campaign = getArguments().getParcelable("campaign");

        final ImageView progress = (ImageView) view.findViewById(R.id.progress);
        ((AnimationDrawable) progress.getDrawable()).start();
        RoundedCornerNetworkImageView banner = (RoundedCornerNetworkImageView) view.findViewById(R.id.banner);
        banner.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.campaign_banner_corner_radius));
        banner.setBackgroundColor(getResources().getColor(R.color.banner_background));
        // tag(this) groups the load under this fragment instance so cancelTag in onDestroyView can
        // drop it, and on failure Picasso shows the error placeholder in the banner.
        Picasso.with(getActivity()).load(campaign.image).tag(this).error(R.drawable.banner_error_placeholder).into(banner, new Callback() {
            @Override
            public void onSuccess() {
                ((AnimationDrawable) progress.getDrawable()).stop();
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                ((AnimationDrawable) progress.getDrawable()).stop();
                progress.setVisibility(View.GONE);
            }
        });
        TextView brandNameTextView = (TextView) view.findViewById(R.id.brandName);
        // A campaign may have no brand, in which case a fixed label is shown instead of a brand
        // name.
        if (campaign.brand != null) {
            brandNameTextView.setText(campaign.brand.name);
        } else {
            brandNameTextView.setText("Eren");
        }
        TextView campaignTitleTextView = (TextView) view.findViewById(R.id.campaignTitle);
        campaignTitleTextView.setText(campaign.name);
        webView = (WebView) view.findViewById(R.id.description);
        configureWebViewStatic(webView, campaign.description);
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending banner load before the view goes away, so its callbacks do not run
        // against the discarded progress view.
        Picasso.with(getActivity()).cancelTag(this);
        super.onDestroyView();
    }

    @Override
    public void onViewPagerScrolledIn() {
        super.onViewPagerScrolledIn();
        // Resuming here and pausing in onViewPagerScrolledOut keep the WebView active only while
        // its page is shown in the pager, on top of the normal onResume/onPause pairing.
        webView.onResume();
    }

    @Override
    public void onViewPagerScrolledOut() {
        super.onViewPagerScrolledOut();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }
}
