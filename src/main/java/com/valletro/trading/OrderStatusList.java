/*
 * Order list reply. After moveTo(i), each getter reads the field of row i and falls back to the
 * reply-level field.
 */
package com.valletro.trading;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The account's orders, a row each. */
public class OrderStatusList extends Response {

    public String getOrderNo() {
        return get(100);
    }

    public String getStockCode() {
        return get(150);
    }

    public String getStockName() {
        return get(153);
    }

    public String getPrice() {
        return get(101);
    }

    public String getQuantity() {
        return get(102);
    }

    public String getFilledQuantity() {
        return get(103);
    }

    public char getSide() {
        // Only the first character counts, so "S" and "Sell" both give 'S'; the field must be
        // present and non-empty.
        return get(151).charAt(0);
    }

    public String getStatus() {
        return get(104);
    }

    public Calendar getOrderTime() {
        Calendar calendar = Calendar.getInstance();
        try {
            // Field 105 must be 14 digits in the form yyyyMMddHHmmss and is read in the device's
            // default time zone; a parse failure becomes IllegalArgumentException.
            calendar.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(get(105)));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return calendar;
    }
}
