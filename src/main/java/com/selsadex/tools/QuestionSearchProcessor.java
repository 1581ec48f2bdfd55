/*
 * Splits a search question into a set of keywords on whitespace and on ASCII and full-width
 * punctuation; sensitive mode, the default, also adds each character of multi-character words.
 */
package com.selsadex.tools;

import java.util.HashSet;
import java.util.Set;

public final class QuestionSearchProcessor {

	/**
	 * A regex alternation used by String.split; a question that starts with a delimiter yields an
	 * empty leading keyword.
	 */
	private static final String DELIMITERS = "\\s+|？|《|》|【|】|﹝|﹞|〈|〉|：|"
			
			+ "！|；|、|。|，|‧|「|」|『|』|" 
			
			+ "\\||~|`|!|@|#|\\$|%|\\^|&|\\*|\\(|\\)|-|\\+|=|\\{|\\}|:|;|\"|'"
			+ "|\\.|,|/|\\?";
	
	private boolean _sensitive;
	
	public QuestionSearchProcessor() {
		this(true);
	}
	
	public QuestionSearchProcessor(boolean sensitive) {
		_sensitive = sensitive;
	}
	
	// Separates question into a set of keywords
	public Set<String> process(String key) {
		if (_sensitive) {
			return sensitiveProcess(key);
		}
		else {
			String[] keys = key.split(DELIMITERS);
			Set<String> set = new HashSet<String>(keys.length);
			for (String k : keys)
				set.add(k);
			return set;
		}
	}
	
	/*
	 * Idea: break the given string into individual meaningful words, 
	 * then break the phrases into per character
	 */
	private Set<String> sensitiveProcess(String key) {
		Set<String> set = new HashSet<String>(32);
		String[] keywords = key.split(DELIMITERS);
		StringBuilder sb = new StringBuilder(1024);
		for (String k : keywords) {
			set.add(k);
			sb.append(k).append(", ");
			
			int c = k.length();
			// A one-character word is already in the set as the word itself, so only longer words
			// are split: "ab,c" gives {ab, a, b, c}.
			if (c > 1) {
				for (int i = 0; i < c; i++) {
					String s = Character.toString(k.charAt(i));
					set.add(s);
					sb.append(s).append(", ");
				}
			}
		}
		
		AiLog.d(this, set.size() + " " + sb.toString());
		
		return set;
	}
	
}
