package com.ralleren.tvslide4droid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ELDesign extends ELBase
{
    private static final String[] fieldTypes = {"INVALID", "TEXT", "INT", "FLOAT", "DATE"};

    // ------------------------------------------------------------
    // XMLDesignContDef
    // ------------------------------------------------------------
    public static class XMLDesignContDef
    {
    }

    /**
     * Non-static inner class, so an enclosing ELDesign instance is needed to construct it.
     */
    public class XMLDesignContBooking extends  XMLDesignContDef
    {
        public int type = 0;
        public int[] bitmapFilename = new int[2];
        public int[] bookNowImage = new int[2];
        public int[] fondSalleHaut = new int[2];
        public int[] visioImage = new int[2];
        public int[] projectorImage = new int[2];
        public int[] iWhiteboardImage = new int[2];
        public int[] screenImage = new int[2];
        public int[] computerImage = new int[2];

        public int[] bookNowPos = new int[3];
        public int[] pictoPos = new int[3];
        public int startHour = 0;

        public int fieldId = 0;
        public int fieldName = 0;
        public int fieldDescription = 0;
        public int fieldRoomName = 0;
        public int fieldStartTime = 0;
        public int fieldEndTime = 0;
        public int fieldIdEvent = 0;
        public int fieldAuthor = 0;
        public int fieldParticipants = 0;
        public int fieldAttachment1 = 0;
        public int fieldAttachment2 = 0;
        public int fieldAttachment3 = 0;
        public int fieldColorId = 0;
        public int fieldId1 = 0;
        public int fieldCalendarId = 0;
        public int fieldRoomName1 = 0;
        public int fieldConfigId1 = 0;
        public int fieldNearRooms = 0;
        public int fieldCapacity = 0;
        public int fieldVisio = 0;
        public int fieldProjector = 0;
        public int fieldIWhiteboard = 0;
        public int fieldScreen = 0;
        public int fieldComputer = 0;

        public int timeblockDX = 0;
        public int timeblockFX = 0;
        public String timeblockBackColor = "";
        public int timeblockBackAlpha = 0;
        public int timeblockBackColorInt = 0;
        public String timeblockBackSelColor = "";
        public int timeblockBackSelAlpha = 0;
        public int timeblockBackSelColorInt = 0;
        public String timeblockBorderColor = "";
        public int timeblockBorderAlpha = 0;
        public int timeblockBorderColorInt = 0;
        public String fontName = "";
        public int fontSize = 0;
        public String fontColor = "";
        public int fontColorInt = 0;
        public int nameTailleY = 0;
        public String fontNameH = "";
        public int fontSizeH = 0;
        public String fontColorH = "";
        public int fontColorHInt = 0;
        public int nameTailleHY = 0;
        public int nameIntervalY = 0;
        public int widthFirstColumn = 0;
        public int widthNextColumn = 0;
        public int widthColumnBar = 0;
        public String barColor = "";
        public int barColorInt  = 0;
        public int barAlpha = 0;
        /**
         * Defaults to 10 when the XML does not set it.
         */
        public int barExtent = 10;


        public XMLDesignContBooking(TVXMLReader reader) throws Exception
        {
            reader.selectRoot();

            int pos = 0;
            String name;
            // Reads fields by index until the reader returns null. setValueFromXML runs in both
            // branches, so the log level changes only the output, never which fields are set.
            while (true)
            {
                name = reader.getFieldName(pos);
                if (name == null)
                    break;
                if (TVLog.logLevel >= 2)
                {
                    // The raw string is read before setting so it can be logged next to the
                    // result.
                    String value = reader.getString(name, null);
                    boolean valid = setValueFromXML(reader, this, name);
                    TVLog.i("ELDesign", "Field " + pos + " name " + name + " value " + value + ": " + valid);
                }
                else
                    setValueFromXML(reader, this, name);
                pos++;
            }

            // Colour conversions run after the field loop because they need both the colour
            // strings and the alpha values it fills. Each conversion has its own try, so one bad
            // colour leaves the others intact.
            try
            {
                // Expects exactly six hex digits (RGB), with the alpha added into the top byte.
                // "336699" with alpha 255 gives 0x336699 + 0xFF000000 = 0xFF336699. An empty or
                // non-hex string throws, is logged, and the Int field keeps 0.
                timeblockBackColorInt = Integer.parseInt(timeblockBackColor, 16) + (timeblockBackAlpha << 24);
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                timeblockBackSelColorInt = Integer.parseInt(timeblockBackSelColor, 16) + (timeblockBackSelAlpha << 24);
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                timeblockBorderColorInt = Integer.parseInt(timeblockBorderColor, 16) + (timeblockBorderAlpha << 24);
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                // Fonts have no alpha field. Subtracting 0x1000000 from a six-digit value sets the
                // top byte to 0xFF, so the colour is fully opaque: "000000" gives 0xFF000000 and
                // "FFFFFF" gives -1 (0xFFFFFFFF).
                fontColorInt = Integer.parseInt(fontColor, 16) - 0x1000000;
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                fontColorHInt = Integer.parseInt(fontColorH, 16) - 0x1000000;
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
            try
            {
                barColorInt = Integer.parseInt(barColor, 16) + (barAlpha << 24);
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Color conversion error: " + e.toString());
            }
        }


    }

    // ------------------------------------------------------------
    // XMLDesignBackground
    // ------------------------------------------------------------
    public class XMLDesignBackground extends XMLDesignObjectG
    {
        public String nomImage = "";

        @Override
        public boolean isFileProtected(String name)
        {
            // Only the stored image name has its backslashes turned into forward slashes, so the
            // argument must already use forward slashes. Case is ignored.
            return name.equalsIgnoreCase(nomImage.replace("\\", "/"));
        }

        @Override
        public String getDetails()
        {
            String sRet = super.getDetails();
            return sRet;
        }
    }
    // ------------------------------------------------------------
    // XMLDesignBDD
    // ------------------------------------------------------------
    public static class BookingHeader
    {
        String relayURL = "";
        String relayUser = "";
        String relayPassword = "";
    }

    public static class XMLDesignBDDFieldInfo
    {
        String name;
        int type;
        String tag;
        int inFormat = 0;
        int outFormat = 0;
        int dataType = 0;

        public XMLDesignBDDFieldInfo(String _name, String _tag, int _type)
        {
            name = _name;
            type = _type;
            tag = _tag;
        }

        public void setFormats(int _inFormat, int _outFormat, int _dataType)
        {
            inFormat = _inFormat;
            outFormat = _outFormat;
            dataType = _dataType;
        }

        /**
         * If both name and tag are given, both must match, ignoring case. If only one is given, it
         * matches only when this field's other member is null. If neither is given, nothing
         * matches.
         */
        public boolean isThisField(String _name, String _tag)
        {
            try
            {
                if (_name == null)
                {
                    if (_tag == null)
                        return false;
                    if (name == null)
                        return _tag.equalsIgnoreCase(tag);
                }
                else
                {
                    if (_tag == null)
                    {
                        if (tag == null)
                            return _name.equalsIgnoreCase(name);
                    }
                    else if (_name.equalsIgnoreCase(name)  &&  _tag.equalsIgnoreCase(tag))
                        return true;
                }
            }
            catch (Exception ignored) {}

            return false;
        }
    }

    public static class XMLDesignBDDField implements Cloneable
    {
        /**
         * Type codes index fieldTypes: 0 INVALID, 1 TEXT, 2 INT, 3 FLOAT, 4 DATE.
         */
        int type;       // Type du champ

        long myInteger;
        float myFloat;
        Date myDate;

        int inFormat = 0;
        int outFormat = 0;
        String myValue = "";


        /**
         * Object.clone makes a shallow copy, so the clone shares the same mutable Date instance in
         * myDate.
         */
        @Override
        public ELDesign.XMLDesignBDDField clone() throws CloneNotSupportedException
        {
            return (ELDesign.XMLDesignBDDField)super.clone();
        }

        public void setFormats(int _inFormat, int _outFormat)
        {
            inFormat = _inFormat;
            outFormat = _outFormat;
        }

        public String getValue()
        {
            if (type == 0)
                return "";
            return myValue;
        }

        public String getRawValue()
        {
            switch (type)
            {
                case 0:
                    return "";
                case 4:
                    return myDate.toString();
                case 3:
                    return Float.toString(myFloat);
                case 2:
                    return Long.toString(myInteger);
                case 1:
                    return myValue;
            }
            return myValue;
        }

        public String getFieldType()
        {
            // Codes outside 0 to 4 report "NONE" instead of throwing.
            if (type < 0  ||  type >= fieldTypes.length)
                return "NONE";
            return fieldTypes[type];
        }

        /**
         * Stores the text and tries every interpretation. A failed number parse leaves the
         * previous myInteger or myFloat in place rather than resetting it. Input is read with the
         * English locale and inFormat, and the method always returns true.
         */
        public boolean setValue(String value)
        {
            myValue = value;
            try
            {
                myInteger = Long.parseLong(value);
            }
            catch (Exception ignored) {}
            try
            {
                myFloat = Float.parseFloat(value);
            }
            catch (Exception ignored) {}
            myDate = TVUtils.parseDate(value, Locale.ENGLISH, inFormat, null, false);
            return true;
        }

        /**
         * Output uses the default locale and outFormat, unlike setValue(String), which reads with
         * English. If formatting returns null, nothing is changed and false is returned.
         */
        public boolean setValue(Date value)
        {
            String res = TVUtils.formatDate(value, Locale.getDefault(), outFormat);
            if (res == null)
                return false;
            myValue = res;
            myDate = value;
            return true;
        }

        public boolean compare(XMLDesignBDDField v1, int compFunc)
        {
            // A reference whose text is "#DISABLED" turns the condition off, so it always passes.
            if (v1.getValue().equals("#DISABLED"))
                return true;

            switch (compFunc)
            {
                case 1:
                    return isEqual(v1);
                case 2:
                    return !isEqual(v1);
                case 3:
                    return isGreater(v1);
                case 4:
                    return isGreater(v1) || isEqual(v1);
                case 5:
                    return isSmaller(v1);
                case 6:
                    return isSmaller(v1) || isEqual(v1);
                case 7:
                    // Codes 7 to 10 use the raw text, so they are case- and accent-sensitive and
                    // ignore the field type, unlike equality and contains.
                    return myValue.startsWith(v1.myValue);
                case 8:
                    return !myValue.startsWith(v1.myValue);
                case 9:
                    return myValue.endsWith(v1.myValue);
                case 10:
                    return !myValue.endsWith(v1.myValue);
                case 11:
                    return contains(v1);
                case 12:
                    return !contains(v1);
                case 13:
                    if (myDate != null)
                        return ((new MyDate().getTime() - myDate.getTime()) / 3600000L) < v1.myInteger;
                    TVLog.w("ELDesign", "Very bad: date for compare is null in field type " + v1.getFieldType());
                    // fall through
                case 14:
                    if (myDate != null)
                        return ((new MyDate().getTime() - myDate.getTime()) / 86400000L) < v1.myInteger;
                    TVLog.w("ELDesign", "Very bad: date for compare is null in field type " + v1.getFieldType());
                    break;
                case 15:
                    break;
                case 16:
                    if (myDate != null)
                    {
                        Calendar cal = MyCalendar.getInstance();
                        cal.setTime(myDate);
                        switch (cal.get(Calendar.DAY_OF_WEEK))
                        {
                            // Maps the Calendar day to Monday=1 through Sunday=7, so the reference
                            // integer uses that numbering, not Calendar's Sunday=1.
                            case Calendar.SUNDAY:
                                return v1.myInteger == 7;
                            case Calendar.MONDAY:
                                return v1.myInteger == 1;
                            case Calendar.TUESDAY:
                                return v1.myInteger == 2;
                            case Calendar.WEDNESDAY:
                                return v1.myInteger == 3;
                            case Calendar.THURSDAY:
                                return v1.myInteger == 4;
                            case Calendar.FRIDAY:
                                return v1.myInteger == 5;
                            case Calendar.SATURDAY:
                                return v1.myInteger == 6;
                        }
                        return false;
                    }
                    // With a null date, code 16 falls into default and passes.
                    TVLog.w("ELDesign", "Very bad: date for compare is null in field type " + v1.getFieldType());
                    // fall through
                default:
                    return true;
            }
            // Test du bit de la valeur de référence dans le masque
            return (myInteger & (1 << (int) (v1.myInteger))) != 0;
        }

        /**
         * Substring test that ignores case and accents. An empty reference text matches every
         * value.
         */
        public boolean contains(XMLDesignBDDField v1)
        {
            String s1 = TVUtils.stripAccents(myValue.toLowerCase());
            String s2 = TVUtils.stripAccents(v1.myValue.toLowerCase());
            return s1.contains(s2);
        }

        public boolean isEqual(XMLDesignBDDField v1)
        {
            try
            {
                // INVALID (type 0) fields never equal anything, not even each other. Floats are
                // compared exactly.
                if (v1.type != type)
                    return false;
                if (type == 1)
                {
                    String s1 = TVUtils.stripAccents(v1.myValue.toLowerCase());
                    String s2 = TVUtils.stripAccents(myValue.toLowerCase());
                    return s1.equals(s2);
                }
                else if (type == 2)
                {
                    return v1.myInteger == myInteger;
                }
                else if (type == 3)
                {
                    return v1.myFloat == myFloat;
                }
                else if (type == 4)
                {
                    // Dates compare as Date objects when the reference has one, and fall back to
                    // comparing the stored text when the reference date could not be parsed.
                    if (v1.myDate != null)
                        return v1.myDate.equals(myDate);
                    else
                        return v1.myValue.equals(myValue);
                }
            }
            catch (Exception e)
            {
                TVLog.e("ELDesign", "Error comparing field: " + e.toString());
            }
            return false;
        }

        public boolean isGreater(XMLDesignBDDField v1)
        {
            // The types must match; otherwise greater, smaller and equal are all false, so codes 4
            // and 6 fail too.
            if (v1.type != type)
                return false;
            switch (type)
            {
                case 2:
                    // "Greater" means this field is greater than the reference v1.
                    return v1.myInteger < myInteger;
                case 3:
                    return v1.myFloat < myFloat;
                case 1:
                    // Text ordering here is case-sensitive compareTo, while isEqual ignores case
                    // and accents. So "a" and "A" are equal, yet one also counts as greater.
                    return v1.myValue.compareTo(myValue) < 0;
                case 4:
                    return v1.myDate.before(myDate);
            }

            return false;
        }

        public boolean isSmaller(XMLDesignBDDField v1)
        {
            if (v1.type != type)
                return false;
            switch (type)
            {
                case 2:
                    return v1.myInteger > myInteger;
                case 3:
                    return v1.myFloat > myFloat;
                case 1:
                    return v1.myValue.compareTo(myValue) > 0;
                case 4:
                    return v1.myDate.after(myDate);
            }

            return false;
        }
    }

    public static class XMLDesignBDDItem
    {
        int duration = 0;
        int nbFields = 0;

        /**
         * Fixed capacity of 1000 field slots per item. nbFields holds the count.
         */
        public XMLDesignBDDField[] fields = new XMLDesignBDDField[1000];    // Valeur des champs
    }

    public static class XMLDesignBDDData
    {
        int cur;                            // élément actuel (item courant)
        int nombre;                         // nombre d'éléments
        int nombreCol;                      // nombre de colones
        String decimalType;
        String dateType;

        /**
         * Fixed capacity: 5000 items and 1000 field descriptors.
         */
        XMLDesignBDDItem[] dEI = new XMLDesignBDDItem[5000];    // Items
        ArrayList<Integer> order = new ArrayList<>();
        XMLDesignBDDFieldInfo[] fieldInfo = new XMLDesignBDDFieldInfo[1000];   // Information sur les champs

        String FiltreCond1Var1, FiltreCond1Var2;    // termes des filtres conditionnels
        String FiltreCond2Var1, FiltreCond2Var2;
        String FiltreCond3Var1, FiltreCond3Var2;
        String FiltreCond4Var1, FiltreCond4Var2;

        int roomBookingVars[] = new int[1000];
        int DonneesTrieVars[] = new int[1000];
        int DonneesFiltreVars[] = new  int[1000];
        int DonneesFiltreVars1[] = new int[1000];
        int typeDonneesOEntree[] = new int[1000];
        int typeDonneesEntree[] = new int[1000];
        int typeDonneesEntreeSub[] = new int[1000];
        String typeDonneesEntreeSubVal[] = new String[1000];
        int typeDonneesSortieSub[] = new int[1000];
        String typeDonneesSortieSubVal[] = new String[1000];

        boolean xmlV2 = false;
        boolean expandMultipleTags = false;

        String forcedEncoding = null;

        /**
         * The size is the length of order, not nombre.
         */
        public int getSize()
        {
            return order.size();
        }
    }

    public class XMLDesignBDD
    {
        // Constantes du parser
        private static final String DB_ROOT = "medias/misc/databases/";
        /**
         * Resolves to "TVTCloud:medias/misc/databases/".
         */
        private static final String DB_URL = "TVTCloud:" + DB_ROOT;
        private static final String TVTDBROOT = "TVTDatabase";
        private static final String TVTBOOKINGROOT = "TVTBooking";
        private static final String TVTDIRLIST = "xmlDir2";

        // Encodages du texte
        static final int TEXT_ANSI = 0;
        static final int TEXT_UTF8 = 1;
        static final int TEXT_ISO8859 = 2;
        static final int TEXT_WIN1251 = 3;
        static final int TEXT_UTF8HTLM = 4;

        // Types de conversions
        static final int CONV_NONE = 0;
        static final int CONV_INTEGER = 1;
        static final int CONV_DECIMAL = 2;
        static final int CONV_DATE = 3;

        // Decimal types
        static final int DEC_STANDARD = 0;
        static final int DEC_LOCAL = 1;
        static final int DEC_INTEGER = 2;
        static final int DEC_DEC1 = 3;
        static final int DEC_DEC2 = 4;
        static final int DEC_DEC3 = 5;
        static final int DEC_FAHRENHEIT = 6;
        static final int DEC_MILES = 7;
        static final int DEC_DEC4 = 8;
        static final int DEC_DEC5 = 9;
        static final int DEC_DEC6 = 10;

        static final int DEC_SEP_POINT = 0;
        static final int DEC_SEP_COMMA = 1;

        // Modifiers
        static final int DATE_UTC = 64;


        int typeBDD = 0;
        public int DonneesFL = 0;
        public int DonneesNombreChamps = 0;
        public int DonneesOrg = 0;
        public String DonneesExcelFilename = "";
        public String DonneesExcelSheet = "";
        public String DonneesExcelStartCell = "";
        public String DonneesMDBSQL = "";
        public String DonneesMDBFilename = "";
        public String DonneesConnectionString = "";
        public String DonneesRSSName = "";
        public String RoomBookingVar = "";
        public String customDate = "";
        public String DonneesTrie = "";
        public String DonneesFiltre = "";
        public int DonneesFirst = 0;
        public int DonneesPage = 0;
        public String typeDonneesEntree = "";
        public String name = "";
        public String tempFile = "";
        public int datasCollectorMode = 0;
        public int datasCollectorDelai = 0;
        public String DonneesFiltre1 = "";
        public String fieldNames = "";

        XMLDesignBDDData dE = new XMLDesignBDDData();      // Informations de la BDD (taille, nombre de champs, etc.)

        boolean hasChanged = false;
        String actualContent = null;

        boolean masterDBHasChanged = true;
        boolean disableContentCheck = false;
        int number = -1;
        boolean unpacked = false;
        TVCache fileCache = null;
        boolean cacheError = false;
        /**
         * cacheUpdateDelay is in seconds and is converted to milliseconds as a long (60 gives
         * 60000), so large values cannot overflow an int.
         */
        DelayCounter delayCounter = new DelayCounter(TVPrefs.cacheUpdateDelay * 1000L);
        String unitName = "";
        String subUnitName = null;
        ArrayList<Integer> fieldOrder = null;
        String customSorting = null;
        String customFiltering = null;
        String injectedName = null;
        int offset = 0;
        int lastIndex = 0;
        int realSize = 0;
        boolean isDirList = false;
        String subDir = "";
        boolean isTvtDb = false;
        boolean isBookingDB = false;
        /**
         * Taken once, when the object is created.
         */
        int timeZoneMinutesOffset = TVUtils.getTimeZoneOffsetMinutes();
        int timeZoneMinutesDiff = 0;
        String timeZoneName = null;
        String fullName = "";
        BookingHeader bookingHeader = new BookingHeader();
        final Object updating = new Object();
        int selectedRec = -1;
        int firstIndex;


        /**
         * Lists only the Donnees and related configuration fields, not the loaded data or the
         * cache state.
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("XMLDesignBDD{");
            sb.append("DonneesFiltre1='").append(DonneesFiltre1).append('\'');
            sb.append(", DonneesFL=").append(DonneesFL);
            sb.append(", DonneesNombreChamps=").append(DonneesNombreChamps);
            sb.append(", DonneesOrg=").append(DonneesOrg);
            sb.append(", DonneesExcelFilename='").append(DonneesExcelFilename).append('\'');
            sb.append(", DonneesExcelSheet='").append(DonneesExcelSheet).append('\'');
            sb.append(", DonneesExcelStartCell='").append(DonneesExcelStartCell).append('\'');
            sb.append(", DonneesMDBSQL='").append(DonneesMDBSQL).append('\'');
            sb.append(", DonneesMDBFilename='").append(DonneesMDBFilename).append('\'');
            sb.append(", DonneesConnectionString='").append(DonneesConnectionString).append('\'');
            sb.append(", DonneesRSSName='").append(DonneesRSSName).append('\'');
            sb.append(", RoomBookingVar='").append(RoomBookingVar).append('\'');
            sb.append(", customDate='").append(customDate).append('\'');
            sb.append(", DonneesTrie='").append(DonneesTrie).append('\'');
            sb.append(", DonneesFiltre='").append(DonneesFiltre).append('\'');
            sb.append(", DonneesFirst=").append(DonneesFirst);
            sb.append(", DonneesPage=").append(DonneesPage);
            sb.append(", typeDonneesEntree='").append(typeDonneesEntree).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", tempFile='").append(tempFile).append('\'');
            sb.append(", datasCollectorMode=").append(datasCollectorMode);
            sb.append(", datasCollectorDelai=").append(datasCollectorDelai);
            sb.append('}');
            return sb.toString();
        }
    }
}
