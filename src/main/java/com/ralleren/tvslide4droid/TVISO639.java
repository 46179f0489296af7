package com.ralleren.tvslide4droid;

import android.content.Context;

import java.io.InputStream;

/**
 * Looks up language names by ISO 639 code in the raw XML resource, one ooo_row per language.
 */
public class TVISO639
{
	private static final String TAG = "TVISO639";
	TVXMLReader xmlReader = null;
	
	/**
	 * Constructeur
	 */
	public TVISO639(Context context)
	{
		InputStream xmlISO639 = null;
	
		try {
			xmlISO639 = context.getResources().openRawResource(R.raw.lang);
		    xmlReader = new TVXMLReader(xmlISO639);
		}
		catch (Exception e) {
			xmlReader = null;
		}

		if(xmlReader != null)
			{
			xmlReader.setUnitName("ooo_row");
			}
		else
			{
			TVLog.w(TAG, "Unable to open XML");
			}
	}


	/**
	 * 
	 * getOriginalNameFromIso
	 * Pour avoir le nom des langues dans la langue d'origine
	 * 
	 * @param iso code ISO639
	 * @return string language 
	 */
	public String getOriginalNameFromIso(String iso)
	{
	    return getNameFromIso(iso, false);
	}
	
	/**
	 * 
	 * getEnglishNameFromIso
	 * Pour avoir le nom des langues en anglais
	 * 
	 * @param iso code ISO639
	 * @return string language 
	 */
	public String getEnglishNameFromIso(String iso)
	{
	    return getNameFromIso(iso, true);
	}
	
	
	/**
	 * 
	 * getNameFromIso
	 * 
	 * @param iso code ISO639
	 * @param c1 true pour le nom anglais, false pour le nom d'origine
	 * @return string language, ou le code si rien n'est trouvé
	 */
	private String getNameFromIso(String iso, boolean c1)
    {
		int i1 = 0;
		
		// Rows are scanned in order until selectUnit fails, and the first matching row wins.
		while(xmlReader.selectUnit(i1++))
		{
			// 3 colonnes de codes dans le XML
			for(int i2 = 1; i2 <= 3; i2++)
				{
				// Traitement des différentes entrées de code (normalement pas utile mais plus propre)
				String[] table = (xmlReader.getString("column_" + i2)).split("/");
				{
					for(int i3 = 0; i3 < table.length; i3++)
						{
						if(table[i3].equals(iso))
						{
							// On sort le nom de la langue
							String ret = null;
	
							if(c1)
								{
								ret = xmlReader.getString("column_6");
								}
							else
								{
								// column_5 may list several names separated by ";". Only the first
								// is kept, trimmed: "a ; b" gives "a".
								ret = xmlReader.getString("column_5");
								if(null != ret)
								{
								int cut = ret.indexOf(";");
	
								if(cut >= 0)
									{
									// On sort le premier nom que l'on trouve
									ret = ret.substring(0, cut);
									ret = ret.trim();
									}
								}
								}
	
							// A row with no name lets the search continue. If nothing matches, the
							// code itself is returned.
							if(null != ret)
								{
								// On sort la traduction de la langue
								return ret;
								}
						}
					}
				}
	
			}
        }

        return iso;
    }
}
