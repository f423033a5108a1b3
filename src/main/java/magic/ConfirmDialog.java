package magic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import com.qihoo.magic.xposek.R;

/**
 * Two-button dialog on layout confirm_dialog: a title, a content area (a text by default, or a
 * given layout / view), a confirm and a cancel button. A button without a listener dismisses the
 * dialog. The title shows only once it is given a text.
 */
public class ConfirmDialog extends Dialog {

    private final TextView titleView;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private ViewStub contentStub;
    private View contentView;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        titleView = (TextView) findViewById(R.id.txt_confirm_title);
        titleView.setVisibility(View.GONE);
        contentStub = (ViewStub) findViewById(R.id.stub_content);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
    }

    public ConfirmDialog(Activity activity, String title, String message) {
        this(activity);
        setTitle(title);
        setMessage(message);
    }

    public ConfirmDialog(Context context, int titleRes, int messageRes) {
        this(context);
        setTitle(titleRes);
        setMessage(messageRes);
    }

    /** Makes sure the content area holds its view (the text view unless a layout was set). */
    public void prepare() {
        if (contentView == null) {
            setContentLayout(R.layout.layout_txt_tips);
        }
    }

    @Override
    public void setTitle(int titleRes) {
        setTitle(getContext().getString(titleRes));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    /** Colours the header (the title area) and puts the icon above the title. */
    public void setHeaderColorAndIcon(int color, int iconRes) {
        titleView.setBackgroundColor(color);
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(int messageRes) {
        setMessage(getContext().getString(messageRes));
    }

    public void setMessage(String message) {
        prepare();
        TextView tips = (TextView) contentView.findViewById(R.id.txt_confirm_tips);
        if (tips != null) {
            tips.setText(message);
        }
    }

    /** Inflates the layout into the content area; only the first content set takes the area. */
    public void setContentLayout(int layoutRes) {
        if (contentView == null) {
            contentStub.setLayoutResource(layoutRes);
            contentView = contentStub.inflate();
        }
    }

    /** Puts the view into the content area, below a content already there. */
    public void setCustomView(View view) {
        if (contentView == null) {
            ViewGroup parent = (ViewGroup) contentStub.getParent();
            int index = parent.indexOfChild(contentStub);
            parent.removeViewAt(index);
            parent.addView(view, index, contentStub.getLayoutParams());
            contentView = view;
        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            parent.addView(view, parent.indexOfChild(contentView) + 1, contentView.getLayoutParams());
        }
    }

    // confirm (positive) button

    public void setConfirmText(int textRes) {
        confirmButton.setText(textRes);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        confirmButton.setText(text);
        confirmListener = listener;
    }

    // cancel (negative) button

    public void setCancelText(int textRes) {
        cancelButton.setText(textRes);
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelListener = listener;
    }

    /** false hides the cancel button, leaving one button. */
    public void setCancelEnabled(boolean enabled) {
        cancelButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public Buttons getButtons() {
        return new Buttons();
    }

    /** The dialog's button row. */
    public class Buttons {

        /** The third (option) button, hidden unless a caller shows it. */
        public View getButtonOption() {
            return findViewById(R.id.btn_option);
        }
    }
}
