package com.zalnodor.pixly;

import java.util.Comparator;

/**
 * Orders names as people read them: runs of digits compare by their numeric value ("img2" before
 * "img10"), other characters ignoring case. Names equal that way fall back to String.compareTo, so
 * only equal strings compare as 0.
 */
public class NaturalOrderComparator implements Comparator<String> {
	@Override
	public int compare(String a, String b) {
		int i = 0, j = 0, na = a.length(), nb = b.length();
		while (i < na && j < nb) {
			char ca = a.charAt(i), cb = b.charAt(j);
			if (isDigit(ca) && isDigit(cb)) {
				// Skip leading zeros, then the longer run is the larger number; equal lengths compare
				// digit by digit.
				while (i < na && a.charAt(i) == '0') i++;
				while (j < nb && b.charAt(j) == '0') j++;
				int ei = i, ej = j;
				while (ei < na && isDigit(a.charAt(ei))) ei++;
				while (ej < nb && isDigit(b.charAt(ej))) ej++;
				if (ei - i != ej - j) return (ei - i) - (ej - j);
				for (; i < ei; i++, j++)
					if (a.charAt(i) != b.charAt(j)) return a.charAt(i) - b.charAt(j);
				continue;
			}
			if (ca != cb) {
				ca = Character.toLowerCase(ca);
				cb = Character.toLowerCase(cb);
				if (ca != cb) return ca - cb;
			}
			i++;
			j++;
		}
		if (i < na || j < nb) return (na - i) - (nb - j);
		return a.compareTo(b);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
