package com.selsadex.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

/**
 * Watches one EditText and calls onValidate whenever its text changes. onValidate shows problems
 * with EditText.setError; the field is valid when it shows no error.
 */
public abstract class TextValidator {

	private final EditText _et;

	public TextValidator(EditText et) {
		_et = et;
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				onValidate(_et);
			}
		});
	}

	public abstract void onValidate(EditText et);

	/**
	 * Validates the current text now and answers whether the field shows no error.
	 */
	public boolean isValid() {
		onValidate(_et);
		return _et.getError() == null;
	}

	protected boolean isEmpty() {
		return _et.length() == 0;
	}

	/**
	 * True for text made only of whitespace (full-width spaces too); false for empty text.
	 */
	protected boolean isWhitespacesOnly() {
		CharSequence text = _et.getText();
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i))) return false;
		}
		return text.length() > 0;
	}

	protected boolean isValidEmail() {
		return Patterns.EMAIL_ADDRESS.matcher(_et.getText()).matches();
	}

	protected boolean isTooShort(int minLen) {
		return _et.length() < minLen;
	}

	protected boolean isTooLong(int maxLen) {
		return _et.length() > maxLen;
	}
}
