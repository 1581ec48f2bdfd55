package com.selsadex.validation;

import android.widget.EditText;
import android.widget.TextView;

import com.selsadex.tools.ContentSpannableString;

/**
 * only used for restricting the max length of the input 
 * so not provide min property
 * 
 * !!! call init() before using
 */
public abstract class LimitedTextValidator extends TextValidator {

	private TextView _limitText;
	private int _max;
	private StringBuilder _sb;

	private int _colorAtMax = 0xffff0000;// default red
	private int _colorNormal = 0xff000000;// default black

	private String _prefix = "";
	private String _suffix = "";
	private boolean containsImageSpan=false;

	/**
	 * 
	 * @param editable
	 * @param limitText
	 * @param max
	 * @param containsImageSpan true used for set true, when editText contains ImageSpan
	 */
	public LimitedTextValidator(EditText editable, TextView limitText, int max, boolean containsImageSpan) {
		super(editable);
		if (limitText == null)
			throw new IllegalArgumentException("Limit text view cannot be null.");
		_limitText = limitText;
		this._max = max;
		this._sb = new StringBuilder(100);
		this.containsImageSpan = containsImageSpan;
	}

	public LimitedTextValidator(EditText editable, TextView limitText, int max, int colorNormal, int colorAtLimit) {
		// Set after delegating, so these replace the red and black defaults.
		this(editable, limitText, max);
		_colorAtMax = colorAtLimit;
		_colorNormal = colorNormal;
	}

	public LimitedTextValidator(EditText editable, TextView limitText, int max) {
		this(editable, limitText, max,false);
	}

	/**
	 * must call init() before using
	 */
	public void init() {
		// Shows "0/max" but leaves the text color unchanged.
		setLimitText(0);
	}

	@Override
	public void onValidate(EditText et) {
		int currLen;
		if(containsImageSpan){
		 // With image spans, the count comes from the content length of the plain string, not the
		 // raw char count.
		 currLen = ContentSpannableString.getContentLength(et.getText().toString());
		}else {
			currLen = et.length();
		}
		setLimitText(currLen);
		// Only an exact match with _max gets the limit color; text longer than _max shows the
		// normal color again.
		_limitText.setTextColor(currLen == _max ? _colorAtMax : _colorNormal);
	}

	private void setLimitText(int currLen) {
		// The one builder is reused, so it is cleared first. E.g. no prefix or suffix, 12 chars,
		// max 140 gives "12/140".
		_sb.setLength(0);
		_sb.append(_prefix).append(currLen).append('/').append(_max).append(_suffix);
		_limitText.setText(_sb.toString());
	}

	public final void setPrefix(String prefix) {
		// A null prefix is stored as empty, so "null" never appears in the counter.
		_prefix = prefix == null ? "" : prefix;
	}

	public final void setSuffix(String suffix) {
		_suffix = suffix == null ? "" : suffix;
	}
}
