package com.evsara.snsutils;

public class SNSStringUtil {

	public static boolean stringArrayExists(String[] list, String str) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(str))
				return true;
		}
		return false;
	}

	// word + "s" when count is over 1 and the word ends in an ASCII letter other than s
	public static String getPluralWord(String word, int count) {
		if (count <= 1 || word.length() == 0)
			return word;
		char c = word.charAt(word.length() - 1);
		boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
		if (letter && c != 's' && c != 'S')
			return word + "s";
		return word;
	}
}
