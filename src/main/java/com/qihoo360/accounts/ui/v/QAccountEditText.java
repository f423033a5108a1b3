package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import magic.AccountInfo;
import magic.QihooSsoApi;

/**
 * Account name field: a text field whose drop-down offers the account names signed in on this
 * device; picking one tells the page (OnSelectedCallback).
 */
public class QAccountEditText extends FrameLayout {

    public interface OnSelectedCallback {
        void onSelected();
    }

    private final AutoCompleteTextView textView;
    private OnSelectedCallback selectedCallback;

    public QAccountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new AutoCompleteTextView(context);
        textView.setSingleLine(true);
        textView.setThreshold(1);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedCallback != null) {
                    selectedCallback.onSelected();
                }
            }
        });
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setHintText(int resId) {
        textView.setHint(resId);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setDropDownWidth(int width) {
        textView.setDropDownWidth(width);
    }

    public void setDropDownHeight(int height) {
        textView.setDropDownHeight(height);
    }

    /** On the sign-in page the drop-down offers the accounts known on this device. */
    public void setLoginStatBoolean(boolean login) {
        List<String> names = new ArrayList<String>();
        if (login) {
            for (AccountInfo info : QihooSsoApi.getInstance(getContext()).getAccounts()) {
                names.add(info.userName);
            }
        }
        textView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, names));
    }

    public void setSelectedCallback(OnSelectedCallback callback) {
        selectedCallback = callback;
    }

    public AutoCompleteTextView getTextView() {
        return textView;
    }
}
