/*
 * Contact form whose send button is enabled only while the name, phone, email and message fields
 * are non-empty and a subject other than the first spinner entry is chosen; every text edit and
 * spinner selection rechecks this. Submitting builds a JSON body and sends it through the base
 * fragment's request pipeline. A true response pushes the success screen onto the root fragment's
 * back stack, and any other response shows an error dialog. A separate button starts a phone call.
 */
package com.draderix.eren1.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.Response;
import com.draderix.eren1.R;
import com.draderix.eren1.network.SendEmailRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends BaseInnerFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Spinner subjectSpinner;
    private Button submit;
    private EditText name;
    private EditText phone;
    private EditText email;
    private EditText message;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        subjectSpinner = (Spinner) view.findViewById(R.id.subject);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, R.id.title,
                getResources().getStringArray(R.array.subjects));
        subjectSpinner.setAdapter(spinnerAdapter);
        subjectSpinner.setOnItemSelectedListener(this);

        submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(this);
        name = (EditText) view.findViewById(R.id.name);
        name.addTextChangedListener(this);
        phone = (EditText) view.findViewById(R.id.phone);
        phone.addTextChangedListener(this);
        email = (EditText) view.findViewById(R.id.email);
        email.addTextChangedListener(this);
        message = (EditText) view.findViewById(R.id.message);
        message.addTextChangedListener(this);
        view.findViewById(R.id.call).setOnClickListener(this);
    }

    /**
     * Position 0 of the subjects array never counts as a choice, so with every field filled but
     * the spinner still at index 0 the button stays disabled.
     */
    private void validateSubmitState() {
        submit.setEnabled(name.length() > 0 && phone.length() > 0 && email.length() > 0
                && message.length() > 0 && subjectSpinner.getSelectedItemPosition() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // All four text fields share this watcher, so an edit in any of them re-evaluates the
        // button.
        validateSubmitState();

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        validateSubmitState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                final JSONObject requestObject;
                try {
                    requestObject = SendEmailRequest.getBody(name.getText().toString(),
                            phone.getText().toString(),
                            email.getText().toString(),
                            subjectSpinner.getSelectedItem().toString(),
                            message.getText().toString());
                } catch (JSONException e) {
                    // If the body cannot be built, the click is abandoned with only a stack trace:
                    // no request is sent and the user sees nothing.
                    e.printStackTrace();
                    break;
                }

                SendEmailRequest request = new SendEmailRequest(requestObject, new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        // showMessage skips the dialog if the fragment has lost its activity by
                        // the time the reply arrives.
                        if (response) {
                            getRootFragment().onAddFragment(new ContactUsSuccessFragment());
                        } else {
                            showMessage(getString(R.string.error_message));
                        }
                    }
                }, getBaseActivity());

                // Running the request through executeRequest tags it with this fragment, so
                // leaving the screen before the reply arrives cancels it in onStop.
                executeRequest(request);

                break;

            case R.id.call:
                String uri = "tel:5550123";
                // ACTION_CALL places the call directly instead of opening the dialer with the
                // number filled in.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(uri));
                startActivity(callIntent);
                break;
        }
    }
}
