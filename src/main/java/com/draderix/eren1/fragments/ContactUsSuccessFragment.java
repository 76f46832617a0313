/*
 * Static confirmation screen shown after the contact form's send request returns true; it only
 * inflates its layout and is reached through the root fragment's back stack.
 */
package com.draderix.eren1.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderix.eren1.R;

public class ContactUsSuccessFragment extends BaseInnerFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us_success, container, false);
    }
}
