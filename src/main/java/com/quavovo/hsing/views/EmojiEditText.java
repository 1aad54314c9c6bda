/*
 * Intercepts paste so that EmojiUtils turns smile codes in the clipboard text into emoji spans
 * before the text goes in at the cursor. Other menu items, and pastes with no clipboard text, fall
 * through to the default EditText handling.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quavovo.hsing.utils.EmojiUtils;

public class EmojiEditText extends EditText {
	public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste) {
			ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence text = clipboardManager.getText();
			if (text != null) {
				CharSequence changedString = EmojiUtils.replaceSmileCodes(getContext(), text.toString(), 24);
				int selectionStart = getSelectionStart();
				// Inserts at the selection start without removing any selected range; returning
				// true skips the default paste.
				getEditableText().insert(selectionStart, changedString);
				return true;
			}
		}

		return super.onTextContextMenuItem(id);
	}
}
