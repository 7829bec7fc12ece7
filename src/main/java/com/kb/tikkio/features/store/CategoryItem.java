/*
 * Category row for the expandable store list: a name plus its TicketItem children, which the
 * adapter shows as child rows.
 */
package com.kb.tikkio.features.store;

import java.util.List;

public class CategoryItem implements com.bignerdranch.expandablerecyclerview.Model.ParentListItem {

    private String name;

    private List<TicketItem> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(List<TicketItem> items) {
        this.items = items;
    }

    @Override
    public List<TicketItem> getChildItemList() {
        return items;
    }

    /**
     * Returning true makes every category open on first display.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return true;
    }
}
