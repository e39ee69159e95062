package com.lorrovia.delivery.select.xmlimpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What is known of an instance from its XML records.
 *
 */
public class InstanceInfo {

    /** The stamps the product writes: TextUtil.timeStamp, then Installer.timeStamp. */
    private static final String[] STAMP_FORMATS = { "yyyy.MM.dd HH.mm.ss.SSS z", "yyyy.MM.dd HH.mm.ss" };

    /**
     * Reads a time stamp written by the product.
     * 
     * @param stamp The time stamp
     * @return The date of the stamp, or null if it is in neither format
     */
    public static Date timestampOf(String stamp) {
        for (String format : STAMP_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(stamp);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
