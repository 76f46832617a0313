/*
 * Binds a list of Brand items into RecyclerView rows, each showing a logo and a background image
 * loaded by Picasso over an animated progress image. onBindViewHolder starts the progress
 * animation and launches both loads. The four callbacks write into two flags on the holder, so the
 * spinner stops only when both loads have ended. Clicks go from the row view to the ViewHolder,
 * which passes the position it was last bound to on to the listener given to the adapter.
 */
package com.draderix.eren1.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.draderix.eren1.R;
import com.draderix.eren1.models.Brand;

import java.util.List;

public class BrandsAdapter extends RecyclerView.Adapter<BrandsAdapter.ViewHolder> {
    private final Context context;
    private final List<Brand> brands;
    private final LayoutInflater inflater;
    private final ViewHolder.OnClickListener listener;

    public BrandsAdapter(Context context, List<Brand> brands, ViewHolder.OnClickListener listener) {
        this.context = context;
        this.brands = brands;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_brands, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are recycled, so both flags are reset before the new loads; a flag left true by
        // the previous row would otherwise hide the spinner as soon as the other image arrived.
        // A brand without a background has nothing to wait for (given no image, Picasso calls
        // neither callback), so it counts as loaded at once.
        Brand brand = brands.get(position);
        holder.logoLoaded = false;
        holder.bgLoaded = brand.background == null;
        // A reused holder may have hidden the spinner for its previous row.
        holder.progress.setVisibility(View.VISIBLE);
        ((AnimationDrawable) holder.progress.getDrawable()).start();
        // Cancelling any request still pending for this view keeps an image or callback meant for
        // a row this holder showed before from landing here.
        Picasso.with(context).cancelRequest(holder.logoNetworkImageView);
        Picasso.with(context).
                load(brand.logo).error(R.drawable.ic_launcher).into(holder.logoNetworkImageView, new Callback() {
            @Override
            public void onSuccess() {
                holder.logoLoaded = true;
                // An error counts as finished too, so the spinner never waits on a failed image.
                // Example: the logo returns first, bgLoaded is still false and nothing happens;
                // when the background then succeeds or fails, both flags are true and the spinner
                // is stopped and hidden.
                if (holder.bgLoaded && holder.logoLoaded) {
                    ((AnimationDrawable) holder.progress.getDrawable()).stop();
                    holder.progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                holder.logoLoaded = true;
                if (holder.bgLoaded && holder.logoLoaded) {
                    ((AnimationDrawable) holder.progress.getDrawable()).stop();
                    holder.progress.setVisibility(View.GONE);
                }
            }
        });
        Picasso.with(context).cancelRequest(holder.backgroundNetworkImageView);
        Picasso.with(context).load(brand.background).error(R.drawable.ic_launcher).into(holder.backgroundNetworkImageView, new Callback() {
            @Override
            public void onSuccess() {
                holder.bgLoaded = true;
                if (holder.bgLoaded && holder.logoLoaded) {
                    ((AnimationDrawable) holder.progress.getDrawable()).stop();
                    holder.progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                holder.bgLoaded = true;
                if (holder.bgLoaded && holder.logoLoaded) {
                    ((AnimationDrawable) holder.progress.getDrawable()).stop();
                    holder.progress.setVisibility(View.GONE);
                }
            }
        });
        // Saved for the click handler, which reports this value rather than looking the position
        // up at click time.
        holder.position = position;
    }

    @Override
    public int getItemCount() {
        return brands.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView backgroundNetworkImageView;
        ImageView logoNetworkImageView;
        ImageView progress;
        /**
         * Set from the image callbacks; both must be true before the progress image is hidden.
         */
        boolean logoLoaded;
        boolean bgLoaded;

        int position;
        OnClickListener listener;

        public ViewHolder(View itemView, OnClickListener listener) {
            super(itemView);
            logoNetworkImageView = (ImageView) itemView.findViewById(R.id.image);
            backgroundNetworkImageView = (ImageView) itemView.findViewById(R.id.background_band);
            progress = (ImageView) itemView.findViewById(R.id.progress);
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onItemClicked(position);
        }

        public interface OnClickListener {
            void onItemClicked(int position);
        }
    }
}
