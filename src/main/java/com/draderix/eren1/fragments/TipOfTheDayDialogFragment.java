/*
 * Shows a tip-of-the-day dialog built from the TipOfTheDay stored in its arguments under
 * "tipOfTheDay". It should be created through instantiate, because view setup and both handlers
 * read that argument. The title is hidden when empty, and the button text is replaced only when
 * the tip gives a non-empty name. The action button passes the tip's campaign, if any, to the host
 * activity and then dismisses the dialog. The checkbox records the tip's id as not to show again,
 * or -1 when unchecked.
 */
package com.draderix.eren1.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.models.TipOfTheDay;

public class TipOfTheDayDialogFragment extends DialogFragment
        implements View.OnClickListener, CheckBox.OnCheckedChangeListener {
    private Listener listener;

    public static TipOfTheDayDialogFragment instantiate(TipOfTheDay tipOfTheDay) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("tipOfTheDay", tipOfTheDay);
        TipOfTheDayDialogFragment dialog = new TipOfTheDayDialogFragment();
        // The transparent style is set here, before the dialog is created, so it applies when the
        // dialog is shown.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.TransparentDialog);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tip_of_the_day_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CheckBox dontShowMe = (CheckBox) view.findViewById(R.id.dont_show_me_again);
        dontShowMe.setOnCheckedChangeListener(this);
        TipOfTheDay tipOfTheDay = getArguments().getParcelable("tipOfTheDay");
        TextView title = (TextView) view.findViewById(R.id.title);
        if (!TextUtils.isEmpty(tipOfTheDay.title)) {
            title.setText(tipOfTheDay.title);
        } else {
            title.setVisibility(View.GONE);
        }
        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(tipOfTheDay.message);
        Button actionButton = (Button) view.findViewById(R.id.action_button);
        if (!TextUtils.isEmpty(tipOfTheDay.buttonName)) {
            actionButton.setText(tipOfTheDay.buttonName);
        }
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener; any other host makes this cast throw
        // ClassCastException.
        listener = (Listener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_button:
                // The listener is null after onDetach, and a tip without a campaign dismisses
                // without navigating.
                if (listener != null) {
                    TipOfTheDay tipOfTheDay = getArguments().getParcelable("tipOfTheDay");
                    if (tipOfTheDay.campaign != null) {
                        listener.onNavigateToCampaign(tipOfTheDay.campaign);
                    }
                }
                // Unlike dismiss, this also works after the host has saved its state instead of
                // throwing.
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            ErenHoldingPreferences.setDontShowTipOfTheDayId(getActivity(),
                    ((TipOfTheDay) getArguments().getParcelable("tipOfTheDay")).id);
        } else {
            // Unchecking writes -1 in place of this tip's id.
            ErenHoldingPreferences.setDontShowTipOfTheDayId(getActivity(), -1);
        }
    }

    public interface Listener {
        void onNavigateToCampaign(final Campaign campaign);
    }
}
