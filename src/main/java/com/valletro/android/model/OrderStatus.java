/*
 * Holds one order as display-ready values: identifiers, prices and quantities stay strings as
 * given, the side is reduced to a boolean, and a long timestamp sits beside the date and time
 * strings. Being Serializable, an instance can be put into an Intent or a Bundle.
 */
package com.valletro.android.model;

import java.io.Serializable;

/** One order of the order status list, as the screens show it. */
public class OrderStatus implements Serializable {

    private String orderNo;
    private String stockCode;
    private String stockName;
    /**
     * Price and quantities are kept as text and never parsed here, so no rounding or number format
     * applies.
     */
    private String price;
    private String quantity;
    private String filledQuantity;
    /**
     * True for a buy; false covers every other side.
     */
    private boolean buy;
    private String status;
    /**
     * Date, time and timestamp are set independently, and nothing here keeps them in step.
     */
    private String date;
    private String time;
    private long timestamp;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public void setStockName(String stockName) {
        this.stockName = stockName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getFilledQuantity() {
        return filledQuantity;
    }

    public void setFilledQuantity(String filledQuantity) {
        this.filledQuantity = filledQuantity;
    }

    public boolean isBuy() {
        return buy;
    }

    public void setBuy(boolean buy) {
        this.buy = buy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
