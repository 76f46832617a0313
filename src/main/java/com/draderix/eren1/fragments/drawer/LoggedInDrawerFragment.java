/*
 * Shows the drawer menu for a signed-in user and keeps its name and points current. On each start
 * it first fills the avatar, name and points from ErenHoldingPreferences, then sends two requests
 * whose replies overwrite the views and write back to the same preferences, so the next start
 * shows them at once. Failed requests are ignored and the cached values stay on screen. The click
 * handlers open the profile and past-transaction screens or log out, and close the drawer through
 * the host activity, which must implement NavigationDrawerFragment.Listener.
 */
package com.draderix.eren1.fragments.drawer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.PhotoUtils;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.profile.LoggedInProfileActivity;
import com.draderix.eren1.activities.profile.PastTransactionsActivity;
import com.draderix.eren1.fragments.BaseFragment;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;
import com.draderix.eren1.network.BaseRequest;
import com.draderix.eren1.network.erensubscribe.GetPointsRequest;
import com.draderix.eren1.network.erensubscribe.GetSubscriptionByCustomerIdRequest;

public class LoggedInDrawerFragment extends BaseFragment {

    private ImageView avatar;
    private TextView nameTextView, pointsTextView;
    /**
     * Set from the host context in onAttach and cleared in onDetach, so the click handlers check
     * it for null before closing the drawer.
     */
    private NavigationDrawerFragment.Listener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.drawer_menu_loggedin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatar = (ImageView) view.findViewById(R.id.dt_avatar);
        nameTextView = (TextView) view.findViewById(R.id.dt_nameSurname);
        pointsTextView = (TextView) view.findViewById(R.id.dt_points);

        view.findViewById(R.id.dt1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is closed first, so it is already shut when the user comes back from
                // the profile screen.
                if (listener != null)
                    listener.closeDrawer();
                LoggedInProfileActivity.start(getActivity());
            }
        });

        view.findViewById(R.id.dt_logoutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NavigationDrawerFragment swaps this fragment for the logged-out one whenever the
                // userId preference changes, so any change this call makes to that key also
                // replaces this menu.
                ErenHoldingPreferences.logOutFromParo(getActivity());
                if (listener != null)
                    listener.closeDrawer();
            }
        });

        view.findViewById(R.id.dt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other two items, this one leaves the drawer open.
                PastTransactionsActivity.start(getActivity());
            }
        });
    }

    @Override
    public void onDestroyView() {
        avatar = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a stored path the layout's own image stays. The photo is sized to the
        // avatar_circle_diameter dimension in pixels.
        if (!TextUtils.isEmpty(ErenHoldingPreferences.getPhotoFilePath(getActivity())))
            PhotoUtils.setPhoto(ErenHoldingPreferences.getPhotoFilePath(getActivity()), avatar, getResources().getDimensionPixelSize(R.dimen.avatar_circle_diameter));

        // The cached name is shown right away and replaced when the subscription reply arrives.
        nameTextView.setText(ErenHoldingPreferences.getNameSurname(getActivity()));
        executeRequest(new GetSubscriptionByCustomerIdRequest(ErenHoldingPreferences.getUserId(getActivity()), new Response.Listener<SubscriptionProfileModel>() {
            @Override
            public void onResponse(SubscriptionProfileModel response) {
                // The name and surname are joined with one space, so a name of "A" and a surname
                // of "B" become "A B". A null field is printed as "null" by String.format.
                final String userName = String.format("%s %s", response.name, response.surname);
                nameTextView.setText(userName);
                ErenHoldingPreferences.setNameSurname(getActivity(), userName);
                // The reply's phone number is stored only when no number is saved yet, so an
                // existing value is never overwritten.
                if (TextUtils.isEmpty(ErenHoldingPreferences.getParoNumber(getActivity())))
                    ErenHoldingPreferences.setParoNumber(getActivity(), response.phoneNumber);
            }
        }, new BaseRequest.ErenHoldingErrorListener() {
            // Both error callbacks do nothing, so the cached name stays on screen.
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onErenHoldingError(BaseRequest.ErenHoldingError e) {
            }
        }));

        // The cached points string is shown until GetPointsRequest answers.
        pointsTextView.setText(ErenHoldingPreferences.getPoints(getActivity()));
        executeRequest(new GetPointsRequest(ErenHoldingPreferences.getUserId(getActivity()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Saved before it is shown, so the next onStart starts from this value.
                ErenHoldingPreferences.setPoints(getActivity(), response);
                pointsTextView.setText(response);
            }
        }, new BaseRequest.ErenHoldingErrorListener() {
            // Errors are dropped and the cached points stay visible.
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onErenHoldingError(BaseRequest.ErenHoldingError e) {
            }
        }));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // NavigationDrawerFragment.Listener.
        listener = (NavigationDrawerFragment.Listener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
