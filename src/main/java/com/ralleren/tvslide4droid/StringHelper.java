/*
 * Decodes HTML character references in text. A static table, filled once when the class loads,
 * maps entity names to code points. unescapeHTML scans the text, replaces each short &…; reference
 * it can resolve by name, decimal or hex number, and copies everything else unchanged.
 */
package com.ralleren.tvslide4droid;

import java.util.HashMap;

/**
 * Text helpers.
 */
public class StringHelper
{
	private static final HashMap<String, Integer> ENTITIES = new HashMap<String, Integer>();

	static
	{
		String[] names = {"quot", "amp", "apos", "lt", "gt", "euro", "hellip", "ndash", "mdash",
				"lsquo", "rsquo", "ldquo", "rdquo", "bull", "trade", "laquo", "raquo"};
		// codes[i] belongs to names[i], so both arrays must keep the same length and order.
		int[] codes = {34, 38, 39, 60, 62, 0x20AC, 0x2026, 0x2013, 0x2014,
				0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2122, 0xAB, 0xBB};
		for (int i = 0; i < names.length; i++)
			ENTITIES.put(names[i], codes[i]);
		// ISO-8859-1 characters 160 to 255, in order
		String[] latin1 = {"nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect",
				"uml", "copy", "ordf", null, "not", "shy", "reg", "macr", "deg", "plusmn", "sup2",
				"sup3", "acute", "micro", "para", "middot", "cedil", "sup1", "ordm", null, "frac14",
				"frac12", "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring",
				"AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc",
				"Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
				"Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave",
				"aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute",
				"ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve",
				"oacute", "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc",
				"uuml", "yacute", "thorn", "yuml"};
		// A name's position gives its code point: "nbsp" at index 0 is 160 and "eacute" at index
		// 73 is 233. The null slots keep later names aligned.
		for (int i = 0; i < latin1.length; i++)
			if (latin1[i] != null)
				ENTITIES.put(latin1[i], 160 + i);
	}

	/**
	 * Replaces the HTML character references (&amp;amp;, &amp;eacute;, &amp;#233;, &amp;#xE9; ...)
	 * by their characters. Unknown or unfinished references are left as they are.
	 */
	public static String unescapeHTML(String source)
	{
		// Null comes back as null, and text without '&' comes back unchanged.
		if (source == null || source.indexOf('&') < 0)
			return source;
		StringBuilder result = new StringBuilder(source.length());
		int i = 0;
		while (i < source.length())
		{
			char c = source.charAt(i);
			int semi = (c == '&') ? source.indexOf(';', i + 1) : -1;
			// References are short; a far ';' belongs to other text
			if (semi > i + 1 && semi - i <= 10)
			{
				// The length test allows up to 9 characters between '&' and ';', e.g. "#x1F600".
				String ref = source.substring(i + 1, semi);
				Integer code = null;
				try {
					if (ref.startsWith("#x") || ref.startsWith("#X"))
						code = Integer.parseInt(ref.substring(2), 16);
					else if (ref.startsWith("#"))
						code = Integer.parseInt(ref.substring(1));
					else
						code = ENTITIES.get(ref);
				} catch (NumberFormatException e) {
					// A bad number such as "&#abc;" leaves the reference as text.
					code = null;
				}
				// Negative or too large numbers stay as text. Code points above 0xFFFF become
				// surrogate pairs.
				if (code != null && Character.isValidCodePoint(code))
				{
					result.appendCodePoint(code);
					i = semi + 1;
					continue;
				}
			}
			// An unresolved '&' is copied alone, so a later reference still decodes: "&&amp;"
			// gives "&&".
			result.append(c);
			i++;
		}
		return result.toString();
	}
}
