/*
 * A lazily created singleton that builds short serial-number strings and keeps one string in
 * SPUtil preferences under the key held in snKey.
 */
package com.rt.printerlibrary.pn10print;

import android.app.Activity;
import android.util.Log;

import java.util.Calendar;

public class PrintSnUtils {

    private static volatile PrintSnUtils instance;
    private String snKey = "SP_SNNUMBER";

    private PrintSnUtils() {

    }

    public static PrintSnUtils getInstance() {
        // Double-checked locking on the volatile field creates the instance only once, even when
        // threads race.
        if (instance == null) {
            synchronized (PrintSnUtils.class) {
                if (instance == null) {
                    instance = new PrintSnUtils();
                }
            }
        }
        return instance;
    }

    public String getNewEquipmentNo(int elen) {
        String equipmentNo = "0001";
        if (elen > 0) {
            // Adding 10000 and dropping the first digit pads to four digits: 7 becomes 10007, then
            // "0007", and 12345 becomes 22345, then "2345". An elen of zero or less keeps "0001".
            equipmentNo = elen + 10000 + "";
            equipmentNo = subStr(equipmentNo, 1);
        }
        Log.i("rongtaPrint", "getNewEquipmentNo: Orderno=" + equipmentNo);
        return equipmentNo;
    }

    public String getSnData() {
        String snData = "";
        Calendar date = Calendar.getInstance();
        String year = String.valueOf(date.get(Calendar.YEAR));
        int month = date.get(Calendar.MONTH) + 1;
        // This takes the last digit of the year plus the month in lowercase hex, which is one
        // character for months 1 to 12; a year ending in 5 with October gives "5a".
        snData = year.substring(year.length() - 1, year.length()) + Integer.toHexString(month);
        return snData;
    }

    public String getSnFromSP(Activity context) {
        Object sn = SPUtil.get(context, snKey, "");
        return sn.toString();
    }

    public void putSnToSP(Activity context, String data) {
        if (getSnFromSP(context) != null) {
            SPUtil.remove(context, snKey);
        }
        SPUtil.put(context, snKey, data);
    }

    public String subStr(String value, int count) {
        if (value == null || value.equals("") || value.length() == 0) {
            return "";
        }
        String result = "";
        // A count at or past the end of the string gives an empty string.
        if (count < value.length()) {
            result = value.substring(count);
        }
        return result;
    }
}
