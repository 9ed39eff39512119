/*
 * Turns a count of seconds into a "d h m s" countdown string and rewrites ampersand and hex colour
 * codes into section-sign colour codes. Both methods are static and share no state.
 */
package de.quanerio.coinsystem.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoinFunctions {

    /*
    * Wandelt einen INT wert in einen String um.
    * Return: Wert in String
    */
    public static String intToLeftOverString(int seconds) {
        String time = "";

        int secondsVar = 1;
        int minutesVar = secondsVar * 60;
        int hoursVar = minutesVar * 60;
        // Unit sizes in seconds: 60, 3600 and 86400.
        int daysVar = hoursVar * 24;

        int t = seconds;

        // Zero seconds yields null rather than an all-zero string.
        if (t == 0) {
            time = null;
        } else {

            // Each unit takes the quotient and keeps the remainder, so 90061 becomes "1d 1h 1m 1s
            // ", with a trailing space.
            if (t >= daysVar) {
                int d = t / daysVar;
                t %= daysVar;
                time += d + "d ";
            } else {
                // Negative input fails every check and gives "0d 0h 0m 0s ".
                time += "0d ";
            }
            if (t >= hoursVar) {
                int h = t / hoursVar;
                t %= hoursVar;
                time += h + "h ";
            } else {
                time += "0h ";
            }
            if (t >= minutesVar) {
                int m = t / minutesVar;
                t %= minutesVar;
                time += m + "m ";
            } else {
                time += "0m ";
            }
            if (t >= secondsVar) {
                time += t + "s ";
            } else {
                time += "0s ";
            }

        }

        return time;
    }

    /*
     * Inputer einen Text, der mit §X = Color; &X = Color oder &#HEX farbcodes enthalten kann.
     * Ausgabe ist der Farbcodierte Text.
     */
    public static String translateColorCodes(String message) {
        if (message == null) {
            return null;
        }

        Pattern hexPattern = Pattern.compile("&#([A-Fa-f0-9]{6})");
        Matcher matcher = hexPattern.matcher(message);
        StringBuffer buffer = new StringBuffer();

        while (matcher.find()) {
            String hex = matcher.group(1);
            // Each hex digit gets its own § after §x, so &#FF0000 becomes §x§F§F§0§0§0§0.
            StringBuilder builder = new StringBuilder("§x");
            for (char c : hex.toCharArray()) {
                builder.append("§").append(c);
            }
            matcher.appendReplacement(buffer, builder.toString());
        }
        matcher.appendTail(buffer);

        // Runs after the hex pass, so every remaining ampersand, even a plain one, becomes §.
        return buffer.toString().replace("&", "§");
    }


    /*
     * No data of another class is required
     */
}
