/*
 * A value holder for one wallet entry. Each constructor sets every field once, and nothing in the
 * class assigns a field again, so the getters only read what a constructor stored. The short
 * constructor passes empty strings into the full one, while a null passed to the full constructor
 * comes back unchanged from its getter.
 */
package com.kb.tikkio.features.lobby;

/**
 * A purchased ticket or ware in the wallet, with its seat data. Seat, row, section and field are
 * empty strings when the purchase has no seat.
 */
public class PurchaseItem {
    private String type;
    private String name;
    private int quantity;
    private String seat;
    private String row;
    private String section;
    private String field;

    public PurchaseItem(String type, String name, int quantity) {
        this(type, name, quantity, "", "", "", "");
    }

    public PurchaseItem(String type, String name, int quantity, String seat, String row, String section, String field) {
        this.type = type;
        this.name = name;
        this.quantity = quantity;
        this.seat = seat;
        this.row = row;
        this.section = section;
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSeat() {
        return seat;
    }

    public String getRow() {
        return row;
    }

    public String getSection() {
        return section;
    }

    public String getField() {
        return field;
    }
}
