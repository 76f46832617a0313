/*
 * Shows one Brand taken from the fragment arguments: its banner image loads asynchronously behind
 * an animated progress indicator, and its description is rendered into a WebView by the inherited
 * configureWebViewStatic. Instances must come from instantiate so the "brand" argument exists
 * before onViewCreated reads it. The WebView is paused and resumed both with the fragment
 * lifecycle and when its view pager page scrolls out or in.
 */
package com.draderix.eren1.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.draderix.eren1.R;
import com.draderix.eren1.models.Brand;

public class BrandDetailsFragment extends BaseInnerFragment {
    private WebView webView;
    private final View.OnClickListener categoryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            if (!TextUtils.isEmpty(url)) {
                if (!(url.startsWith("http://") || url.startsWith("https://")))
                    url = String.format("http://%s", url);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    };

    public static BrandDetailsFragment instantiate(Brand brand) {
        Bundle args = new Bundle();
        args.putParcelable("brand", brand);
        BrandDetailsFragment result = new BrandDetailsFragment();
        result.setArguments(args);
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brand_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Brand brand = getArguments().getParcelable("brand");
        final ImageView banner = (ImageView) view.findViewById(R.id.banner);
        // The progress image's drawable must be an AnimationDrawable, because it is cast and
        // started here and keeps animating until either Picasso callback stops it and hides the
        // view.
        final ImageView progress = (ImageView) view.findViewById(R.id.progress);
        ((AnimationDrawable) progress.getDrawable()).start();
        // Tagging the load with this fragment lets onDestroyView cancel it, so neither callback
        // runs against a destroyed view.
        Picasso.with(getActivity()).load(brand.image).tag(this).into(banner, new Callback() {
            @Override
            public void onSuccess() {
                ((AnimationDrawable) progress.getDrawable()).stop();
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                ((AnimationDrawable) progress.getDrawable()).stop();
                progress.setVisibility(View.GONE);
                // On failure the banner shrinks to a fixed error height, set on both the layout
                // params and the max height, and shows a default image instead.
                banner.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.banner_error_height);
                banner.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.banner_error_height));
                banner.setImageResource(R.drawable.banner_default);
            }
        });
        webView = ((WebView) view.findViewById(R.id.webView));
        configureWebViewStatic(webView, brand.description);
    }

    @Override
    public void onDestroyView() {
        Picasso.with(getActivity()).cancelTag(this);
        super.onDestroyView();
    }

    @Override
    public void onViewPagerScrolledIn() {
        super.onViewPagerScrolledIn();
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
