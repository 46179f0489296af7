/*
 * Runs one of four self-contained diagnostics chosen by number and returns what it finds as a text
 * report. execute dispatches to execute1 through execute4. The first three each build a report
 * that starts with TAG and a newline; the fourth returns whatever the link extractor yields for
 * the embedded invitation text. The reports cover how long string building takes with and without
 * logging, the display's current and supported modes, and how evenly random angles fall into four
 * quarter-circle buckets. execute2 reads the display through TVPrefs.mainActivity, so that must be
 * set before it runs.
 */
package com.ralleren.tvslide4droid;

import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import com.google.android.exoplayer2.util.Util;
import com.ralleren.tools.TeamsLinkExtractor;

import java.util.Locale;

public class _DevCrap {
    /**
     * Heads each of the first three reports and is the log tag for the second timing loop in
     * execute1.
     */
    private static String TAG = "DevCrap";
    /**
     * Sample meeting-invitation message with join links and dial-in details, which execute4 feeds
     * to the link extractor.
     */
    private static final String teamsText="Bonjour à tous,\n" +
            "\n" +
            " \n" +
            "\n" +
            "Dans le prolongement de mon mail de vendredi dernier, je vous propose de bloquer la date qui a obtenu le plus de réponse positive.\n" +
            "\n" +
            " \n" +
            "\n" +
            "A ce jour, nous aurions comme participants pour ce 1er GT « Indice réparation & coût automobile » :\n" +
            "\n" +
            " \n" +
            "\n" +
            " \n" +
            "\n" +
            "  *   Alice MARTIN COMPAGNIE A\n" +
            "\n" +
            "  *   Bruno PETIT COMPAGNIE B\n" +
            "\n" +
            "  *   Claire DUBOIS COMPAGNIE C\n" +
            "\n" +
            "  *   David MOREAU COMPAGNIE D\n" +
            "\n" +
            "  *   Emma LEROY COMPAGNIE E\n" +
            "\n" +
            "  *   Fabien GIRARD COMPAGNIE F\n" +
            "\n" +
            "  *   Gilles ROUX COMPAGNIE E\n" +
            "\n" +
            " \n" +
            "\n" +
            "L’ODJ de ce premier GT sera de déterminer l’objectif et les critères principaux d’appréciation de cet indicateur, et potentiellement un nom.\n" +
            "\n" +
            " \n" +
            "\n" +
            "N’hésitez pas à proposer la date en interne ou à accepter l’invitation pour que vos entreprises participent aux réflexions.\n" +
            "\n" +
            " \n" +
            "\n" +
            "En attendant je me tiens bien évidemment à votre disposition pour tout complément.\n" +
            "\n" +
            " \n" +
            "\n" +
            "Bon weekend\n" +
            "\n" +
            "Hugo\n" +
            "\n" +
            "________________________________________________________________________________\n" +
            "\n" +
            "Microsoft Teams Besoin d'aide ?https://aka.ms/JoinTeamsMeeting?omkt=fr-FR\n" +
            "\n" +
            "Rejoignez la réunion maintenanthttps://teams.microsoft.com/l/meetup-join/19%3ameeting_MEETING_ID_PLACEHOLDER%40thread.v2/0?context=%7b%22Tid%22%3a%22TENANT_ID_PLACEHOLDER%22%2c%22Oid%22%3a%22ORGANIZER_ID_PLACEHOLDER%22%7d\n" +
            "\n" +
            "ID de réunion : 123 456 789 012\n" +
            "\n" +
            "Code secret : MEETING_PASSCODE_PLACEHOLDER\n" +
            "\n" +
            "________________________________\n" +
            "\n" +
            "Participer par téléphone\n" +
            "\n" +
            "+33 1 00 00 00 00,,111222333#tel:+33100000000,,111222333 France, All locations\n" +
            "\n" +
            "Trouver un numéro localhttps://dialin.teams.microsoft.com/DIALIN_ID_PLACEHOLDER?id=111222333\n" +
            "\n" +
            "ID de la conférence téléphonique : 111 222 333#\n" +
            "\n" +
            "Pour les organisateurs : Options de réunionhttps://teams.microsoft.com/meetingOptions/?organizerId=ORGANIZER_ID_PLACEHOLDER&tenantId=TENANT_ID_PLACEHOLDER&threadId=19_meeting_MEETING_ID_PLACEHOLDER@thread.v2&messageId=0&language=fr-FR | Réinitialiser le code PIN d'appelhttps://dialin.teams.microsoft.com/usp/pstnconferencing\n" +
            "\n" +
            "________________________________________________________________________________";

    /**
     * Any number other than 1 to 4 yields "Nothing" instead of a report.
     */
    public static String execute(int no)
    {
        switch (no)
        {
            case 1:
                return execute1();
            case 2:
                return execute2();
            case 3:
                return execute3();
            case 4:
                return execute4();
        }
        return "Nothing";
    }


    /**
     * Times three loops that each append 0 to 999 to a string. The second and third loops also
     * write one info log per pass, and the third uses the tag "TVString", a pass the report labels
     * as ignored log. Each report line gives the elapsed milliseconds followed by the built
     * string.
     */
    public static String execute1()
    {
        String Log="";

        Log = TAG+'\n';
        long startTime = System.currentTimeMillis();
        String test="";
        for (int i=0;i<1000;i++)
            test+=Integer.toString(i);

        Log = Log+(System.currentTimeMillis() - startTime)+"ms without log for "+test+'\n';

        startTime = System.currentTimeMillis();
        test="";
        for (int i=0;i<1000;i++)
        {
            TVLog.i(TAG, "Test Log "+i);
            test+=Integer.toString(i);
        }

        Log = Log+(System.currentTimeMillis() - startTime)+"ms with log for "+test+'\n';

        startTime = System.currentTimeMillis();
        test="";
        for (int i=0;i<1000;i++)
        {
            TVLog.i("TVString", "Test Log "+i);
            test+=Integer.toString(i);
        }

        Log = Log+(System.currentTimeMillis() - startTime)+"ms with ignored log for "+test+'\n';


        return Log;
    }

    public static String execute2()
    {
        String Log;
        Log = TAG+'\n';
        {
            // The current display mode size comes from ExoPlayer's Util helper, read through the
            // main activity.
            Point size = Util.getCurrentDisplayModeSize(TVPrefs.mainActivity);

            Log += "Display Mode Size: "+size.x+"x"+size.y+'\n';
            // getSupportedModes exists only from API 23, so older devices report just the current
            // size.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Display.Mode [] Modes = TVPrefs.mainActivity.getWindowManager().getDefaultDisplay().getSupportedModes();

                for (int i=0;i<Modes.length;i++)
                    Log+=Modes[i].getPhysicalWidth()+"x"+Modes[i].getPhysicalHeight()+" @"+Modes[i].getRefreshRate()+'\n';
            }

        }

        return Log;
    }

    /**
     * Checks how evenly random whole angles land in four 90-degree buckets centred on 0, 90, 180
     * and 270. Six passes use sample sizes of 10, 100 and so on up to one million.
     */
    public static String execute3()
    {
        String Log = TAG+'\n';



        int[] NPElements= new int[4];

        int TotalElements=10;


        for (int iteration=0;iteration<6;iteration++)
        {

            // The counts are reset on each pass, so the buckets reflect only the current sample
            // size.
            for (int i=0;i<4 ;i++)
                NPElements[i] = 0;


            for (int i=0;i<TotalElements;i++)
            {
                // Math.random() is in [0,1), so this gives a whole angle from 1 to 360.
                int Degree=360-(int)(Math.random() * 360);

                // Adding 45 before dividing by 90 rounds to the nearest quarter. For example, 44
                // gives 89/90 = 0, 45 gives 1, 300 gives 345/90 = 3, and 320 gives 365/90 = 4.
                Degree+=45;
                Degree/=90;


                // Angles 315 to 360 reach 4 and wrap to bucket 0, so each bucket covers exactly 90
                // of the 360 possible angles.
                if (Degree==4)
                    Degree=0;

                NPElements[Degree]++;
            }




            // Each line shows the sample size, then each bucket's count and its share as a
            // percentage with two decimals.
            Log += String.format(Locale.ENGLISH, "%07d: ", TotalElements);

            for (int i=0;i<4 ;i++)
            {
                if(i>0)
                    Log += ", ";
                Log += (String.format(Locale.ENGLISH, "%06d",NPElements[i])+"("+(String.format(Locale.ENGLISH, "%.02f", NPElements[i]*100.0f/TotalElements))+"%)");
            }


            Log += '\n';
            // The size is multiplied by 10 on each pass, so it runs from 10 to 1,000,000.
            TotalElements*=10;
        }
        return Log;
    }

    /**
     * Returns what TeamsLinkExtractor.extractTeamsLink finds in teamsText.
     */
    public static String execute4()
    {
        String l_text = teamsText;

        return TeamsLinkExtractor.extractTeamsLink(l_text);
    }
}
