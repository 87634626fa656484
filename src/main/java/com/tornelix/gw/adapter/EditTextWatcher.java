/*
 * Adapts TextWatcher to a simpler callback. On each change, onTextChanged passes the whole current
 * text and the EditText the watcher was built for, so one listener can serve several fields and
 * tell them apart by the view.
 */
package com.tornelix.gw.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextWatcher implements TextWatcher {
	
	private final EditText editText;
	private final TextChangeListener listener;
	
	public EditTextWatcher(EditText editText, TextChangeListener listener) {
		this.editText = editText;
		this.listener = listener;
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		listener.onValueChanged(editText, s.toString());
	}
	
	public static interface TextChangeListener {
		public void onValueChanged(EditText editText, String value);
	}

}
