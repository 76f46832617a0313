/*
 * Binds Campaign items into RecyclerView rows with a rounded-corner campaign image, a brand logo,
 * a name and an animated progress image. Each holder reports clicks to holderListener, which
 * forwards the position to the listener passed to the constructor. Binding restarts the progress
 * animation, cancels the holder's pending Picasso requests and issues new ones. The image callback
 * hides the progress image on success or failure.
 */
package com.draderix.eren1.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.draderix.eren1.R;
import com.draderix.eren1.custom.RoundedCornerNetworkImageView;
import com.draderix.eren1.models.Campaign;

import java.util.List;

public class CampaignsAdapter extends RecyclerView.Adapter<CampaignsAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final List<Campaign> campaigns;
    private final Context context;
    /**
     * Holders get this wrapper rather than listener itself; it reads listener only when a click
     * happens, by which time the constructor has assigned it.
     */
    private final ViewHolder.OnClickListener holderListener = new ViewHolder.OnClickListener() {
        @Override
        public void onItemClicked(int position) {
            listener.onItemClicked(position);
        }
    };
    private final ViewHolder.OnClickListener listener;
    private final Resources resources;

    public CampaignsAdapter(Context context, List<Campaign> campaigns, ViewHolder.OnClickListener listener) {
        this.campaigns = campaigns;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
        this.resources = context.getResources();
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_campaigns, parent, false);
        // Resources go to the holder so it can set the image view's fill colour and corner radius
        // once, when the holder is created.
        return new ViewHolder(resources, view, holderListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Campaign campaign = campaigns.get(position);
        // A recycled holder may have had the progress image hidden by an earlier load, so it is
        // shown again before the new one starts.
        holder.progress.setVisibility(View.VISIBLE);
        Picasso.with(context).cancelRequest(holder.networkImageView);
        ((AnimationDrawable)holder.progress.getDrawable()).start();
        // On success or error alike, the animation stops and the progress image is removed; a
        // failed load shows ic_drawer_bar in its place.
        Picasso.with(context).load(campaign.image).error(R.drawable.ic_drawer_bar).into(holder.networkImageView, new Callback() {
            @Override
            public void onSuccess() {
                ((AnimationDrawable) holder.progress.getDrawable()).stop();
                holder.progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                ((AnimationDrawable) holder.progress.getDrawable()).stop();
                holder.progress.setVisibility(View.GONE);
            }
        });
        Picasso.with(context).cancelRequest(holder.brandLogo);
        // Campaigns with no brand get the ic_trial resource instead, set directly so no Picasso
        // load is involved.
        if (campaign.brand != null) {
            Picasso.with(context).load(campaign.brand.logo).into(holder.brandLogo);
        } else {
            holder.brandLogo.setImageResource(R.drawable.ic_trial);
        }
        holder.name.setText(campaign.name);
        // Stored for onClick; the row view's tag gets the same position.
        holder.position = position;

        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return campaigns.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RoundedCornerNetworkImageView networkImageView;
        ImageView brandLogo;
        TextView name;
        TextView arrowRight;
        ImageView progress;

        int position;
        OnClickListener listener;

        public ViewHolder(Resources resources, View itemView, OnClickListener listener) {
            super(itemView);
            networkImageView = (RoundedCornerNetworkImageView) itemView.findViewById(R.id.image);
            // The colour set here becomes the fill that RoundedCornerNetworkImageView paints over
            // the image outside its rounded corners. The radius decides whether that overlay is
            // drawn at all.
            networkImageView.setBackgroundColor(resources.getColor(R.color.lb_white));
            networkImageView.setCornerRadius(resources.getDimensionPixelSize(R.dimen.radius));
            brandLogo = (ImageView) itemView.findViewById(R.id.brand_logo);
            name = (TextView) itemView.findViewById(R.id.name);
            arrowRight = (TextView) itemView.findViewById(R.id.arrow_right);
            progress = (ImageView) itemView.findViewById(R.id.progress);
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            this.listener.onItemClicked(this.position);
        }

        public interface OnClickListener {

            void onItemClicked(int position);

        }

    }

}
