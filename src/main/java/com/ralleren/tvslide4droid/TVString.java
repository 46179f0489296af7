package com.ralleren.tvslide4droid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.ralleren.tvslide4droid.util.FontsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text of a design object (its decoded CTXT) made into a SpannableString.
 *
 * The text is first parsed (recordset tags with the selected record, then the static tags:
 * dates, variables, page numbers ...), then its formatting tags become spans:
 * <ul>
 * <li>&lt;b&gt;...&lt;/b&gt;, &lt;i&gt;...&lt;/i&gt;, &lt;u&gt;...&lt;/u&gt; - bold, italic, underlined</li>
 * <li>&lt;font face="Name" size="24" color="#RRGGBB"&gt;...&lt;/font&gt; - any of the three
 * attributes; the size is in design pixels</li>
 * <li>&lt;br&gt; - new line</li>
 * </ul>
 * Anything else between &lt; and &gt; is text. The whole text gets the font and size of the
 * object (textFontFace, textFontSize), sizes scaled by the screen ratio of the design. Fonts are
 * the design's own (its name / file pairs in fonts), adapted by the font information of
 * FontsUtils (substitute font, size, line height, horizontal scaling, style).
 */
public class TVString
{
	private static final String TAG = "TVString";

	// One formatting tag: closing mark, name, attributes
	private static final Pattern TAG_PATTERN = Pattern.compile("<(/?)(b|i|u|font|br)\\b([^<>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("(face|size|color)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))", Pattern.CASE_INSENSITIVE);

	/**
	 * How a font of the designs is shown on the device (list of FontsUtils, fonts_infos.xml).
	 */
	public static class FontAdaptationInfo
	{
		public String name = null;
		// Font used in its place, null for the font itself
		public String substitute = null;
		public float sizeRatio = 1f;
		public float lineSizeRatio = 1f;
		public float xScaling = 1f;
		public boolean bold = false;
		public boolean italic = false;
		public boolean underlined = false;

		public FontAdaptationInfo()
		{
		}
	}

	private final String[] fonts;
	private ELDesign.XMLDesignText objText = null;
	private ELDesign.ScreenRatio ratio = null;
	// Text as given, after the recordset parsing, and after all parsing (with its tags)
	private String originalText = "";
	private String bddText = "";
	private String sourceText = "";
	private SpannableString spannable = new SpannableString("");

	public TVString(String[] fonts)
	{
		this.fonts = (fonts != null) ? fonts : new String[0];
	}

	/**
	 * Text used as it is (no tag parsing besides the formatting).
	 */
	public TVString(String text, ELDesign.XMLDesignText objText, ELDesign.ScreenRatio ratio, String[] fonts)
	{
		this(fonts);
		reinit(text, objText, ratio);
	}

	public TVString(String text, ELDesign.XMLDesignText objText, ELDesign.ScreenRatio ratio, int page, int pageCount,
					ELDesign.XMLDesignBDD selBDD, ArrayList<ELDesign.XMLBDD> xmlBDD, String[] fonts, TVStringParserParams params)
	{
		this(text, objText, ratio, page, pageCount, selBDD, xmlBDD, null, null, fonts, params);
	}

	/**
	 * page is the index of the page (0 for the first one), selBDD the recordset whose selected
	 * record fills the recordset tags (none when null), scriptName the script of the page for
	 * #SCRIPT.
	 */
	public TVString(String text, ELDesign.XMLDesignText objText, ELDesign.ScreenRatio ratio, int page, int pageCount,
					ELDesign.XMLDesignBDD selBDD, ArrayList<ELDesign.XMLBDD> xmlBDD, TVScriptEngine scriptEngine,
					String scriptName, String[] fonts, TVStringParserParams params)
	{
		this(fonts);
		this.objText = objText;
		this.ratio = ratio;
		originalText = (text != null) ? text : "";
		String objectScript = (objText != null) ? objText.BBParamD : null;
		bddText = (selBDD != null)
				? TVStringParser.bddParseString(originalText, selBDD, xmlBDD, scriptEngine, objectScript, params)
				: originalText;
		staticParse(objText, (selBDD != null) ? selBDD.getActualRec() : 0, page + 1, pageCount, scriptEngine, scriptName, params);
	}

	/**
	 * Runs the static parsing again (dates, variables ... change with time) on the text as it was
	 * after the recordset parsing, and rebuilds the spans. index is the page number from 1.
	 */
	public void staticParse(ELDesign.XMLDesignText objText, int record, int index, int numItems,
							TVScriptEngine scriptEngine, String scriptName, TVStringParserParams params)
	{
		this.objText = objText;
		String objectScript = (objText != null) ? objText.BBParamD : null;
		build(TVStringParser.staticParseString(bddText, record, index, numItems, scriptEngine, scriptName, objectScript, params));
	}

	/**
	 * Takes a new text (used as it is) for the given object.
	 */
	public void reinit(String text, ELDesign.XMLDesignText objText, ELDesign.ScreenRatio ratio)
	{
		this.objText = objText;
		this.ratio = ratio;
		originalText = (text != null) ? text : "";
		bddText = originalText;
		build(originalText);
	}

	public SpannableString getSpannableString()
	{
		return spannable;
	}

	/**
	 * The parsed text with its formatting tags.
	 */
	public String getSourceText()
	{
		return sourceText;
	}

	@Override
	public String toString()
	{
		return spannable.toString();
	}

	public void toLowerCase()
	{
		changeCase(false);
	}

	public void toUpperCase()
	{
		changeCase(true);
	}

	public void removeSpans(Class<?> type)
	{
		Object[] spans = spannable.getSpans(0, spannable.length(), type);
		for (Object span : spans)
			spannable.removeSpan(span);
	}

	/**
	 * The text without its formatting tags.
	 */
	public static String removeTagsFromCTXT(String ctxt)
	{
		if (ctxt == null)
			return "";
		Matcher m = TAG_PATTERN.matcher(ctxt);
		StringBuffer result = new StringBuffer();
		while (m.find())
			m.appendReplacement(result, m.group(2).equalsIgnoreCase("br") && m.group(1).isEmpty() ? "\n" : "");
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * The font names of the font tags, each once, in order of appearance.
	 */
	public static ArrayList<String> getFontsFromCTXT(String ctxt)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (ctxt == null)
			return list;
		Matcher m = TAG_PATTERN.matcher(ctxt);
		while (m.find())
		{
			if (m.group(1).isEmpty() && m.group(2).equalsIgnoreCase("font"))
			{
				String face = getAttribute(m.group(3), "face");
				if (face != null && !face.isEmpty() && !list.contains(face))
					list.add(face);
			}
		}
		return list;
	}

	// One open formatting tag: where it starts in the text and what it sets
	private static class OpenTag
	{
		String name;
		int start;
		String face;
		String size;
		String color;
	}

	private void build(String text)
	{
		sourceText = (text != null) ? text : "";
		StringBuilder plain = new StringBuilder();
		ArrayList<Object[]> spans = new ArrayList<Object[]>();
		ArrayList<OpenTag> open = new ArrayList<OpenTag>();

		Matcher m = TAG_PATTERN.matcher(sourceText);
		int last = 0;
		while (m.find())
		{
			plain.append(sourceText, last, m.start());
			last = m.end();
			boolean closing = !m.group(1).isEmpty();
			String name = m.group(2).toLowerCase(Locale.ENGLISH);
			if (name.equals("br"))
			{
				if (!closing)
					plain.append('\n');
				continue;
			}
			if (!closing)
			{
				OpenTag tag = new OpenTag();
				tag.name = name;
				tag.start = plain.length();
				if (name.equals("font"))
				{
					tag.face = getAttribute(m.group(3), "face");
					tag.size = getAttribute(m.group(3), "size");
					tag.color = getAttribute(m.group(3), "color");
				}
				open.add(tag);
			}
			else
			{
				// Closes the last open tag of that name
				for (int i = open.size() - 1; i >= 0; i--)
				{
					if (open.get(i).name.equals(name))
					{
						addTagSpans(open.remove(i), plain.length(), spans);
						break;
					}
				}
			}
		}
		plain.append(sourceText.substring(last));
		// Tags left open run to the end of the text
		for (int i = open.size() - 1; i >= 0; i--)
			addTagSpans(open.get(i), plain.length(), spans);

		SpannableString result = new SpannableString(plain.toString());
		int length = result.length();
		if (length > 0 && objText != null)
		{
			// Font and size of the object for the whole text, under the spans of the tags
			String face = objText.textFontFace;
			FontAdaptationInfo info = getFontInfo(face);
			Typeface typeface = getTypeface(face, info);
			if (typeface != null)
				result.setSpan(new CustomTypefaceSpan(typeface), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			if (objText.textFontSize > 0)
				result.setSpan(new AbsoluteSizeSpan(scaledSize(objText.textFontSize)), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			addAdaptationSpans(result, info, 0, length);
		}
		for (Object[] span : spans)
		{
			int start = (Integer) span[1];
			int end = (Integer) span[2];
			if (start < end && end <= length)
				result.setSpan(span[0], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		spannable = result;
	}

	private void addTagSpans(OpenTag tag, int end, ArrayList<Object[]> spans)
	{
		if (tag.name.equals("b"))
			spans.add(new Object[]{new StyleSpan(Typeface.BOLD), tag.start, end});
		else if (tag.name.equals("i"))
			spans.add(new Object[]{new StyleSpan(Typeface.ITALIC), tag.start, end});
		else if (tag.name.equals("u"))
			spans.add(new Object[]{new UnderlineSpan(), tag.start, end});
		else if (tag.name.equals("font"))
		{
			if (tag.face != null && !tag.face.isEmpty())
			{
				FontAdaptationInfo info = getFontInfo(tag.face);
				Typeface typeface = getTypeface(tag.face, info);
				if (typeface != null)
					spans.add(new Object[]{new CustomTypefaceSpan(typeface), tag.start, end});
				SpannableString adaptations = new SpannableString(" ");
				addAdaptationSpans(adaptations, info, 0, 1);
				for (Object span : adaptations.getSpans(0, 1, Object.class))
					spans.add(new Object[]{span, tag.start, end});
			}
			if (tag.size != null)
			{
				try {
					float size = Float.parseFloat(tag.size.trim());
					if (size > 0)
						spans.add(new Object[]{new AbsoluteSizeSpan(scaledSize(size)), tag.start, end});
				} catch (NumberFormatException e) {
					TVLog.w(TAG, "Invalid font size " + tag.size);
				}
			}
			if (tag.color != null && (objText == null || !objText.ignoreColorSpans))
			{
				try {
					int color = Color.parseColor(tag.color.trim());
					spans.add(new Object[]{new ForegroundColorSpan(color), tag.start, end});
				} catch (IllegalArgumentException e) {
					TVLog.w(TAG, "Invalid font color " + tag.color);
				}
			}
		}
	}

	private static void addAdaptationSpans(SpannableString text, FontAdaptationInfo info, int start, int end)
	{
		if (info == null)
			return;
		if (info.sizeRatio != 1f && info.sizeRatio > 0)
			text.setSpan(new RelativeSizeSpan(info.sizeRatio), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		if (info.lineSizeRatio != 1f && info.lineSizeRatio > 0)
			text.setSpan(new customLineHeightSpan(info.lineSizeRatio), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		if (info.xScaling != 1f && info.xScaling > 0)
			text.setSpan(new ScaleXSpan(info.xScaling), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		if (info.bold || info.italic)
			text.setSpan(new StyleSpan(info.bold ? (info.italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : Typeface.ITALIC), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		if (info.underlined)
			text.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	private int scaledSize(float size)
	{
		float factor = (ratio != null) ? ratio.y : 1f;
		return Math.max(1, Math.round(size * factor));
	}

	private static FontAdaptationInfo getFontInfo(String face)
	{
		if (face == null || face.isEmpty())
			return null;
		return FontsUtils.getFontInfo(face);
	}

	/**
	 * Typeface of a font of the design (its substitute when the font information gives one),
	 * null when the design has no file for it.
	 */
	private Typeface getTypeface(String face, FontAdaptationInfo info)
	{
		if (face == null || face.isEmpty())
			return null;
		String name = (info != null && info.substitute != null) ? info.substitute : face;
		for (int i = 0; i < fonts.length - 1; i += 2)
		{
			if (fonts[i].equals(name))
			{
				String path = TVPrefs.localRoot + "fonts/" + fonts[i + 1];
				if (new File(path).exists())
					return TVFontCollection.getTypeFace(path);
			}
		}
		return null;
	}

	private static String getAttribute(String attributes, String name)
	{
		if (attributes == null)
			return null;
		Matcher m = ATTRIBUTE_PATTERN.matcher(attributes);
		while (m.find())
		{
			if (m.group(1).equalsIgnoreCase(name))
			{
				if (m.group(3) != null) return m.group(3);
				if (m.group(4) != null) return m.group(4);
				return m.group(5);
			}
		}
		return null;
	}

	// Character by character, so that the spans keep their places
	private void changeCase(boolean upper)
	{
		String text = spannable.toString();
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = upper ? Character.toUpperCase(chars[i]) : Character.toLowerCase(chars[i]);
		SpannableString result = new SpannableString(new String(chars));
		Object[] spans = spannable.getSpans(0, spannable.length(), Object.class);
		for (Object span : spans)
			result.setSpan(span, spannable.getSpanStart(span), spannable.getSpanEnd(span), spannable.getSpanFlags(span));
		spannable = result;
	}
}
