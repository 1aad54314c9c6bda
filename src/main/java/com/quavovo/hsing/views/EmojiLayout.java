/*
 * Emoji keyboard page. After inflation, five EmojiGridView pages are built into the base pager. A
 * tap on a cell either inserts that emoji as a span at the target EditText's cursor or sends a
 * delete key. Taps do nothing until setEditText supplies a target.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.quavovo.hsing.utils.EmojiUtils;

import java.util.ArrayList;

public class EmojiLayout extends BaseViewPage {
	private EditText editText;

	public EmojiLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updatePointers();
	}

	private void updatePointers() {
		pageCount = 5;
		pages = new ArrayList<>(pageCount);

		for (int i = 0; i < pageCount; i++) {
			pages.add(new EmojiGridView(getContext(), i, this));
		}

		super.initViews();
		super.refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (editText != null) {
			int index = pager.getCurrentItem();
			EmojiGridView gridView = (EmojiGridView) pages.get(index);
			// Positions at or beyond the grid's pageSize go to the else branch, which sends
			// KEYCODE_DEL to the EditText as if the key were pressed.
			if (position < gridView.pageSize) {
				EmojiUtils.SmileTag tag = gridView.getEmojis().get(position);
				int curInsertPosition = EmojiLayout.this.editText.getSelectionStart();
				editText.getText().insert(curInsertPosition, EmojiUtils.createSmileSpan(getContext(), tag.smileText, tag.smileId, 24));
			} else {
				KeyEvent event = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
				editText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
			}
		}
	}

	public void setEditText(EditText text) {
		this.editText = text;
	}
}
