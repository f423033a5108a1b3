package com.qihoo360.accounts.ui.v;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

/**
 * Shows a field's clear button only while the field holds text.
 */
public class ClearButtonWatcher implements TextWatcher {

    private final Button button;

    public ClearButtonWatcher(Button button) {
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        button.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
