package uz.via.android.utility;

import java.util.Comparator;

/**
 * Base of comparators that order strings naturally: runs of digits compare by their value, so
 * "2" &lt; "10" &lt; "10a".
 */
public abstract class NaturalOrderComparator<T> implements Comparator<T> {

	private final boolean ignoreCase;

	protected NaturalOrderComparator(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	protected int compareString(String a, String b) {
		if (ignoreCase) {
			a = a.toLowerCase();
			b = b.toLowerCase();
		}
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			if (isDigit(a.charAt(i)) && isDigit(b.charAt(j))) {
				// skip leading zeros, then the longer run is the larger number
				while (i < a.length() && a.charAt(i) == '0') i++;
				while (j < b.length() && b.charAt(j) == '0') j++;
				final int startA = i;
				final int startB = j;
				while (i < a.length() && isDigit(a.charAt(i))) i++;
				while (j < b.length() && isDigit(b.charAt(j))) j++;
				if (i - startA != j - startB) {
					return (i - startA) - (j - startB);
				}
				final int result = a.substring(startA, i).compareTo(b.substring(startB, j));
				if (result != 0) {
					return result;
				}
			} else {
				if (a.charAt(i) != b.charAt(j)) {
					return a.charAt(i) - b.charAt(j);
				}
				i++;
				j++;
			}
		}
		return (a.length() - i) - (b.length() - j);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
