/*
 * Date helpers that parse the server's epoch-millisecond date strings, format a date relative to
 * now, count minute differences and fetch the time from an NTP server. Bad input or a handled
 * failure yields a fallback instead of an exception: null, an empty string, 0 for null dates, or
 * the local clock.
 */
package com.drasario.utils;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class Dates {

    //helper to process the weird json '/Date(1479404569510-0500)/' formatted
    public static String mLogTag = "WM.Dates";

    public static Date parseAspNetJsonDateString(String dateJson){
        Date date = null;
        try {

            // Stripping the wrapper turns /Date(1479404569510-0500)/ into 1479404569510-0500.
            String sDtTextStripped = dateJson.replace("Date(", "").replace(")", "").replace("/", "");

            // A sign anywhere marks an offset, and the offset is taken to be exactly the last five
            // characters: the sign plus hhmm.
            boolean doesContainTimeDiff = sDtTextStripped.contains("+") || sDtTextStripped.contains("-");

            if (doesContainTimeDiff){
                String sDtMs = sDtTextStripped.substring(0, sDtTextStripped.length()-5);
                String sTimeDiffSigned = sDtTextStripped.substring(sDtTextStripped.length() - 5);
                int iTimeDiffSign = 1;
                if (sTimeDiffSigned.substring(0, 1).equals("-")){
                    iTimeDiffSign = -1;
                }
                String sTimeDiff = sTimeDiffSigned.substring(1);
                // Only whole hours count, because the division drops the minute digits: -0500
                // gives sign -1 and 500/100 = 5 hours, so 18,000,000 ms are subtracted from
                // 1479404569510.
                int iTimeDiffHours = Integer.valueOf(sTimeDiff) / 100;

                long lDtMs = Long.valueOf(sDtMs);
                long lTimeDiff = iTimeDiffHours * 3600 * 1000; //convert hours to miliseconds
                long lDtMsWithTimeDiff = lDtMs + iTimeDiffSign * lTimeDiff;
                date = new Date(lDtMsWithTimeDiff);
            }
            else { //no timezone differences
                long lDtMs = Long.valueOf(sDtTextStripped);
                date = new Date(lDtMs);
            }

        }
        catch(Exception ex){
            // A null or malformed string ends up here, and the method returns null.
            Log.e(mLogTag, "There was an error trying to process the date");
            Log.e(mLogTag, "Original date json string: " + dateJson);
            Log.e(mLogTag, "Error: " + ex.getMessage());
        }

        return date;

    }

    /**
     * Picks a format by age: a short time within the last 24 hours, the weekday abbreviation
     * within the last 7 days, otherwise a medium date, all in the default locale. Future dates
     * take the first branch, and a null date throws in setTime and yields an empty string.
     */
    public static String dateFormattedShort(Date dateThis) {

        String dateFormatted = "";

        try {

            Calendar calThis = Calendar.getInstance();
            calThis.setTime(dateThis);

            Calendar calToday = Calendar.getInstance();
            calToday.add(Calendar.HOUR, -24); //note: this date will be pushed 24 hours into past
            Calendar calThisWeek = Calendar.getInstance();
            calThisWeek.add(Calendar.HOUR, -(24 * 7)); //note: this date will be pushed one week into past

            DateFormat df = null;
            SimpleDateFormat sdf = null;
            if (calThis.after(calToday)) {//it's within the past day
                df = DateFormat.getTimeInstance(DateFormat.SHORT);
            } else if (calThis.after(calThisWeek)) { //it's within the week
                sdf = new SimpleDateFormat("E");
            } else { //it's over a week old
                df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            }

            if (sdf != null) {
                dateFormatted = sdf.format(dateThis);
            } else {
                dateFormatted = df.format(dateThis);
            }

        } catch (Exception ex) {
            Log.e(mLogTag, "Error formatting date into short and friendly");
            Log.e(mLogTag, "Error: " + ex.getMessage());
        }

        return dateFormatted;

    }

    /**
     * Each time is floored to whole minutes before subtracting, so 119,999 ms and 120,000 ms give
     * 1 minute while 60,000 ms and 119,999 ms give 0.
     */
    public static int minutesDiff(Date earlierDate, Date laterDate) {
        if (earlierDate == null || laterDate == null) return 0;

        return (int) ((laterDate.getTime() / 60000) - (earlierDate.getTime() / 60000));
    }

    //may require network access
    public static Date getCurrentNetworkTime(){

        // Blocks the calling thread for the DNS lookup and the UDP exchange; the local clock is
        // the starting value, so any handled failure returns it.
        String TIME_SERVER = "time-a.nist.gov";
        NTPUDPClient timeClient = new NTPUDPClient();
        // a lost reply ends the wait after 10 s, and the local time is used
        timeClient.setDefaultTimeout(10000);
        Date dateNow = new Date();
        try {

            InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
            TimeInfo timeInfo = timeClient.getTime(inetAddress);

            // The server's transmit timestamp is used directly, with no correction for round-trip
            // delay.
            long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //server time
            dateNow = new Date(returnTime);
            Log.i(mLogTag, "Time from " + TIME_SERVER + " : " + dateNow);
        } catch (UnknownHostException e) {
            Log.e(mLogTag, "Error getting time from server, default to now: " + e.getMessage());
        } catch (IOException e) {
            Log.e(mLogTag, "Error getting time from server, default to now: " + e.getMessage());
        }
        timeClient.close();
        return dateNow;
    }
}
