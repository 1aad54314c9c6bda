package com.quavovo.hsing.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.quavovo.hsing.utils.StringUtils;

/**
 * Caps the text at maxLength as measured by getGbkLength and can reject spaces. It caps the length
 * by deleting the character just before the cursor, and rejects spaces by deleting each space
 * before the cursor.
 */
public class LengthLimitWatcher implements TextWatcher {
	private EditText editText;
	private int maxLength;
	private boolean noSpaces;

	public LengthLimitWatcher(EditText editText, int maxLength, boolean noSpaces) {
		this.editText = editText;
		this.maxLength = maxLength;
		this.noSpaces = noSpaces;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String editable = s.toString();

		int len = StringUtils.getGbkLength(editable);

		int selEndIndex1 = editText.getSelectionStart();
		int selectionEnd = editText.getSelectionEnd();
		if (len > maxLength) {
			// Each delete runs this watcher again, so trimming repeats until the length fits.
			if (selEndIndex1 >= 1) {
				s.delete(selEndIndex1 - 1, selectionEnd);
			}else
				s.delete(0, 1);
			return;
		}

		if (noSpaces && editable.contains(" ")) {
			// Only the last space before the cursor is removed, never the text around it; each
			// delete runs this watcher again, so every space before the cursor goes. At cursor 0
			// there is nothing before the cursor, so nothing is removed.
			int spaceIndex = selEndIndex1 >= 1 ? editable.lastIndexOf(' ', selEndIndex1 - 1) : -1;
			if (spaceIndex >= 0) {
				s.delete(spaceIndex, spaceIndex + 1);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
