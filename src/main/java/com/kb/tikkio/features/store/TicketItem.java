/*
 * One purchasable ticket or product row: fixed catalogue data from the constructor plus a quantity
 * that the adapter's add and subtract buttons change.
 */
package com.kb.tikkio.features.store;

public class TicketItem {

    /**
     * Sent as an int after Integer.parseInt in buildItemsJson, so it must hold a decimal number.
     */
    private String id;
    private String title;
    private int price;
    private int quantity;
    private int maxQuantity;
    private String info;
    /**
     * A nonzero value sends the purchase response through ExtraFieldsActivity.
     */
    private int extraFields;
    /**
     * A value of 1 sends the cart through seat selection before purchase.
     */
    private int seatmap;

    public TicketItem(String id, String title, int price, int quantity, int maxQuantity, String info, int extraFields, int seatmap) {
        this.id = id;
        this.price = price;
        this.title = title;
        this.quantity = quantity;
        this.maxQuantity = maxQuantity;
        this.info = info;
        this.extraFields = extraFields;
        this.seatmap = seatmap;
    }

    public String getInfo() {
        return info;
    }

    public String getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    /**
     * A price of 250 reads as "250,-", the same suffix used for the cart total.
     */
    public String getPriceText() {
        return price + ",-";
    }

    public String getTitle() {
        return title;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getQuantityText() {
        return quantity + "";
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public int getExtraFields() {
        return extraFields;
    }

    public int getSeatmap(){
        return seatmap;
    }
}
