/*
 * Wraps an inflated layout's EditText child so callers can set its text, hint and size through
 * this container and get text-change callbacks through one replaceable listener. onFinishInflate
 * finds the child and installs a single TextWatcher. That watcher forwards each of its three
 * callbacks to whatever TextChangeListener is set at that moment. Because the field is read on
 * every event, the listener may be set before or after inflation. Every accessor and setter goes
 * through the editText field, which is assigned only in onFinishInflate.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

public class EditItem extends RelativeLayout {
    /**
     * Null until onFinishInflate runs; the layout must contain a view with id edit_item_input that
     * is an EditText.
     */
    public EditText editText;
    private TextChangeListener textChangeListener;

    public interface TextChangeListener {
        void beforeTextChanged(CharSequence s, int start, int count, int after);
        void onTextChanged(CharSequence s, int start, int before, int count);
        void afterTextChanged(Editable s);
    }

    public EditItem(Context context) {
        super(context);
    }

    public EditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editText = (EditText) findViewById(R.id.edit_item_input);
        // setFocusable alone does not let a tap give focus in touch mode; setFocusableInTouchMode
        // adds that.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The null check in each callback lets the watcher stay installed while no
                // listener is set; events are then dropped.
                if (textChangeListener != null) {
                    textChangeListener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangeListener != null) {
                    textChangeListener.afterTextChanged(s);
                }
            }
        });
    }

    public void setTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    /**
     * A resource id of 0 clears the hint by passing null; any other id is resolved through
     * ResourceManager rather than the view's own resources.
     */
    public void setHint(int resId) {
        if (resId == 0) {
            setHint(null);
        } else {
            setHint(ResourceManager.getInstance().getString(resId));
        }
    }

    public void setText(int resId) {
        editText.setText(resId);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextScaleX(float textScaleX) {
        editText.setTextScaleX(textScaleX);
    }

    public void setTextSize(float size) {
        editText.setTextSize(size);
    }

}
