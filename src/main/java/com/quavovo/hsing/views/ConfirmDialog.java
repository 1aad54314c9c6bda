/*
 * Inflates dialog_confirm once, in the constructor, and keeps the title, message, button row and
 * three buttons; every setter writes straight to those views. Each set*Button stores a listener,
 * then labels and shows its button and the row, and the many aliases (right/confirm, left/cancel,
 * message/content, gravity) only forward. A click is mapped from the pressed view to its listener
 * and BUTTON_* constant; the dialog is dismissed first while autoDismiss holds, then the listener
 * is called. The visibility helpers hide or show buttons without touching their labels or
 * listeners.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.ItemSelectListener;

/**
 * The app's message box: an optional title, a message and up to three buttons (negative on the
 * left, neutral, positive on the right). A button is shown once it is given a label; picking it
 * dismisses the dialog (unless setAutoDismiss(false)) and then calls its listener with this
 * dialog and the DialogInterface.BUTTON_* constant.
 */
public class ConfirmDialog extends BaseDialog implements DialogHandle, View.OnClickListener {

    /**
     * Non-null once the views are set up, which is what setupViews checks.
     */
    private View contentView;
    private TextView titleView;
    private TextView messageView;
    private View buttonsLayout;
    private Button negativeButton;
    private Button neutralButton;
    private Button positiveButton;
    /**
     * A null listener means a click does nothing beyond the dismiss.
     */
    private ItemSelectListener negativeListener;
    private ItemSelectListener neutralListener;
    private ItemSelectListener positiveListener;
    /**
     * Defaults to true, so a button closes the dialog unless setAutoDismiss(false) is called.
     */
    private boolean autoDismiss = true;

    public ConfirmDialog(Context context) {
        super(context, R.style.dialog);
        setupViews();
    }

    public ConfirmDialog(Context context, String message) {
        this(context);
        setMessage(message);
    }

    private void setupViews() {
        // Keeps build, init and setupLayout from inflating a second layout and replacing the
        // content view and button listeners.
        if (contentView != null) {
            return;
        }
        contentView = View.inflate(getContext(), R.layout.dialog_confirm, null);
        titleView = (TextView) contentView.findViewById(R.id.confirm_dialog_title);
        messageView = (TextView) contentView.findViewById(R.id.confirm_dialog_message);
        buttonsLayout = contentView.findViewById(R.id.confirm_dialog_buttons);
        negativeButton = (Button) contentView.findViewById(R.id.confirm_dialog_negative);
        neutralButton = (Button) contentView.findViewById(R.id.confirm_dialog_neutral);
        positiveButton = (Button) contentView.findViewById(R.id.confirm_dialog_positive);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        // The message starts centred; setGravity and its aliases replace this.
        messageView.setGravity(Gravity.CENTER);
        setContentView(contentView);
    }

    /** The views are made in the constructor; these three only make sure of it. */
    public void build() {
        setupViews();
    }

    public void init() {
        setupViews();
    }

    public void setupLayout() {
        setupViews();
    }

    @Override
    public void onClick(View v) {
        ItemSelectListener listener;
        int which;
        if (v == negativeButton) {
            listener = negativeListener;
            which = DialogInterface.BUTTON_NEGATIVE;
        } else if (v == neutralButton) {
            listener = neutralListener;
            which = DialogInterface.BUTTON_NEUTRAL;
        } else {
            listener = positiveListener;
            which = DialogInterface.BUTTON_POSITIVE;
        }
        // The dismiss comes before the listener, so a listener that reopens this dialog or shows
        // another is not undone here.
        if (autoDismiss) {
            dismiss();
        }
        if (listener != null) {
            listener.onItemSelected(this, which);
        }
    }

    /** With false, picking a button leaves the dialog open; its listener decides. */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // Only null hides the title; an empty string leaves an empty title visible.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolved through the dialog's context, then handled like a text title, including the
        // visibility rule.
        setTitle(getContext().getString(titleId));
    }

    public void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessageText(CharSequence message) {
        setMessage(message);
    }

    public void setContent(CharSequence message) {
        setMessage(message);
    }

    public void setContentText(CharSequence message) {
        setMessage(message);
    }

    public TextView getMessageView() {
        return messageView;
    }

    public void setGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    public void setMessageGravity(int gravity) {
        setGravity(gravity);
    }

    public void setContentGravity(int gravity) {
        setGravity(gravity);
    }

    public void setPositiveButton(String text, ItemSelectListener listener) {
        positiveListener = listener;
        showButton(positiveButton, text);
    }

    public void setRightButton(String text, ItemSelectListener listener) {
        setPositiveButton(text, listener);
    }

    public void setConfirmButton(String text, ItemSelectListener listener) {
        setPositiveButton(text, listener);
    }

    public void setNegativeButton(String text, ItemSelectListener listener) {
        negativeListener = listener;
        showButton(negativeButton, text);
    }

    public void setLeftButton(String text, ItemSelectListener listener) {
        setNegativeButton(text, listener);
    }

    public void setCancelButton(String text, ItemSelectListener listener) {
        setNegativeButton(text, listener);
    }

    public void setNeutralButton(String text, ItemSelectListener listener) {
        neutralListener = listener;
        showButton(neutralButton, text);
    }

    /**
     * Changes only the label; the button's visibility and listener stay as they were.
     */
    public void setNegativeButtonText(String text) {
        negativeButton.setText(text);
    }

    /**
     * Showing the row as well undoes an earlier hideButtons.
     */
    private void showButton(Button button, String text) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /** Hides every button (and the row); a button given a label afterwards shows again. */
    public void hideButtons() {
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
    }

    public void hideNegativeButton() {
        negativeButton.setVisibility(View.GONE);
    }

    public void hideLeftButton() {
        hideNegativeButton();
    }

    public void setNegativeEnabled(boolean enabled) {
        // Only visibility changes: false hides the button, true shows it with whatever label it
        // already has.
        negativeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the positive button even if it never got a label or listener; a click on it then only
     * dismisses.
     */
    public void setSingleButton() {
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    public void setSingleButtonMode() {
        setSingleButton();
    }

    public void useSingleButton() {
        setSingleButton();
    }

    public void showOneButton() {
        setSingleButton();
    }

    public void showTwoButtons() {
        // The two buttons show whatever labels and listeners they already carry, and neutral is
        // hidden.
        negativeButton.setVisibility(View.VISIBLE);
        neutralButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }
}
