/*
 * Expands the tag language used in display texts: markers such as #TIM, #DAT, #VAL, #GVAR,
 * #CNTDWN, #SCRIPT and #BDD are found in a string and replaced by times, dates, stored variables,
 * script output, weather data or recordset fields. staticParseString is the general entry point
 * and runs its replacements in a fixed order, from variables and cloud aliases through time tags,
 * day-name lookups and application labels to script calls. bddParseString first resolves record
 * counters, format files and a visibility prefix, then replaces each #BDD"field" tag with a value
 * from the current recordset, optionally rewritten by a bracketed weather, recordset, position or
 * widget command. Small helpers parse bracketed argument lists into ordered maps, find closing
 * brackets outside double quotes and read signed offsets written after a tag. Everything is
 * static, and results depend on global state read from TVPrefs and on the clock.
 */
package com.ralleren.tvslide4droid;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TVStringParser
{
    /**
     * Output of the most recent #SCRIPT call, reset to empty before each #SCRIPT tag is handled;
     * being static, it is shared by every caller.
     */
    static String gResult = "";

    public static final String TAG = "TVStringParser";

    /**
     * Marker for inline HTML data: a string containing it is returned by staticParseString without
     * any replacement, and bddParseString stops handling further tags once a substituted value
     * contains it.
     */
    public static final String DATA_HTML = "data:text/html;base64,";

    // Weather condition codes, in the order of their texts in the wconds resource
    static int[] wCond = {395, 392, 389, 386, 377, 374, 371, 368, 365, 362, 359, 356, 353, 350, 338, 335, 332, 329, 326,
            323, 320, 317, 314, 311, 308, 305, 302, 299, 296, 293, 284, 281, 266, 263, 260, 248, 230, 227, 200, 185,
            182, 179, 176, 143, 122, 119, 116, 113};

    /**
     * Result of getAddedValue: value is the parsed signed offset, 0 when none is present, and
     * endPos is the index just past the offset digits, or the start position unchanged when
     * nothing was read. Callers splice their replacement from the tag start up to endPos, so the
     * offset text is consumed together with the tag.
     */
    public static class AddedValue
    {
        int endPos;
        int value;
    }

    //--------------------------------------------------------------
    // Get an additional value, ie +120 or -30
    static AddedValue getAddedValue(String src, int pos)
    {
        // Reads an optional sign followed by digits at pos. A sign needs at least one digit right
        // after it, so "+x" or a trailing "+" leave value 0 and endPos at pos. Example: src
        // "#TIM+90x" with pos 4: '9' follows '+', the scan stops at 'x' (index 7), endPos becomes
        // 7 and "+90" parses to 90.
        AddedValue ret = new AddedValue();

        ret.value = 0;
        ret.endPos = pos;

        // Do we have to parse an added value ?
        if ((pos + 1 < src.length()) && ((src.charAt(pos) == '+') || (src.charAt(pos) == '-')))
        {
            // Yeahs !
            char firstChar = src.charAt(pos + 1);
            // Only a digit directly after the sign starts an offset; a sign followed by anything
            // else stays in the text for the caller.
            if ((firstChar >= '0') && (firstChar <= '9'))
            {
                int endPos;
                // The scan starts at pos + 2 because the first digit is already checked, and it
                // ends at the first non-digit or the end of the string, so a decimal point is
                // never part of the offset.
                for (endPos = pos + 2; endPos < src.length(); endPos++)
                {
                    char nextChar = src.charAt(endPos);
                    if ((nextChar < '0') || (nextChar > '9'))
                        break;
                }
                ret.endPos = endPos;
                try
                {
                    // Float.parseFloat accepts the leading '+' or '-', and the cast to int
                    // truncates; a digit run beyond the int range is clamped to the int limits by
                    // the cast.
                    ret.value = (int) Float.parseFloat(src.substring(pos, endPos));
                }
                catch (Exception ignored)
                {
                    ret.value = 0;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the index of the first symbol at or after start that lies outside double quotes, or
     * -1. Each '"' flips the quoted state, so quotes are taken as paired, with no escape for a
     * quote inside quotes. Example: in (format="a)b") searched for ')' from 0, the ')' at index 10
     * inside the quotes is skipped and 13 is returned.
     */
    static private int findClosingSymbol(String param, char symbol, int start)
    {
        boolean inDoubleQuotes = false;

        for (int i = start; i < param.length(); i++)
        {
            char c = param.charAt(i);

            if (c == '\"')
            {
                inDoubleQuotes = !inDoubleQuotes;
            }
            else if (!inDoubleQuotes && c == symbol)
            {
                return i;
            }
        }

        return -1;
    }


    /**
     * Parses the named argument as an int; a missing key yields null, which Integer.parseInt
     * rejects with an exception, so callers must catch.
     */
    static int getArgInt(HashMap<String, String> args, String argName) throws Exception
    {
        return Integer.parseInt(args.get(argName));
    }

    /**
     * Parses the named argument as a float; a missing key or non-numeric text throws.
     */
    static float getArgFloat(HashMap<String, String> args, String argName) throws Exception
    {
        return Float.parseFloat(args.get(argName));
    }

    /**
     * Parses the named argument with the given SimpleDateFormat pattern in the English locale, so
     * month and day names must be English; text that does not fit the pattern throws.
     */
    static Date getArgDate(HashMap<String, String> args, String argName, String pattern) throws Exception
    {
        Date ret = null;

        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
        ret = df.parse(args.get(argName));

        return ret;
    }


    /**
     * Turns a bracketed list such as "(hour=2,day=1,begin)" into the ordered map {hour=2, day=1,
     * begin=""}; insertion order is kept so callers that iterate, like the weather branch, see
     * arguments as written. The closing bracket is found outside double quotes. A null, empty or
     * non-bracketed input, or one without a closing bracket, gives an empty map.
     */
    static LinkedHashMap<String, String> getArguments(String argList)
    {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();

        if (argList != null && argList.length() > 0 && argList.charAt(0) == '(')
        {
            int bracket = findClosingSymbol(argList, ')', 0);

            if (bracket > 0)
            {
                String allArgs = argList.substring(1, bracket);
                // A trailing comma is appended so the last argument is terminated like the others
                // and the loop needs no special case.
                allArgs += ",";
                int index = 0;

                while (index < allArgs.length())
                {
                    int comma = allArgs.indexOf(',', index);

                    // An empty segment, i.e. two commas in a row, ends the parse, so any arguments
                    // after ",," are dropped.
                    if (comma > index)
                    {
                        String allStr = allArgs.substring(index, comma);

                        int equal = allStr.indexOf('=');

                        // The '=' must be at index 2 or later, so keys need at least two
                        // characters; "x=1" is stored whole as a key with an empty value, as are
                        // flags with no '='. Values keep any quotes and spaces exactly as written.
                        if (equal > 1)
                        {
                            String key = allStr.substring(0, equal);
                            // A repeated key overwrites the earlier value but keeps its first
                            // position in the LinkedHashMap.
                            ret.put(key, allStr.substring(equal + 1));
                        }
                        else
                        {
                            ret.put(allStr, "");
                        }

                        index = comma + 1;
                    }
                    else
                    {
                        index = allArgs.length();
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Returns the bracketed text starting exactly at pos, brackets included, e.g. "(var=1)" for
     * "#TRANSLATE(var=1)" with pos 10. It returns null when pos is past the end, the character
     * there is not '(', or no closing bracket outside quotes follows. Callers rebuild the full tag
     * as its prefix plus this string to replace it.
     */
    static String getArgumentString(String input, int pos)
    {
        if (pos < input.length() && input.charAt(pos) == '(')
        {
            int closingBracket = findClosingSymbol(input, ')', pos);
            // findClosingSymbol starts on the '(' itself, which is not the searched symbol, so a
            // match is always after pos.
            if (closingBracket > pos)
                return input.substring(pos, closingBracket + 1);
        }

        return null;
    }

    /**
     * Replaces old-style #VAR("name") tags with the values from TVPrefs.getVariables(), then
     * deletes any #VAR tag still left, from the marker up to the next ')'. Text without "#VAR" is
     * returned unchanged.
     */
    static String replaceVariables(String origString, TVStringParserParams params)
    {
        String param = origString;

        if (param.contains("#VAR"))
        {
            // First parse old-style variables
            HashMap<String, String> vars = TVPrefs.getVariables();

            if (vars != null)
            {
                if (vars.size() > 0)
                {
                    for (Map.Entry<String, String> entry : vars.entrySet())
                    {
                        String key = entry.getKey();
                        String val = entry.getValue();
                        param = param.replaceAll("#VAR\\((\"" + key + "\"\\))", val);
                    }
                }
            }

            // Remove the unknown variables
            while (param.contains("#VAR"))
            {
                int pos = param.indexOf("#VAR");
                if (pos < 0) break;

                int last = param.indexOf(")", pos);
                // A #VAR with no later ')' stops the cleanup and leaves the rest of the text as
                // is; otherwise the marker through the bracket is cut out, e.g. "a#VAR("x")b"
                // becomes "ab".
                if (last <= pos) break;

                String before = param.substring(0, pos);
                param = before + param.substring(last + 1);
            }
        }

        return param;
    }

    /* -1 means no variable */
    private static int getVariableNumber(String inputStr)
    {
        // Finds the first #VAL(number=N) tag and returns N; when the text between "number=" and
        // the next ')' is not an integer, TVUtils.getIntFromString is given -1 as its default.
        // Example: "x#VAL(number=3)y" gives 3.
        String fullM = "#VAL(number=";
        int startPos = inputStr.indexOf(fullM);
        startPos += fullM.length();

        int fullPos = inputStr.indexOf(")", startPos);

        if (fullPos > 0)
        {
            String number = inputStr.substring(startPos, fullPos);
            return TVUtils.getIntFromString(number, -1);
        }

        return -1;
    }

    //--------------------------------------------------------------
    // Replace the variables
    static String replaceUserVariables(String origParam, TVStringParserParams params)
    {
        // Three passes run in order: #VAL(number=N) from TVPrefs.userVariables, #WID(number=N)
        // from params.widgetVariables, then #GVAR(type=N) from TVPrefs.options. A null params or
        // null widget array simply skips the #WID pass, and a null options object skips #GVAR.
        String param = origParam;

        if (param.contains("#VAL"))
        {
            // Parse new-style numbered variables
            int varNumber = getVariableNumber(param);

            // Each round replaces every occurrence of the same number at once, then looks for the
            // next numbered tag; the loop ends when getVariableNumber reports -1. N is used
            // directly as an index into TVPrefs.userVariables, and a null entry is inserted as an
            // empty string.
            while (varNumber >= 0)
            {
                String value = TVPrefs.userVariables[varNumber];
                if (value == null) value = "";
                // Each backslash is doubled because replaceAll treats '\' in the replacement text
                // as an escape; after the replacement the value appears with its original single
                // backslashes.
                value = value.replaceAll("\\\\", Matcher.quoteReplacement("\\\\"));
                param = param.replaceAll("#VAL\\((number=" + varNumber + "\\))", value);
                varNumber = getVariableNumber(param);
            }
        }

        // Widget variable
        if (params != null && params.widgetVariables != null)
        {
            if (param.contains("#WID"))
            {
                for (int i = 0; i < params.widgetVariables.length; i++)
                {
                    String value = params.widgetVariables[i];
                    // A null widget variable leaves its #WID tag in the text, whereas an empty
                    // string removes it.
                    if (value != null)
                    {
                        value = value.replaceAll("\\\\", Matcher.quoteReplacement("\\\\"));
                        param = param.replaceAll("#WID\\((number=" + i + "\\))", value);
                    }
                }
            }
        }

        // Parse #GVAR(type=), if available
        if (TVPrefs.options != null)
        {
            try
            {
                int varIndex = param.indexOf("#GVAR");
                int type;

                // Tags are resolved left to right, and each search restarts from the start of the
                // text because it changes length after every replacement.
                while (varIndex >= 0)
                {
                    // Pos of closing bracket
                    int closePos = param.indexOf(")", varIndex);
                    // An unclosed #GVAR ends the pass with the tag left in place.
                    if (closePos < 0)
                        break;

                    // Type
                    type = -1;
                    // Find startPos of type
                    int firstPos = param.toLowerCase().indexOf("(type=", varIndex);

                    // The "(type=" text is searched case-insensitively from the tag, and firstPos
                    // then skips its six characters to reach the number. Example: "#GVAR(type=4)"
                    // gives type 4. A missing or non-numeric type leaves type -1, and the tag is
                    // then replaced by an empty string.
                    if (firstPos > 0)
                    {
                        firstPos += 6;

                        if (firstPos < closePos)
                        {
                            try
                            {
                                type = Integer.parseInt(param.substring(firstPos, closePos));
                            }
                            catch (Exception ignored)
                            {
                                type = -1;
                            }
                        }
                    }

                    // Add GVAR value
                    String value = "";
                    if (type >= 0)
                    {
                        value = TVPrefs.options.getOption(type, "");
                    }

                    // Remove trailing ';'
                    if (closePos < param.length() - 1 && param.charAt(closePos + 1) == ';')
                    {
                        // When the tag is directly followed by ';', an empty value removes the tag
                        // and the ';' together, while a non-empty value replaces the tag and
                        // everything after it, so only the text before the tag plus the value
                        // remain.
                        if (value.isEmpty())
                        {
                            param = param.substring(0, varIndex) + param.substring(closePos + 2);
                        }
                        else
                        {
                            // Slipt
                            param = param.substring(0, varIndex);
                            param = param + value;
                        }
                    }
                    else
                    {
                        // Split
                        param = param.substring(0, varIndex) + value + param.substring(closePos + 1);
                    }

                    varIndex = param.indexOf("#GVAR");
                }
            }
            catch (Exception e)
            {
                // An exception, for example from getOption, ends the #GVAR pass; the text is
                // returned with the replacements made so far.
                TVLog.w(TAG, "Error parsing GVAR in " + param);
            }
        }

        return param;
    }

    //----------------------------------------------------
    // Parse a string in order to replace BDD variables. Return the parsed string.
    static String parseBDDFilterVar(final ELDesign.XMLDesignBDD curBDD, String src, TVStringParserParams params)
    {
        // Expands the tags allowed in filter and format values: user, widget and global variables,
        // #IDN, old-style #VAR, #DAY with an optional pattern and second offset, #DAT with date
        // arithmetic arguments, and #TRANSLATE lookups. An empty input is returned as is.
        // getFormatDB calls it with null params, which replaceUserVariables accepts by skipping
        // #WID.
        if (src.isEmpty()) return src;

        int pos = 0;

        // First replace user variables
        String param = replaceUserVariables(src, params);

        param = param.replaceAll("#IDN", TVPrefs.deviceName);

        // Then parse old-style variables
        if (param.contains("#VAR"))
        {
            HashMap<String, String> vars = TVPrefs.getVariables();

            if (vars != null)
            {
                if (!vars.isEmpty())
                {
                    for (Map.Entry<String, String> entry : vars.entrySet())
                    {
                        String key = entry.getKey();
                        String val = entry.getValue();
                        param = param.replaceAll("#VAR\\((\"" + key + "\"\\))", val);
                    }
                }
            }

            // Same cleanup as in replaceVariables: unknown #VAR tags are cut out up to their next
            // ')'.
            while (param.contains("#VAR"))
            {
                int pos2 = param.indexOf("#VAR");
                if (pos2 < 0) break;

                int last = param.indexOf(")", pos2);
                if (last <= pos2) break;

                String before = param.substring(0, pos2);
                param = before + param.substring(last + 1);
            }
        }

        // Parse date
        try
        {
            // Each #DAY tag becomes the current time formatted with its own pattern, default
            // HH:mm, after an optional offset in seconds written right after the tag. Example:
            // "#DAY(format=dd/MM HH:mm)+3600" gives the time one hour from now as day/month
            // hours:minutes. The loop ends when no #DAY remains; an invalid pattern throws and
            // ends the whole date pass.
            while (param.contains("#DAY"))
            {
                // A fresh MyDate is made per tag, so each #DAY reads the clock when it is
                // processed.
                MyDate dt = new MyDate();

                pos = param.indexOf("#DAY");
                String argument = null;
                String format = null;

                // pos now points just past "#DAY"; pos - 4 is used below to get back to the tag
                // start.
                pos += 4;

                if (pos < param.length() && param.charAt(pos) == '(')
                {
                    // The closing bracket is the first ')' after the tag, with no quote handling,
                    // so a pattern here cannot contain ')'.
                    int closingIndex = param.indexOf(')', pos);
                    if (closingIndex > pos)
                    {
                        String args = param.substring(pos + 1, closingIndex);
                        int index = args.indexOf("format=");
                        // Everything from after "format=" up to the closing bracket is taken as
                        // the pattern, so it must be the last argument; "format=" with nothing
                        // after it keeps the default.
                        if (index >= 0 && index + 7 < args.length())
                        {
                            index += 7;
                            int len = args.length();
                            if (len > index)
                            {
                                format = args.substring(index, len);
                            }
                        }

                        // argument holds the whole tag text "#DAY(...)", so its length locates
                        // where an offset may start.
                        argument = param.substring(pos - 4, closingIndex + 1);
                    }
                }

                String paramStr = argument != null ? argument : "#DAY";
                String formatStr = format != null ? format : "HH:mm";
                AddedValue addedVal = getAddedValue(param, pos - 4 + paramStr.length());
                if (addedVal.value != 0)
                {
                    // The multiplication is done in long arithmetic, so the offset is converted to
                    // milliseconds as a long.
                    dt = new MyDate(dt.getTime() + addedVal.value * 1000L);
                }
                // Formats with the default locale, unlike the no-argument #DAT form below, which
                // uses Locale.ENGLISH.
                SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.getDefault());
                String res = sdf.format(dt);
                // The tag, its bracket and its offset digits are all replaced, because
                // addedVal.endPos lies past the offset, or at the bracket end when there is none.
                param = param.substring(0, pos - 4) + res + param.substring(addedVal.endPos);
            }
        }
        catch (Exception e)
        {
            TVLog.e(TAG, "Error parsing date: " + e.toString());
        }

        // Parse #DAT
        pos = param.indexOf("#DAT");
        // #DAT tags are resolved one at a time from the left. With no argument list the current
        // date goes through TVUtils.formatDate with Locale.ENGLISH and mode 0; with "onlydm" the
        // result is the day number and full month name; otherwise the calendar is adjusted by the
        // arguments and then formatted like the plain form. Example: "#DAT(begin,day=1)" gives
        // tomorrow at 00:00:00.000.
        while (pos >= 0)
        {
            // A new calendar is taken for each tag, so adjustments made for one tag do not carry
            // over to the next.
            Calendar dt = MyCalendar.getInstance();
            String result = "";
            pos += 4;

            String parameter = getArgumentString(param, pos);
            LinkedHashMap<String, String> arguments = getArguments(parameter);

            // No bracket, or a bracket with no usable arguments, gives an empty map, and only the
            // four-character tag is replaced; any bracket text stays in place.
            if (arguments.size() == 0)
            {
                Locale loc = Locale.ENGLISH;

                String value0 = TVUtils.formatDate(dt.getTime(), loc, 0);

                param = param.replaceFirst("#DAT", value0);
            }
            else
            {
                // Day names
                if (arguments.containsKey("onlydm"))
                {
                    try
                    {
                        // Uses the default locale, so the month name follows the device language.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM");
                        result = sdf.format(dt.getTime());
                    }
                    catch (Exception ignored)
                    {
                    }

                    // Pattern.quote makes the tag and its brackets match literally, since
                    // replaceFirst takes a regular expression.
                    param = param.replaceFirst(Pattern.quote("#DAT" + parameter), result);
                }
                else
                {
                    // begin and end exclude each other, and begin wins when both are given. The
                    // offsets below are applied afterwards, so "begin,hour=8" gives 08:00 today.
                    if (arguments.containsKey("begin"))
                    {
                        // Begin of day
                        dt.set(Calendar.HOUR_OF_DAY, 0);
                        dt.set(Calendar.MINUTE, 0);
                        dt.set(Calendar.SECOND, 0);
                        dt.set(Calendar.MILLISECOND, 0);
                    }
                    else if (arguments.containsKey("end"))
                    {
                        // End of day
                        dt.set(Calendar.HOUR_OF_DAY, 23);
                        dt.set(Calendar.MINUTE, 59);
                        dt.set(Calendar.SECOND, 59);
                        dt.set(Calendar.MILLISECOND, 999);
                    }

                    String hour = arguments.get("hour");
                    if (hour != null)
                    {
                        try
                        {
                            // Calendar.add carries over into days, months and years, so hour=30
                            // moves into the next day, and negative values go back.
                            dt.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                        }
                        catch (Exception ignored)
                        {
                        }
                    }

                    String minute = arguments.get("minute");
                    // min is accepted as a short form of minute; minute wins when both are given.
                    if (minute == null) minute = arguments.get("min");
                    if (minute != null)
                    {
                        try
                        {
                            dt.add(Calendar.MINUTE, Integer.parseInt(minute));
                        }
                        catch (Exception ignored)
                        {
                        }
                    }

                    String day = arguments.get("day");
                    if (day != null)
                    {
                        try
                        {
                            dt.add(Calendar.DATE, Integer.parseInt(day));
                        }
                        catch (Exception ignored)
                        {
                        }
                    }

                    // weekDay resets the time to midnight and moves to that day within the
                    // calendar's current week, after TVUtils.getDayCalendarNumber maps the number
                    // to a Calendar day constant. Because it runs after the hour and minute
                    // offsets, their effect on the time of day is discarded, while a day offset
                    // still decides which week is used. Any parse failure keeps the date as it
                    // was.
                    String weekDay = arguments.get("weekDay");
                    if (weekDay != null)
                    {
                        try
                        {
                            dt.set(Calendar.HOUR_OF_DAY, 0);
                            dt.set(Calendar.MINUTE, 0);
                            dt.set(Calendar.SECOND, 0);
                            dt.set(Calendar.MILLISECOND, 0);
                            dt.set(Calendar.DAY_OF_WEEK, TVUtils.getDayCalendarNumber(Integer.parseInt(weekDay)));
                        }
                        catch (Exception ignored)
                        {
                        }
                    }

                    Locale loc = Locale.ENGLISH;

                    String value0 = TVUtils.formatDate(dt.getTime(), loc, 0);
                    param = param.replaceFirst(Pattern.quote("#DAT" + parameter), value0);
                }
            }

            pos = param.indexOf("#DAT");
        }

        // Parse #TRANSLATE
        pos = param.indexOf("#TRANSLATE");
        // #TRANSLATE(var=N,url=U,source=S,dest=D) maps user variable N through an XML table: the
        // file at U, after staticParseString, is taken from curBDD's file cache, its ITEM units
        // under ITEMS are scanned, and the first whose S field equals the variable ignoring case
        // supplies its D field. A var outside 0 to 9 gives an empty result; a missing url, source
        // or dest, or an unreadable file, keeps the raw variable value.
        while (pos >= 0)
        {
            String result = "";
            // Skips the ten characters of "#TRANSLATE" to reach its bracket.
            pos += 10;

            String parameter = getArgumentString(param, pos);
            if (parameter == null) parameter = "";
            LinkedHashMap<String, String> arguments = getArguments(parameter);

            if (!arguments.isEmpty())
            {
                String url, dest, source;

                int varNum = -1;
                try
                {
                    varNum = Integer.parseInt(arguments.get("var"));
                }
                catch (Exception ignored)
                {
                }

                // Only variables 0 to 9 can be translated; a missing or non-numeric var leaves
                // varNum at -1.
                if (varNum >= 0 && varNum <= 9)
                {
                    result = TVPrefs.userVariables[varNum];
                    url = arguments.get("url");
                    if (url != null)
                    {
                        // Parse URL
                        url = staticParseString(url, params);
                        source = arguments.get("source");
                        if (source != null)
                        {
                            dest = arguments.get("dest");
                            if (dest != null)
                            {
                                // Load XML file
                                String file = curBDD.fileCache.getLocalFileName(url, false);
                                // A null local file name means the table could not be obtained,
                                // and the value stays untranslated.
                                if (file != null)
                                {
                                    TVXMLReader xmlReader = null;

                                    try
                                    {
                                        xmlReader = new TVXMLReader(file, true);
                                    }
                                    catch (Exception ignored)
                                    {
                                    }

                                    if (xmlReader != null)
                                    {
                                        xmlReader.setRootElement("ITEMS");
                                        xmlReader.setUnitName("ITEM");

                                        // Find origin-destination match
                                        for (int i = 0; xmlReader.selectUnit(i) ; i++)
                                        {
                                            String src2 = xmlReader.getString(source);
                                            // The comparison ignores case; a match with an empty
                                            // destination keeps the original value but still ends
                                            // the scan.
                                            if (src2.equalsIgnoreCase(result))
                                            {
                                                // Found
                                                String res = xmlReader.getString(dest);
                                                if (!res.isEmpty())
                                                {
                                                    result = res;
                                                    TVLog.i(TAG, src2 + " -> " + res);
                                                }
                                                else
                                                    TVLog.w(TAG, "Source " + source + " found, but destination isn't valid");
                                                break;
                                            }
                                        }
                                    }
                                    else
                                        TVLog.w(TAG, "Error: bad XML file " + file);
                                }
                                else
                                    TVLog.w(TAG, "Error: unable to load XML file " + url);
                            }
                            else
                                TVLog.w(TAG, "Missing dest");
                        }
                        else
                            TVLog.w(TAG, "Missing source");
                    }
                    else
                        TVLog.w(TAG, "Missing URL");
                }
                else
                    TVLog.w(TAG, "Bad variable");
            }

            // The whole tag, brackets included, is replaced once; with no arguments result is
            // empty and the tag simply disappears. The search then restarts from the text start
            // because lengths have changed.
            param = param.replaceFirst(Pattern.quote("#TRANSLATE" + parameter), result);
            pos = param.indexOf("#TRANSLATE");
        }

        return param;
    }

    //---------------------------------------------------
    static String removeCloudAliases(String origParam)
    {
        // Deletes every cloud alias prefix from the text, together with a bracketed argument when
        // one starts nine characters after the alias start; the rest of the path stays. The slash
        // forms come first in the list, so in "alias:/path" the slash goes with the prefix. Only
        // the two spellings in the list are recognised; other letter cases are left unchanged.
        String param = origParam;
        String[] aliases = new String[]{"tvtcloud:/", "TVTCloud:/", "tvtcloud:", "TVTCloud:"};

        // Replace aliases
        for (int i = 0; i < 4; i++)
        {
            int pos = param.indexOf(aliases[i]);
            while (pos >= 0)
            {
                pos += 9;

                String input = getArgumentString(param, pos);
                if (input == null) input = "";

                // The alias and argument are quoted so replaceFirst takes them literally; each
                // round removes the leftmost occurrence.
                param = param.replaceFirst(Pattern.quote(aliases[i] + input), "");

                pos = param.indexOf(aliases[i]);
            }
        }

        return param;
    }


    //--------------------------------------------------------------
    // Do standard replacement in a string (#HEU, #DAY, etc)
    static String staticParseString(String origParam, TVStringParserParams params)
    {
        // Shorthand with record, index and numItems all 0, so #NUM becomes "0/0"; with no script
        // engine, #ALTTEXT is removed and #SCRIPT tags stay in the text as written.
        return staticParseString(origParam, 0, 0, 0, params);
    }

    // Do standard replacement: #TIM() for example
    static String staticParseString(String origParam, int record, int index, int numItems, TVStringParserParams params)
    {
        // Same without a script engine: #ALTTEXT is replaced by an empty string and #SCRIPT tags
        // are left as written.
        return staticParseString(origParam, record, index, numItems, null, null, null, params);
    }

    // Parse a string. record is passed to the alternate text script.
    // scriptEngine and scriptName are used by the #SCRIPT(xxx) command. If null, the #SCRIPT command
    // won't work.
    static String staticParseString(String origParam, int record, int index, int numItems, TVScriptEngine scriptEngine, String scriptName, String altTextScriptName, TVStringParserParams params)
    {
        // Replacements run in a fixed order, each on the output of the earlier ones, so a value
        // substituted early (a variable, an alias base URL) can still contain tags expanded later,
        // while text produced late (application labels, script output) is not parsed again. A null
        // input gives an empty string.
        String param = origParam;
        int pos;

        if (param == null) return "";

        // Inline HTML data is returned untouched so base64 payloads are not altered by tag
        // replacement.
        if (param.contains(DATA_HTML))
        {
            TVLog.i(TAG, "Content is special HTML, not parsing static");
            return param;
        }

        // One timestamp is taken here and shared by #CNTDWN, #HEU, #DAY, #TIM and the date-part
        // tags, so they all describe the same instant.
        Date curDate = new MyDate();

        // Substitute escaped "\par" line breaks
        if (param.contains("://") || param.contains(":\\"))
        {
            // Do not modify URLs !
        }
        else
        {
            // Three forms are handled in this order: "\par" after a newline adds no second line
            // break, "\par " loses its separating space, and a bare "\par" still becomes a
            // newline. Text containing "://" or ":\" is skipped so URLs and file paths keep their
            // backslashes.
            param = param.replaceAll("\n\\\\par", "\n");
            param = param.replaceAll("\\\\par ", "\n");
            param = param.replaceAll("\\\\par", "\n");
        }

        // New TVTCloud commands

        // #CPUTEMP
        if (param.contains("#CPUTEMP"))
        {
            param = param.replaceAll("#CPUTEMP", TVCPUUtils.getALlSystemTemperaturesString());
        }

        // Alternate texts
        String script = altTextScriptName;
        // #ALTTEXT calls the script function getAlternateText with the record number passed as a
        // quoted string; without an engine or script name, or when the script returns null, the
        // tag is removed.
        if (param.indexOf("#ALTTEXT") >= 0)
        {
            String altText = "";

            if (scriptEngine != null && script != null && !script.isEmpty())
            {
                altText = scriptEngine.executeImmediate(script, "getAlternateText(\"" + record + "\")");
                if (altText == null) altText = "";
            }
            param = param.replaceAll("#ALTTEXT", altText);
        }

        // Number of unread messages
        if (param.contains("#UNREADMESSAGES"))
        {
            // The message counters are read from TVPrefs.mainActivity.messageManager, so these
            // tags assume the main activity exists; an unread count of zero removes the tag
            // instead of showing 0.
            int nUnread = TVPrefs.mainActivity.messageManager.getUnreadMessages();
            if (nUnread > 0) // Only display if there are unread messages
                param = param.replaceAll("#UNREADMESSAGES", Integer.toString(nUnread));
            else
                param = param.replaceAll("#UNREADMESSAGES", "");
        }

        // Actual message number
        if (param.contains("#ACTUALMESSAGE"))
        {
            param = param.replaceAll("#ACTUALMESSAGE", Integer.toString(TVPrefs.mainActivity.messageManager.getActualMessageNum()));
        }


        // Number of messages
        if (param.contains("#NUMMESSAGES"))
        {
            param = param.replaceAll("#NUMMESSAGES", Integer.toString(TVPrefs.mainActivity.messageManager.getNumMessages()));
        }

        // Parse old-style variables (no parameters)
        param = replaceVariables(param, params);

        // And then our new numbered variables
        param = replaceUserVariables(param, params);

        // Replace cloud aliases by the base URL of the server
        String[] aliases = new String[]{"tvtcloud:/", "TVTCloud:/", "tvtcloud:", "TVTCloud:"};
        // Each alias, plus a bracketed argument nine characters after its start when present, is
        // replaced by TVUtils.getURLBase of the configured server, so "alias:medias/x.png" becomes
        // the server base followed by "medias/x.png". If the base cannot be determined the alias
        // is just removed. The slash forms are tried first so their slash is consumed too.
        for (int i = 0; i < 4; i++)
        {
            pos = param.indexOf(aliases[i]);
            while (pos >= 0)
            {
                pos += 9;

                String input = getArgumentString(param, pos);

                String urlBase;
                try
                {
                    urlBase = TVUtils.getURLBase(TVPrefs.tvServer);
                }
                catch (Exception e)
                {
                    TVLog.w(TAG, "Unable to get base of url " + TVPrefs.tvServer);
                    urlBase = null;
                }

                if (input == null) input = "";
                if (urlBase == null) urlBase = "";

                param = param.replaceFirst(Pattern.quote(aliases[i] + input), urlBase);

                pos = param.indexOf(aliases[i]);
            }
        }


        // Strip the TLS12 marker
        if (param.startsWith("https://TLS12/"))
            param = "https://" + param.substring(14);

        // #SCHEDULELEVEL
        if (param.contains("#SCHEDULELEVEL"))
        {
            param = param.replaceAll("#SCHEDULELEVEL", TVPrefs.scheduleLevel);
        }

        // Countdown code
        pos = param.indexOf("#CNTDWN");
        // #CNTDWN(date="...",format="...") is replaced by the time left until the date. The date
        // is read as day/month/year hours:minutes:seconds; if that fails it is read as a time of
        // day today, moved to tomorrow when already past. Example: date="18:00:00" at 20:00
        // targets 18:00 the next day, 22 hours away. A missing, unparsable or past date, or no
        // bracket, gives "0:00:00:00".
        while (pos >= 0)
        {
            String input, format = null;
            int tagPos = pos;

            pos += 7;

            String result = null, entered = "#CNTDWN";
            Date endDate = null;

            int endPos = pos;
            if ((pos < param.length()) && (param.charAt(pos) == '('))
            {
                // The bracket end is searched outside double quotes because the date and format
                // values are quoted and may contain ')'.
                endPos = findClosingSymbol(param, ')', pos);
                if (endPos > pos)
                {
                    // endPos moves past the ')' so that result, the full tag text, and input, the
                    // bracket part, both include it.
                    endPos++;
                    result = param.substring(tagPos, endPos);
                    input = param.substring(pos, endPos);
                    pos = input.indexOf("date=\"");
                    if (pos >= 0 && pos + 6 < input.length())
                    {
                        pos += 6;
                        int startPos = pos;
                        pos = input.indexOf("\"", startPos);
                        if (pos > startPos)
                        {
                            endDate = null;
                            try
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                endDate = sdf.parse(input.substring(startPos, pos));
                            }
                            catch (Exception ignored)
                            {
                            }

                            // Try something else
                            if (endDate == null)
                            {
                                try
                                {
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                    // Today's date is formatted from curDate and the given time
                                    // appended, so the same full pattern can parse it.
                                    endDate = sdf.parse(new SimpleDateFormat("dd/MM/yyyy").format(curDate) + " " + input.substring(startPos, pos));

                                    // TVUtils.incrementDateDay moves the target one day forward
                                    // when today's time has already gone by.
                                    if (endDate.before(curDate))
                                        endDate = TVUtils.incrementDateDay(endDate, 1);
                                }
                                catch (Exception ignored)
                                {
                                    endDate = null;
                                }
                            }
                        }
                    }

                    // Find the first "format=" parameter
                    pos = 0;
                    // format is read only when a date was found, and it is then passed to
                    // TVUtils.dateDifference, with "%w:%d:%hh:%mm:%ss" as the default.
                    if (endDate != null)
                    {
                        pos = input.indexOf("format=\"");
                        if (pos >= 0 && pos + 8 < input.length())
                        {
                            pos += 8;
                            int startPos = pos;
                            pos = input.indexOf("\"", startPos);
                            if (pos > startPos)
                            {
                                format = input.substring(startPos, pos);
                            }
                        }
                    }
                }
            }

            // entered is the exact text to cut out: the whole bracketed tag, or just "#CNTDWN"
            // when no valid bracket followed.
            if (result != null)
                entered = result;

            if (format == null)
                format = "%w:%d:%hh:%mm:%ss";

            // Only future targets are measured; the fallback string is fixed and does not follow
            // the requested format.
            if (endDate != null && endDate.after(curDate))
            {
                result = TVUtils.dateDifference(curDate, endDate, format);
            }
            else
            {
                result = "0:00:00:00";
            }

            // Unlike #TIM, no offset is read after this tag.
            param = param.substring(0, tagPos) + result + param.substring(tagPos + entered.length());
            pos = param.indexOf("#CNTDWN");
        }

        // Parse times

        // Number of the lecture
        String numString = Integer.toString(index) + "/" + Integer.toString(numItems);
        // index and numItems come from the caller, e.g. 3 and 10 give "3/10", and every #NUM in
        // the text gets the same value.
        param = param.replaceAll("#NUM", numString);

        // #IDN
        param = param.replaceAll("#IDN", TVPrefs.deviceName);

        // #HEU is the hours and minutes of curDate in the default locale.
        if (param.contains("#HEU"))
        {
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", loc);
            param = param.replaceAll("#HEU", sdf.format(curDate));
        }

        // #DAY here takes no argument or offset and gives weekday, day, short month and year;
        // being replaced before the date-part loops, its text never reaches them.
        if (param.contains("#DAY"))
        {
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMM yyyy", loc);
            param = param.replaceAll("#DAY", sdf.format(curDate));
        }

        // #TIM formats curDate with an optional quoted pattern, default HH:mm, then shifts it by
        // an offset in seconds written after the tag. Example: "#TIM(format="HH:mm:ss")+90" gives
        // the time 90 seconds from now with seconds. Unlike #CNTDWN, the bracket end is the first
        // ')' with quotes not considered.
        while (param.contains("#TIM"))
        {
            pos = param.indexOf("#TIM");
            String result = null, input = null, format = null, entered = "#TIM";
            int tagPos = pos;

            pos += 4;

            int endPos = pos;
            if ((pos < param.length()) && (param.charAt(pos) == '('))
            {
                endPos = param.indexOf(')', pos);
                if (endPos > pos)
                {
                    // input is the text between the brackets: tagPos + 5 skips "#TIM(", and the
                    // ')' is excluded because endPos is incremented only afterwards.
                    input = param.substring(tagPos + 5, endPos);
                    endPos++;
                    result = param.substring(tagPos, endPos);
                    pos = input.indexOf("format=\"");
                    if (pos >= 0 && pos + 8 < input.length())
                    {
                        pos += 8;
                        int startPos = pos;
                        pos = input.indexOf("\"", startPos);
                        if (pos > startPos)
                        {
                            format = input.substring(startPos, pos);
                        }
                    }
                }
            }

            if (result != null)
                entered = result;

            if (format == null)
                format = "HH:mm";

            // The offset is read after the full tag text, bracket included, and its endPos marks
            // where the kept text resumes.
            AddedValue addedVal = getAddedValue(param, tagPos + entered.length());
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = new MyDate(dt.getTime() + addedVal.value * 1000L);
            }

            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat(format, loc);

            String locResult = sdf.format(dt);
            param = param.substring(0, tagPos) + locResult + param.substring(addedVal.endPos);
        }

        // The following date-part tags share one shape: the tag, an optional signed offset in days
        // applied with TVUtils.incrementDateDay, and a fixed pattern in the default locale. #DAJ
        // gives the weekday name, e.g. "#DAJ+1" is tomorrow's weekday. Each loop replaces the
        // leftmost tag until none remains.
        while (param.contains("#DAJ"))
        {
            pos = param.indexOf("#DAJ");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #DNJ gives the day of the month without padding ("d"), e.g. 7.
        while (param.contains("#DNJ"))
        {
            pos = param.indexOf("#DNJ");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("d", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #DAM gives the full month name of the shifted date.
        while (param.contains("#DAM"))
        {
            pos = param.indexOf("#DAM");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #DNS gives the four-digit year; a day offset crossing the year end changes it.
        while (param.contains("#DNS"))
        {
            pos = param.indexOf("#DNS");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #DAT here is the long date with weekday and full month name, unlike the bracketed #DAT
        // handled in parseBDDFilterVar.
        while (param.contains("#DAT"))
        {
            pos = param.indexOf("#DAT");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #DNM gives the two-digit month number.
        while (param.contains("#DNM"))
        {
            pos = param.indexOf("#DNM");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("MM", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #DNA gives the day of the year (pattern "D"), 1 for the first day.
        while (param.contains("#DNA"))
        {
            pos = param.indexOf("#DNA");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("D", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #DAF gives a short numeric date as day/month/two-digit year.
        while (param.contains("#DAF"))
        {
            pos = param.indexOf("#DAF");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #HEH gives the two-digit hour in 24-hour form; the optional offset is counted in days,
        // as for the tags above.
        while (param.contains("#HEH"))
        {
            pos = param.indexOf("#HEH");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("HH", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #HEM gives the two-digit minute.
        while (param.contains("#HEM"))
        {
            pos = param.indexOf("#HEM");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("mm", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #HES gives the two-digit second.
        while (param.contains("#HES"))
        {
            pos = param.indexOf("#HES");
            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("ss", loc);
            param = param.substring(0, pos) + sdf.format(dt) + param.substring(addedVal.endPos);
        }

        // #FET, #FER, #FEV
        while (param.contains("#FET") || param.contains("#FER") || param.contains("#FEV"))
        {
            // One tag is handled per round: #FET first, then #FER, then #FEV, each taken at its
            // leftmost occurrence. #FER keeps only the text before the first comma of the found
            // line. #FEV reads a second raw resource decoded as UTF-8, while the other two read
            // the first one as ISO-8859-1. The optional day offset selects another date.
            pos = param.indexOf("#FET");

            boolean putTag = false;
            boolean major = false;
            if (pos < 0)
            {
                pos = param.indexOf("#FER");
                major = true;
            }

            if(pos < 0)
            {
                pos = param.indexOf("#FEV");
                major = false;
                putTag = true;
            }

            AddedValue addedVal = getAddedValue(param, pos + 4);
            Date dt = curDate;
            if (addedVal.value != 0)
            {
                dt = TVUtils.incrementDateDay(dt, addedVal.value);
            }
            Locale loc = Locale.getDefault();
            // The lookup key is '#' followed by two-digit day and month, six characters, which is
            // why substring(6) drops the key from the matching line.
            SimpleDateFormat sdf = new SimpleDateFormat("#dd-MM", loc);
            String dDate = sdf.format(dt);
            String testLine, result = "";

            try
            {
                InputStream in;
                if(putTag)
                    in = TVPrefs.mainActivity.getResources().openRawResource(R.raw.fetes2);
                else
                    in = TVPrefs.mainActivity.getResources().openRawResource(R.raw.fetes);

                String charset = "ISO-8859-1";
                if(putTag)
                    charset = "UTF-8";

                Scanner sc = new Scanner(in, charset);
                sc.useDelimiter("\n");
                while(sc.hasNext())
                {
                    testLine = sc.next();
                    // The first line containing the key wins; a missing key or a read failure
                    // leaves an empty result, which removes the tag.
                    if(testLine.contains(dDate))
                    {
                        // Found it !
                        result = testLine.substring(6);
                        break;
                    }
                }
                sc.close();
                in.close();
            }
            catch (Exception e)
            {
                TVLog.e(TAG, "#FET failed: " + e.toString());
            }

            if(major)
            {
                int i;
                // Find first ","
                i = result.indexOf(",");
                if(i >= 0)
                    result = result.substring(0, i);
            }

            param = param.substring(0, pos) + result + param.substring(addedVal.endPos);
        }


        // #APPNAME(xxx)
        pos = param.indexOf("#APPNAME");
        // #APPNAME(package) becomes the label the package manager reports for that installed
        // package. An unknown package leaves the package name itself, and a tag with an empty
        // bracket or none is removed.
        while (pos >= 0)
        {
            int startPos = pos, endPos = pos + 8;

            String appName = "";

            if (pos + 8 < param.length() && param.charAt(pos + 8) == '(')
            {
                int closePos = param.indexOf(')', pos + 8);
                if (closePos > pos + 8)
                {
                    appName = param.substring(pos + 9, closePos);
                    endPos = closePos + 1;
                }
            }

            if (!appName.isEmpty())
            {
                ApplicationInfo info = null;
                try
                {
                    // Lookup failures, such as a package that is not installed, are ignored and
                    // leave info null.
                    info = TVPrefs.mainActivity.getPackageManager().getApplicationInfo(appName, 0);
                }
                catch (Exception ignored)
                {

                }

                if (info != null)
                {
                    appName = TVPrefs.mainActivity.getPackageManager().getApplicationLabel(info).toString();
                }
            }

            param = param.substring(0, startPos) + appName + param.substring(endPos);
            pos = param.indexOf("#APPNAME");
        }

        // Parse #SCRIPT commands
        if (scriptName != null && scriptEngine != null)
        {
            // #SCRIPT("code") runs code in the named script through the engine and inserts what it
            // returns; the two characters stripped at each end are the bracket and the quote. A
            // parameter of four characters or fewer, or no bracket, removes the tag without
            // running anything. This step is last, so script output is inserted verbatim.
            pos = param.indexOf("#SCRIPT");
            while (pos >= 0)
            {
                int startPos = pos;
                String code = null;
                gResult = "";

                startPos += 7;
                String parameter = getArgumentString(param, startPos);
                if (parameter == null) parameter = "";

                if (parameter.length() > 4)
                {
                    // Remove () and double-quotes
                    code = parameter.substring(2, parameter.length() - 2);
                    gResult = scriptEngine.executeImmediate(scriptName, code);
                }

                startPos += parameter.length();

                param = param.substring(0, pos) + gResult + param.substring(startPos);

                pos = param.indexOf("#SCRIPT");
            }

        }

        return param;
    }


    /**
     * Returns the text between the first ':' and the first ';' at or after pos, e.g. "21" for pos
     * at "temp:21;pres:1013;", the weather data being a flat list of key:value; pairs. It returns
     * null when either sign is missing or the ';' comes before the ':'.
     */
    private static String getMeteoField(String inputStr, int pos)
    {
        int coma = inputStr.indexOf(":", pos);
        int comma = inputStr.indexOf(";", pos);
        String ret = null;

        // The pre-increment moves coma past the ':' before the comparison, so an empty value
        // between ':' and ';' also gives null.
        if (coma >= 0 && ++coma < comma)
        {
            ret = inputStr.substring(coma, comma);
        }

        return ret;
    }

    /**
     * Finds the occurence-th match of searchStr from pos and returns its field. Matching is a
     * plain substring search, so any key containing searchStr also counts. Example: in
     * "time:900;temp:18;time:1200;temp:21;" occurrence 2 of "temp" from 0 gives "21". Fewer
     * matches, or an occurence of 0 or less, give null.
     */
    private static String getMeteoArg(String inputStr, String searchStr, int occurence, int pos)
    {
        while (occurence > 0 && pos >= 0)
        {
            pos = inputStr.indexOf(searchStr, pos);
            if (pos < 0)
                break;
            if (pos >= 0 && occurence == 1)
            {
                return getMeteoField(inputStr, pos);
            }
            // Stepping one character past the match lets the next search find the following
            // occurrence rather than the same one.
            pos = pos + 1;
            occurence--;
        }

        return null;
    }


    /**
     * With first true, occurrences are counted from the start of the data. Otherwise counting
     * starts at the last "time" entry that is not later than the current time of day, so
     * occurrence 1 is the first match at or after that entry; if no entry is later than now the
     * result is null. Times are HHMM numbers, e.g. 900 is 09:00.
     */
    private static String getNextMeteoArg(String inputStr, String searchStr, int occurrence, boolean first)
    {
        String sVal;
        boolean Hfound = false;
        int pos = 0, lastPos = 0;

        TVLog.i(TAG, "getNextMeteoArg(" + inputStr + ", , " + searchStr + ", " + occurrence + ", " + first);

        if (first)
            return getMeteoArg(inputStr, searchStr, occurrence, pos);
        else
        {
            // curtime becomes the milliseconds since local midnight: the current instant minus the
            // same day at 00:00.
            Calendar cal = MyCalendar.getInstance();

            // Get number of milliseconds since midnight
            long curtime = cal.getTime().getTime();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long miditime = cal.getTime().getTime();
            curtime -= miditime;

            long hour = 0, min = 0, x = 0;

            // Find the first occurrence of the time field
            while (pos >= 0)
            {
                pos = inputStr.indexOf("time", pos);
                if (pos < 0)
                    break;
                sVal = getMeteoField(inputStr, pos);

                if (sVal == null)
                {
                    TVLog.w(TAG, "sVal is null");
                    break;
                }

                // Make sure there are three characters at least in the sVal string
                while (sVal.length() < 3)
                    sVal = sVal + "0";

                TVLog.i(TAG, "sVal = " + sVal);

                // The last two digits are minutes and the rest hours; short values are first
                // padded with zeros on the right, so "0" becomes "000", i.e. 0:00. Example: "1430"
                // gives (14 × 60 + 30) × 60000 = 52,200,000 ms.
                int len = sVal.length();
                len = len - 2;

                try
                {
                    hour = Long.parseLong(sVal.substring(0, len));
                    min = Long.parseLong(sVal.substring(len));
                    x = (hour * 60 + min) * 60 * 1000;
                    if (x > curtime)
                    {
                        Hfound = true;
                        break;
                    }
                }
                catch (Exception e)
                {
                    // A non-numeric time is logged and skipped, and the scan moves on to the next
                    // entry.
                    TVLog.e(TAG, "getNextMeteoArg failed: " + e.toString());
                }

                // lastPos only advances past entries that are not later than now, so at the break
                // it still points at the previous entry, or 0 when the first entry is already
                // ahead.
                lastPos = pos;
                pos = pos + 1;
            }

            if (Hfound)
            {
                TVLog.w(TAG, "Returning getMeteoArg");
                return getMeteoArg(inputStr, searchStr, occurrence, lastPos);
            }
            else
                return null;
        }
    }


    //------------------------------------------------------------
    // Parse a string in order to replace BDD variables. Return the parsed string.
    // bdds is an optional list of additional BDDs (data recordset for instance)
    // that may also be used.
    static String bddParseString(String param, ELDesign.XMLDesignBDD curBDD, ArrayList<ELDesign.XMLBDD> bdds, TVStringParserParams params)
    {
        // Shorthand without a script engine, so #ALTBDDTEXT is removed.
        return bddParseString(param, curBDD, bdds, null, null, params);
    }

    static String bddParseString(String origParam, ELDesign.XMLDesignBDD curBDD, ArrayList<ELDesign.XMLBDD> bdds, TVScriptEngine scriptEngine, String propsScriptName, TVStringParserParams params)
    {
        // Steps in order: #BDDREC and #BDDSIZE counters, #ALTBDDTEXT, a #BDD(format=...) rewrite
        // through getFormatDB, a leading doNotShowIfNothing condition, then each #BDD tag in turn.
        // The counter, format and visibility steps dereference curBDD when their tag is present,
        // while the tag loop substitutes empty strings when curBDD is null.
        String param = origParam;
        String value = "";
        int firstQuote, secondQuote = 0, pos, pos2, startPos = 0, endPos = 0;

        // Replace #BDDREC by the actual record
        while (param.contains("#BDDREC"))
        {
            // Find the actual record
            int actualRec = curBDD.firstIndex + curBDD.getActualRec();
            // The shown record is offset by firstIndex, wrapped once, then shown 1-based. Example:
            // firstIndex 8, actual record 3 and total 10 give 11, wrapped to 1, shown as "2".
            if (actualRec >= curBDD.getTotalSize())
                actualRec -= curBDD.getTotalSize();

            param = param.replaceAll("#BDDREC", Integer.toString(actualRec + 1));
        }

        // Replace #BDDSIZE by the BDD size
        while (param.contains("#BDDSIZE"))
        {
            // replaceAll clears every occurrence in one pass, so this loop body runs once.
            param = param.replaceAll("#BDDSIZE", Integer.toString(curBDD.getTotalSize()));
        }

        // Alternate texts (BDD only)
        String script = propsScriptName;
        if (param.indexOf("#ALTBDDTEXT") >= 0)
        {
            String altText = "";

            // The script's getAlternateText receives the record index and the recordset name; a
            // negative index, a missing engine or script name, or a null return removes the tag.
            if (scriptEngine != null && script != null && !script.isEmpty())
            {
                int index = curBDD.getActualRec();
                if (index >= 0)
                {
                    altText = scriptEngine.executeImmediate(script, "getAlternateText(" + index + ",\"" + curBDD.name + "\")");
                    if (altText == null) altText = "";
                }
            }
            param = param.replaceAll("#ALTBDDTEXT", altText);
        }

        // Check if a format should be used
        String logHeader = "TVStringParser/bddParseString";
        // getFormatDB runs before the tag loop, so #BDD tags inside the chosen format text are
        // resolved below like any other.
        param = getFormatDB(param, curBDD);

        // The whole string is conditional, shaped #BDD(doNotShowIfNothing=M)"field"rest, with the
        // mode character at index 24 right after '='. With mode '1' the string becomes rest when
        // the field has a value and empty otherwise; any other mode keeps rest only when the field
        // is empty. Without the quotes the string is left unchanged.
        if (param.startsWith("#BDD(doNotShowIfNothing="))
        {
            // Yes, boring
            char mode = param.charAt(24);
            String before = param;

            if ((firstQuote = param.indexOf('\"')) > 0)
            {
                firstQuote += 1;
                if ((secondQuote = param.indexOf('\"', firstQuote)) > firstQuote)
                {
                    value = curBDD.getValue(param.substring(firstQuote, secondQuote));

                    if (mode == '1')
                    {
                        // Show nothing if it is not empty
                        if (!value.isEmpty())
                            param = param.substring(secondQuote + 1);
                        else
                            param = "";
                    }
                    else
                    {
                        // Show nothing if it is empty
                        if (value.isEmpty())
                            param = param.substring(secondQuote + 1);
                        else
                            param = "";
                    }
                }
            }

            TVLog.i(logHeader, before + " => " + param);
        }

        // Tags are matched in one case only: uppercase #BDD when present anywhere, otherwise
        // lowercase #bdd, so a string mixing both forms has only the uppercase ones replaced.
        boolean foundAccent = true;
        pos = param.indexOf("#BDD");
        if (pos < 0)
        {
            pos = param.indexOf("#bdd");
            foundAccent = false;
        }

        while (pos >= 0)
        {
            startPos = pos;
            int maxLen = param.length();
            value = "";

            // pos2 is the opening quote of the field name after the tag; a quote in the last
            // position cannot open a name, so that tag is skipped.
            pos2 = param.indexOf("\"", pos);
            if (pos2 >= maxLen - 1)
            {
                // No field name for this one, try the next one
                pos = param.indexOf(foundAccent ? "#BDD" : "#bdd", pos + 1);
                continue;
            }

            int quotePos = pos2;
            firstQuote = pos2 + 1;

            pos2 = param.indexOf("\"", firstQuote);

            // startPos and endPos begin just after "#BDD"; endPos becomes the closing quote when a
            // name of at least one character is present.
            startPos += 4;
            endPos = startPos;
            if (pos2 - quotePos > 1)
            {
                endPos = pos2;
                if (curBDD != null)
                {
                    String fieldName = param.substring(firstQuote, pos2);
                    // getValues supplies the field's text for the current record, and null is
                    // treated as empty.
                    value = curBDD.getValues(fieldName);
                    if (value == null)
                        value = "";

                    TVLog.i(logHeader, "BDD field " + fieldName + " content " + value + " between " + firstQuote + " and " + pos2);

                    // Check if field is a full HTML content
                    boolean htmlContent = value.contains(DATA_HTML);
                    if (htmlContent)
                    {
                        TVLog.i(logHeader, "Content is special HTML, not parsing BDD");
                    }

                    // Weather icon paths
                    if (!htmlContent && fieldName.startsWith("imgJ") && value.contains("TVTMeteo"))
                    {
                        // For image fields whose names start with imgJ and whose value points into
                        // the weather media folder, only the file name after the last backslash is
                        // kept and rebuilt as a cloud alias path in the day icon folder, of the
                        // default set when logoSet is 0 or of the numbered set otherwise;
                        // staticParseString then turns the alias into a server URL.
                        int slash = value.lastIndexOf("\\");
                        if (slash > 0 && slash < value.length() - 1)
                        {
                            ++slash;
                            String iconName = value.substring(slash);
                            if (params.logoSet == 0)
                                value = staticParseString("TVTCloud:medias/images/TVTMeteo/PNGs_256x256/day/" + iconName, params);
                            else
                                value = staticParseString("TVTCloud:medias/images/TVTMeteo/simpleset" + params.logoSet + "/PNGs_256x256/day/" + iconName, params);
                        }
                    }

                    // Special parsings for some fields (weather, recordset, position, widget variable)
                    int startPar = param.indexOf("(", startPos);
                    // A bracket between the tag and the field's opening quote holds a command, as
                    // in #BDD(meteoT=0)"data"; inline HTML values skip this.
                    if (!htmlContent && startPar >= 0 && startPar < quotePos)
                    {
                        int endPar = param.indexOf(")", startPar), pos3;

                        // Check if we should properly enclose that
                        for (pos3 = endPar + 1; (pos3 >= 0) && (pos3 < quotePos); pos3++)
                        {
                            // endPar is pushed to the last ')' before the quote so nested
                            // brackets, e.g. a tag with its own argument inside the command, stay
                            // within the command text.
                            pos3 = param.indexOf(")", pos3);
                            if (pos3 > 0) endPar = pos3;
                        }

                        if (endPar >= 0 && endPar < quotePos)
                        {
                            String command = param.substring(startPar, endPar + 1);
                            // The command is expanded with staticParseString first, using the
                            // current record, so its arguments may contain tags; getArguments then
                            // splits it.
                            command = staticParseString(command, curBDD.getActualRec(), 0, 0, params);

                            // Parse arguments
                            LinkedHashMap<String, String> args = getArguments(command);

                            // Commands are recognised by substring in this order: "meteo",
                            // "recordset", "pos", "widn"; the first match decides, so a recordset
                            // command that contains "pos" anywhere is still a recordset command.
                            if (command.contains("meteo"))
                            {
                                // Weather recordset.
                                String flValue = args.get("meteoFL");
                                // meteoFL=1 counts entries from the start of the data; any other
                                // value counts from the slot in progress, as described at
                                // getNextMeteoArg.
                                int meteoFl = 0;
                                if (flValue != null)
                                {
                                    try
                                    {
                                        meteoFl = Integer.parseInt(flValue);
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                }

                                /* Convert the Line field to a record number. 0 = next record; 1-1st record etc. */
                                Iterator<Map.Entry<String, String>> it = args.entrySet().iterator();
                                // Sunrise and sunset are HHMM numbers; when missing they default
                                // to 2359 and 0, so meteoWC then treats every hour as night.
                                int meteoSS = 0, meteoSR = 2359;
                                try{meteoSS = Integer.parseInt(getNextMeteoArg(value, "sunset", 1, true));}catch(Exception ignored){}
                                try{meteoSR = Integer.parseInt(getNextMeteoArg(value, "sunrise", 1, true));} catch(Exception ignored){}
                                // hlc is the current time in UTC shifted by the data's utc hour
                                // offset, i.e. the location's local time for meteoHL and meteoHLA,
                                // which format it in UTC so the device time zone is not applied
                                // again.
                                Calendar hlc = MyCalendar.getInstance();
                                hlc.setTimeZone(TimeZone.getTimeZone("UTC"));

                                // Get UTC offset. Default is 0
                                int utcOffset = 0;
                                try
                                {
                                    utcOffset = Integer.parseInt(getNextMeteoArg(value, "utc", 1, true));
                                } catch(Exception ignored)
                                {
                                }

                                hlc.add(Calendar.HOUR, utcOffset);

                                String res = null;
                                // Arguments are tried in written order; the first key that yields
                                // a non-null result sets value and ends the loop, and each tried
                                // entry is removed from the map. Unknown keys, including meteoFL
                                // itself, yield nothing.
                                while (it.hasNext())
                                {
                                    Map.Entry<String, String> pair = it.next();

                                    int intVal = 0;
                                    try
                                    {
                                        // The argument value is the slot number, 0 for the first
                                        // slot counted, and is used as intVal + 1 occurrences; a
                                        // non-numeric value counts as 0.
                                        intVal = Integer.parseInt(pair.getValue());
                                    }
                                    catch(Exception ignored)
                                    {
                                    }

                                    String parameter = "", para1;

                                    try
                                    {
                                        String key = pair.getKey();
                                        TVLog.i(logHeader, "Parsing: " + key + " = " + intVal);

                                        switch(key)
                                        {
                                            case "meteoT":
                                                parameter = "temp";
                                                res = getNextMeteoArg(value, parameter, intVal + 1, meteoFl == 1);
                                                break;

                                            case "meteoF":
                                                // Convert to Fahrenheit
                                                parameter = "temp";
                                                para1 = getNextMeteoArg(value, parameter, intVal + 1, meteoFl == 1);
                                                int iVal = Integer.parseInt(para1);
                                                // Fahrenheit from the stored value as F = C × 9/5 +
                                                // 32, truncated, e.g. 21 gives 69.8, shown as 69.
                                                res = Integer.toString((int)(iVal * 9.f / 5.f + 32.f));
                                                break;

                                            case "meteoP":
                                                parameter = "pres";
                                                res = getNextMeteoArg(value, parameter, intVal + 1, meteoFl == 1);
                                                break;

                                            case "meteoA":
                                                // Hour of the slot on a 12-hour clock: the HHMM time
                                                // modulo 2400, divided by 100. Example: 1500 gives
                                                // 15, shown "3:00 pm"; 0 gives "12:00 am" and 1200
                                                // gives "12:00 pm".
                                                int iVal2 = (Integer.parseInt(getNextMeteoArg(value, "time", intVal + 1, meteoFl == 1)) % 2400) / 100;
                                                if (iVal2 >= 12)
                                                    res = String.format("%d:00 pm", iVal2 == 12 ? 12 : iVal2 - 12);
                                                else
                                                    res = String.format("%d:00 am", iVal2 == 0 ? 12 : iVal2);
                                                break;

                                            case "meteoH":
                                                // The same hour in 24-hour form with minutes always
                                                // shown as 00, e.g. 900 gives "9:00".
                                                iVal2 = (Integer.parseInt(getNextMeteoArg(value, "time", intVal + 1, meteoFl == 1)) % 2400) / 100;
                                                res = String.format("%d:00", iVal2);
                                                break;

                                            case "meteoUV":
                                                // UV is always the first entry in the data, whatever
                                                // the slot argument or meteoFL.
                                                res = getNextMeteoArg(value, "uv", 1, true);
                                                break;

                                            case "meteoCond":
                                                // The condition code's position in wCond selects a
                                                // line in the wconds resource: after the header
                                                // line, which must start with "[" + language + "]"
                                                // in lower case, the line at that position among the
                                                // following non-header lines is returned. Example: a
                                                // code at index 2 gives the third text line under
                                                // the header. An unknown code leaves res null, so
                                                // the next argument is tried.
                                                iVal2 = Integer.parseInt(getNextMeteoArg(value, "wc", intVal + 1, meteoFl == 1));
                                                iVal = 0;
                                                while ((iVal < wCond.length) && (wCond[iVal] != iVal2))
                                                    iVal++;

                                                if (iVal < wCond.length)
                                                {
                                                    parameter = "[" + TVPrefs.getLanguage() + "]";
                                                    res = "";

                                                    InputStream in;
                                                    BufferedReader reader;
                                                    in = TVPrefs.mainActivity.getResources().openRawResource(R.raw.wconds);
                                                    reader = new BufferedReader(new InputStreamReader(in));

                                                    // Find the iVal-th text after the language header
                                                    String lastLine = "";
                                                    boolean found2 = false;
                                                    try
                                                    {
                                                        while(true)
                                                        {
                                                            try
                                                            {
                                                                para1 = reader.readLine();
                                                            }
                                                            catch(Exception e)
                                                            {
                                                                para1 = lastLine;
                                                                TVLog.i(logHeader, "Couldn't find text for weather condition: " + e.toString());
                                                                break;
                                                            }

                                                            // Reaching the end of the file before the wanted
                                                            // text gives a null result.
                                                            if (para1 == null) break;

                                                            try
                                                            {
                                                                TVLog.i(logHeader, "wCond: " + iVal + " - " + para1);
                                                                if (para1.startsWith("["))
                                                                {
                                                                    if (para1.startsWith(parameter.toLowerCase()))
                                                                        found2 = true;
                                                                }
                                                                else if (found2)
                                                                {
                                                                    // iVal counts down on each text line after the
                                                                    // header; when it is already 0, the current line is
                                                                    // the wanted one.
                                                                    if (iVal <= 0)
                                                                        break;
                                                                    iVal--;
                                                                }

                                                                lastLine = para1;
                                                            }
                                                            catch(Exception e)
                                                            {
                                                                TVLog.i(logHeader, "Couldn't find text for weather condition: " + e.toString());
                                                                break;
                                                            }
                                                        }

                                                        res = para1;
                                                    }
                                                    finally
                                                    {
                                                        reader.close();
                                                        in.close();
                                                    }
                                                }
                                                break;

                                            case "meteoST":
                                                // Day length from HHMM times: hours are the
                                                // hundreds, and a minute part above 59 comes from a
                                                // borrow across an hour, corrected by subtracting
                                                // 40. Example: sunset 1830 and sunrise 645 give
                                                // 1185, i.e. 11 hours and 85 − 40 = 45 minutes,
                                                // "11:45".
                                                iVal = (meteoSS - meteoSR) / 100;
                                                iVal2 = (meteoSS - meteoSR) % 100;
                                                if (iVal2 > 59)
                                                {
                                                    iVal2 = iVal2 - 40;
                                                }
                                                res = String.format("%d:%02d", iVal, iVal2);
                                                break;

                                            case "meteoSS":
                                                // Sunset as H:MM, e.g. 1830 gives "18:30"; meteoSR
                                                // below does the same for sunrise.
                                                iVal = meteoSS / 100;
                                                iVal2 = meteoSS % 100;
                                                res = String.format("%d:%02d", iVal, iVal2);
                                                break;

                                            case "meteoSR":
                                                iVal = meteoSR / 100;
                                                iVal2 = meteoSR % 100;
                                                res = String.format("%d:%02d", iVal, iVal2);
                                                break;

                                            case "meteoHL":
                                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("H:mm", Locale.ENGLISH);
                                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                res = simpleDateFormat.format(hlc.getTime());
                                                break;

                                            case "meteoHLA":
                                                simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
                                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                res = simpleDateFormat.format(hlc.getTime()).toLowerCase();
                                                break;

                                            case "meteoFF":
                                                // The felt temperature, converted like meteoF.
                                                iVal = Integer.parseInt(getNextMeteoArg(value, "feel", intVal + 1, meteoFl == 1));
                                                res = Integer.toString((int)(iVal * 9.f / 5.f + 32.f));
                                                break;

                                            case "meteoFT":
                                                res = getNextMeteoArg(value, "feel", intVal + 1, meteoFl == 1);
                                                break;

                                            case "meteoWC":
                                                // Day or night icon: the slot time (HHMM) is
                                                // compared with sunrise and sunset, strictly between
                                                // them counting as day. The icon file is the
                                                // condition code plus ".png" in the day or night
                                                // folder of the default set, or of the numbered set
                                                // chosen by params.logoSet, addressed through a
                                                // cloud alias that staticParseString expands.
                                                iVal = (Integer.parseInt(getNextMeteoArg(value, "time", intVal + 1, meteoFl == 1)) % 2400);
                                                if (params.logoSet == 0)
                                                {
                                                    if (iVal > meteoSR && iVal < meteoSS)
                                                        res = staticParseString("TVTCloud:medias/images/TVTMeteo/PNGs_256x256/day/" + getNextMeteoArg(value, "wc", intVal + 1, meteoFl == 1) + ".png", params);
                                                    else
                                                        res = staticParseString("TVTCloud:medias/images/TVTMeteo/PNGs_256x256/night/" + getNextMeteoArg(value, "wc", intVal + 1, meteoFl == 1) + ".png", params);
                                                }
                                                else
                                                {
                                                    if (iVal > meteoSR && iVal < meteoSS)
                                                        res = staticParseString("TVTCloud:medias/images/TVTMeteo/simpleset" + params.logoSet + "/PNGs_256x256/day/" + getNextMeteoArg(value, "wc", intVal + 1, meteoFl == 1) + ".png", params);
                                                    else
                                                        res = staticParseString("TVTCloud:medias/images/TVTMeteo/simpleset" + params.logoSet + "/PNGs_256x256/night/" + getNextMeteoArg(value, "wc", intVal + 1, meteoFl == 1) + ".png", params);
                                                }
                                                break;

                                            case "meteoWD":
                                                res = getNextMeteoArg(value, "wdir", intVal + 1, meteoFl == 1);
                                                break;

                                            case "meteoWS":
                                                res = getNextMeteoArg(value, "wsp", intVal + 1, meteoFl == 1);
                                                break;

                                            case "meteoWDI":
                                                // The wind icon uses the direction text as its file
                                                // name, always from the default set.
                                                res = staticParseString("TVTCloud:medias/images/TVTMeteo/PNGs_256x256/wind/" + getNextMeteoArg(value, "wdir", intVal + 1, meteoFl == 1) + ".png", params);
                                                break;

                                            case "meteoAQ":
                                                res = getNextMeteoArg(value, "aq", intVal + 1, meteoFl == 1);
                                                break;

                                            case "meteoCOR":
                                                res = getNextMeteoArg(value, "cof", intVal + 1, meteoFl == 1);
                                                break;

                                            case "meteoHUM":
                                                res = getNextMeteoArg(value, "hum", intVal + 1, meteoFl == 1);
                                                break;

                                            default:
                                                TVLog.i(logHeader, "Unsupported weather parameter.");
                                                break;
                                        }

                                        // A null result, from missing data or an unsupported key,
                                        // moves on to the next argument.
                                        if (res != null)
                                        {
                                            value = res;
                                            break;
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        // A parse failure on one argument, such as
                                        // Integer.parseInt on missing data, is logged and the next
                                        // argument is tried.
                                        TVLog.i(logHeader, "Failed to parse value of entry " + pair.getKey() + ": " + e.toString());
                                    }

                                    it.remove();
                                }
                            }

                            // Recordset command
                            else if (command.contains("recordset"))
                            {
                                // #BDD(recordset=R,field=F,content=C)"S" looks up the current
                                // record's S value in the additional recordset R, finds the first
                                // row whose field F equals it and returns that row's field C. All
                                // three names are expanded with staticParseString; a missing
                                // argument, a missing source value or no match gives an empty
                                // value.
                                logHeader = "TVStringParser/recordset";
                                TVLog.i(logHeader, "#BDD with additional recordset");

                                if (bdds == null || bdds.size() <= 0)
                                {
                                    TVLog.w(logHeader, "Error, no additional recordsets");
                                    value = "";
                                }
                                else
                                {
                                    String recordSet = args.get("recordset");
                                    String field = args.get("field");
                                    String content = args.get("content");
                                    String source = param.substring(firstQuote, pos2);
                                    source = staticParseString(source, curBDD.getActualRec(), 0, 0, params);

                                    // Check command is good
                                    if (recordSet == null || field == null || content == null)
                                    {
                                        TVLog.w(logHeader, "Error, illegal parameter");
                                        value = "";
                                    }
                                    else
                                    {
                                        // Parse the three fields recordSet, field and content
                                        recordSet = staticParseString(recordSet, curBDD.getActualRec(), 0, 0, params);
                                        field = staticParseString(field, curBDD.getActualRec(), 0, 0, params);
                                        content = staticParseString(content, curBDD.getActualRec(), 0, 0, params);
                                        // Spaces in the content field name become underscores and
                                        // accents are removed by NFD decomposition and dropping
                                        // non-ASCII characters, e.g. "Café name" becomes
                                        // "Cafe_name".
                                        content = content.replaceAll(" ", "_");

                                        // Remove accents
                                        content = Normalizer.normalize(content, Normalizer.Form.NFD);
                                        content = content.replaceAll("[^\\p{ASCII}]", "");

                                        TVLog.i(logHeader, "RS: " + recordSet + " - field:" + field + " - content:" + content + " - source " + source);

                                        // Get origin value
                                        String originVal = curBDD.getValue(source);

                                        if (originVal != null)
                                        {
                                            String foundValue = "";
                                            TVLog.i(logHeader, "Source: " + originVal);
                                            boolean found2 = false;
                                            for (int i = 0; i < bdds.size(); i++)
                                            {
                                                // Only the first recordset named R is searched, and
                                                // update is called with its list index before its
                                                // rows are read.
                                                if (bdds.get(i).xmlDesignBDD.name.equals(recordSet))
                                                {
                                                    ELDesign.XMLDesignBDD curRecordSet = bdds.get(i).xmlDesignBDD;
                                                    curRecordSet.update(i);
                                                    TVLog.i(logHeader, "Recordset " + recordSet + " found, size " + curRecordSet.getSize());

                                                    // Find the value
                                                    for (int j = 0; j < curRecordSet.getSize(); j++)
                                                    {
                                                        ELDesign.XMLDesignBDDField curField = curRecordSet.getField(j, field);

                                                        if (curField != null)
                                                        {
                                                            // Get value
                                                            String val = curField.getValue();
                                                            TVLog.i(logHeader, "Destination: " + val + " <=> " + originVal);

                                                            // The row's F value must equal the origin value
                                                            // exactly, case included.
                                                            if (val.equals(originVal))
                                                            {
                                                                // Found it !
                                                                TVLog.i(logHeader, "Trying to get " + content + " field");
                                                                curField = curRecordSet.getField(j, content);
                                                                if (curField != null)
                                                                {
                                                                    foundValue = curField.getValue();
                                                                    TVLog.i(logHeader, "Value: " + foundValue);
                                                                }
                                                                else
                                                                    foundValue = "";

                                                                found2 = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }

                                            if (!found2)
                                                value = "";
                                            else
                                                value = foundValue;
                                        }
                                        else
                                        {
                                            TVLog.w(logHeader, "Error, source field not found");
                                            value = "";
                                        }
                                    }
                                }
                            }
                            else if (command.contains("pos"))
                            {
                                // #BDD(pos=N)"field" reads the field from the record N rows away
                                // from the current one, wrapping around the recordset. Example:
                                // size 5, current record 1 and pos=-3 give -2, then 3. A
                                // non-numeric N means 0, the current record, and an empty
                                // recordset uses record 0.
                                String position = args.get("pos");

                                TVLog.i(logHeader, "#BDD with position change " + position);

                                int iPos = 0;
                                try
                                {
                                    iPos = Integer.parseInt(position);
                                }
                                catch(Exception ignored)
                                {
                                }

                                // Find the value of the field at the new position
                                iPos = curBDD.getActualRec() + iPos;

                                // Loop
                                int max = curBDD.getSize();
                                if (max > 0)
                                {
                                    while (iPos < 0) iPos += max;
                                    iPos = iPos % max;
                                }
                                else
                                    iPos = 0;

                                value = curBDD.getValues(iPos, param.substring(firstQuote, pos2));
                                if (value == null) value = "";
                            }
                            else if (command.contains("widn"))
                            {
                                // #BDD(widn=N)"field" shows params.widgetVariables[N] when it is
                                // non-empty; otherwise the field value already read is kept.
                                String widIndex = args.get("widn");

                                int iWidIndex = -1;
                                try
                                {
                                    iWidIndex = Integer.parseInt(widIndex);
                                }
                                catch(Exception ignored)
                                {
                                }

                                if (iWidIndex >= 0 && iWidIndex < params.widgetVariables.length)
                                {
                                    String res = params.widgetVariables[iWidIndex];
                                    if (res != null && !res.isEmpty())
                                    {
                                        value = res;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The tag, its command and the quoted name are replaced up to and including the
            // closing quote at endPos.
            param = param.substring(0, pos) + value + (endPos + 1 < param.length() ? param.substring(endPos + 1) : "");

            // Check if there is some HTML code in the output
            if (value.contains(DATA_HTML))
                return param;

            // The next search starts one character after the start of the inserted value, so tags
            // appearing inside an inserted value after its first character are processed too.
            pos = param.indexOf(foundAccent ? "#BDD" : "#bdd", pos + 1);
        }

        return param;
    }


    /**
     * Handles the first #BDD(format=Name)"field" tag: Name.xml is loaded from the server's formats
     * folder through curBDD's file cache as Windows-1252, its conditions COND0 to COND(n-1) are
     * checked against the field in the current record, and the tag is replaced by the TEXT of the
     * last matching one, or DEFAULT/TEXT when none match. A condition compares VAL1 with TYPE1
     * and, when VAL2 is non-empty, VAL2 with TYPE2, joined by AND when ANDOR is "0" and OR
     * otherwise.
     */
    private static String getFormatDB(String param, ELDesign.XMLDesignBDD curBDD)
    {
        // Check if we ask a "format" database. Should be something like: #BDD(format=FormatName)"fieldName"
        int pos = param.indexOf("#BDD(format=");

        if(pos < 0)
            return param;

        int pos1 = param.indexOf(")", pos);
        if(pos1 < 0)
            return param;

        // The format name runs from after the twelve characters of "#BDD(format=" to the first
        // ')'.
        String formatName = param.substring(pos + 12, pos1);

        // Get field name
        int pos2 = param.indexOf("\"", pos);
        if(pos2 < 0)
            return param;

        pos2++;
        int pos3 = param.indexOf("\"", pos2);
        if(pos3 < pos2)
            return param;

        String fieldName = param.substring(pos2, pos3);

        String fileName = TVUtils.getServerRoot() + "medias/formats/" + formatName + ".xml";

        // Load file
        String localFile = curBDD.fileCache.getLocalFileName(fileName, false);
        if(localFile == null)
        {
            TVLog.w(TAG + "/getFormatDB", "Format file not found !");
            return param; // Failed to load file
        }

        String data = TVUtils.loadTextFile(localFile, "Windows-1252");
        if(data == null)
        {
            // Can't load file
            return param;
        }

        String fieldValue;
        ELDesign.XMLDesignBDDField curField;
        String text = param;

        try
        {
            TVXMLReader xmlReader = new TVXMLReader(data);

            xmlReader.selectRoot();
            int condNumber = Integer.parseInt(xmlReader.getString("DEFAULT/CONDNUMBER"));

            boolean resultB, defaultFormat = true, result2;
            // The compared field is the current record's, addressed as firstIndex plus the actual
            // record.
            int firstIndex = curBDD.firstIndex;

            ELDesign.XMLDesignBDDField origField = curBDD.getField(firstIndex + curBDD.getActualRec(), fieldName);

            for(int i = 0; i < condNumber; i++)
            {
                // Get value
                curField = new ELDesign.XMLDesignBDDField();
                // The comparison field copies type and input and output formats from the real
                // field, so the condition values are converted the same way before compare.
                curField.type = origField.type;
                curField.inFormat = origField.inFormat;
                curField.outFormat = origField.outFormat;

                // Parse variable
                fieldValue = xmlReader.getString("COND" + i + "/VAL1");
                // Condition values may contain variables and date tags, expanded by
                // parseBDDFilterVar without widget variables.
                fieldValue = parseBDDFilterVar(curBDD, fieldValue, null);
                curField.setValue(fieldValue);
                int compare = Integer.parseInt(xmlReader.getString("COND" + i + "/TYPE1"));

                resultB = origField.compare(curField, compare);
                fieldValue = xmlReader.getString("COND" + i + "/VAL2");

                if(fieldValue.isEmpty())
                {
                    // No second value
                }
                else
                {
                    // There is a second value
                    // Parse variable
                    fieldValue = parseBDDFilterVar(curBDD, fieldValue, null);
                    curField.setValue(fieldValue);
                    compare = Integer.parseInt(xmlReader.getString("COND" + i + "/TYPE2"));
                    result2 = origField.compare(curField, compare);
                    String andor = xmlReader.getString("COND" + i + "/ANDOR");
                    if(andor.equals("0"))
                        resultB = resultB & result2;
                    else
                        resultB = resultB | result2;
                }

                if(resultB)
                {
                    // Condition i is OK, the last matching one wins
                    text = xmlReader.getString("COND" + i + "/TEXT");
                    defaultFormat = false;
                }
            }


            if(defaultFormat)
                text = xmlReader.getString("DEFAULT/TEXT");

            // Only the exact tag text is replaced, so surrounding text stays, and the inserted
            // text may itself contain #BDD tags for the caller's loop.
            return param.replace("#BDD(format=" + formatName + ")\"" + fieldName + "\"", text);
        }
        catch(Exception e)
        {
            // On failure text is returned: the input when no condition had matched yet, otherwise
            // the last matched TEXT on its own.
            TVLog.e(TAG + "/getFormatDB", "Error parsing format " + localFile + ": " + e.toString());
        }

        return text;
    }


}
