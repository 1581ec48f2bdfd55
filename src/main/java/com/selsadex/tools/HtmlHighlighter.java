package com.selsadex.tools;

import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlHighlighter {

	private static final char DEFAULT_CHAR = '\u0001';
	
	private StringBuilder _temp;
	private static HashMap<Integer, String> _map;
	
	private String _open;
	private String _close;
	
	public HtmlHighlighter() {
		if (_map == null) {
			_map = new HashMap<Integer, String>(12); // Initial capacity 12
		}
		
		_temp = new StringBuilder(16);
	}
	
	public void setTags(String open, String close) {
		if (open == null)
			throw new IllegalArgumentException("Opening tag cannot be null.");
		if (close == null)
			throw new IllegalArgumentException("Closing tag cannot be null.");
		
		_open = open;
		_close = close;
	}
	
	public String process(String content, String keyword) {
		if (content == null || content.isEmpty())
			return "";
		
		StringBuilder temp = new StringBuilder(content);
		
		String masked = toMasked(content, keyword);
		
		int c = masked.length();
		if (c == 0 || masked.equals(content)) // No match
			return content;
		
		int start = -1;
		int end = -1;
		
		Stack<Integer> stack = new Stack<Integer>();
		
		for (int i = 0; i < c; i++) {
			char hchar = masked.charAt(i);
			if (hchar == DEFAULT_CHAR) {
				if (start == -1) { // Start of a new keyword
					start = i;
					end = i;
				}
				else {
					end = i;
				}
			}
			else {
				if (start != -1 && end != -1) {
					stack.push(start);
					stack.push(end);
					start = -1;
					end = -1;
				}
			}
			
			// A match running up to the last character
			if (i == c - 1) {
				if (start != -1 && end != -1) {
					stack.push(start);
					stack.push(end);
				}
			}
		}
		
		boolean closing = true;
		while (stack.size() != 0) {
			int p = stack.pop();
			if (closing)
				temp.insert(p + 1, this._close);
			else // open
				temp.insert(p, _open);
			
			if (!closing) closing = true;
			else closing = false;
		}
		
		return temp.toString();
	}
	
	private String toMasked(String content, String word) {
		if (content == null || content.isEmpty())
			return "";
		
		// Create matcher
		Pattern p = Pattern.compile(word, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(content);
		
		StringBuilder buff = new StringBuilder(content);
		
		String result = "";
		
		boolean any = false;
		while (m.find()) {
			any = true;
			int start = m.start();
			int end = m.end();
			int c = end - start;
			String mask = getMask(c);
			buff.replace(start, end, mask);
		}
		
		if (any)
			result = buff.toString();
		return result;
	}
	
	private String getMask(int c) {
		if (_map.containsKey(c)) {
			return _map.get(c);
		}
		else {
			StringBuilder temp = _temp;
			temp.setLength(0);
			
			for (int i = 0; i < c; i++) {
				temp.append(DEFAULT_CHAR);
			}
			
			String s = temp.toString();
			_map.put(c, s);
			return s;
		}
	}
	
}
