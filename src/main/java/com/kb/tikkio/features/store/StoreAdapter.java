/*
 * Binds categories and their items into an expandable list. Each CategoryItem becomes a parent row
 * with a name and an icon, and each TicketItem becomes a child row with price, quantity, and add
 * and subtract buttons. The buttons change the item's quantity in place and report the price
 * change to the QuantityListener, while taps on rows with info text go to the InfoListener. Both
 * listeners are the Context passed to the constructor, so that Context must implement both
 * interfaces.
 */
package com.kb.tikkio.features.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kb.tikkio.R;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.Strings;

import java.util.List;

public class StoreAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter {

    /**
     * Receives an item's info text when its row is tapped.
     */
    interface InfoListener {
        void showChildInfo(String info);
    }

    /**
     * Receives each quantity change as a signed price: +price for one more, -price for one less.
     */
    interface QuantityListener {
        void onQuantityChanged(int priceDelta);
    }

    private InfoListener infoListener;
    private QuantityListener quantityListener;

    /**
     * The library's four create and bind callbacks delegate to the typed helpers below, casting
     * holders to TypeViewHolder and WareViewHolder.
     */
    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        return createParentHolder(parentViewGroup);
    }

    @Override
    public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder holder, int position, Object childListItem) {
        bindChildHolder((WareViewHolder) holder, position, childListItem);
    }

    @Override
    public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder holder, int position, com.bignerdranch.expandablerecyclerview.Model.ParentListItem parentListItem) {
        bindParentHolder((TypeViewHolder) holder, position, parentListItem);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        return createChildHolder(childViewGroup);
    }

    /**
     * Expanding and collapsing need no extra handling.
     */
    @Override
    public void onParentListItemExpanded(int flatParentPosition) {

    }

    @Override
    public void onParentListItemCollapsed(int flatParentPosition) {

    }

    /**
     * Fails with ClassCastException unless the context implements both listener interfaces.
     */
    public StoreAdapter(Context context, List<? extends com.bignerdranch.expandablerecyclerview.Model.ParentListItem> categoryItems) {
        super(categoryItems);

        this.quantityListener = (QuantityListener) context;
        this.infoListener = (InfoListener) context;
    }

    public TypeViewHolder createParentHolder(ViewGroup parent) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_store_parent, parent, false);
        return new TypeViewHolder(rootView);
    }

    public WareViewHolder createChildHolder(ViewGroup parent) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_store_child, parent, false);
        return new WareViewHolder(rootView);
    }

    public void bindParentHolder(TypeViewHolder holder, int position, com.bignerdranch.expandablerecyclerview.Model.ParentListItem parentListItem) {
        CategoryItem categoryItem = (CategoryItem) parentListItem;
        holder.typeText.setText(categoryItem.getName());
        holder.icon.setImageDrawable(iconForCategory(categoryItem.getName()));
    }

    /**
     * Matches the category name exactly, case included. Only tickets and food and drinks get their
     * own icons; every other name uses the misc icon.
     */
    private Drawable iconForCategory(String category) {
        if (category.equals(Strings.getString(R.string.tickets))) {
            return ColorUtil.getDrawable(R.drawable.ic_big_ticket);
        } else if (category.equals(Strings.getString(R.string.food_and_drinks))) {
            return ColorUtil.getDrawable(R.drawable.ic_big_food_drinks);
        } else if (category.equals(Strings.getString(R.string.other))) {
            return ColorUtil.getDrawable(R.drawable.ic_big_misc_wares);
        } else if (category.equals(Strings.getString(R.string.transport))) {
            return ColorUtil.getDrawable(R.drawable.ic_big_misc_wares);
        } else {
            return ColorUtil.getDrawable(R.drawable.ic_big_misc_wares);
        }
    }

    /**
     * getInfo() must be non-null, because its length is read here and in the click handlers. Every
     * visibility the row uses is set, because holders are reused for other items.
     */
    public void bindChildHolder(final WareViewHolder childViewHolder, int position, Object listItem) {
        final TicketItem childItem = (TicketItem) listItem;

        childViewHolder.name.setText(childItem.getTitle());

        childViewHolder.price.setText(childItem.getPriceText());

        childViewHolder.quantity.setText(childItem.getQuantityText());

        // Resets to the default state first so a recycled holder does not keep an earlier item's
        // status or hidden controls.
        childViewHolder.status.setVisibility(View.GONE);
        childViewHolder.addSubContainer.setVisibility(View.VISIBLE);
        // A max quantity of 0 replaces the add and subtract controls with the status view and
        // blanks the quantity.
        if (childItem.getMaxQuantity() == 0) {
            childViewHolder.addSubContainer.setVisibility(View.GONE);
            childViewHolder.quantityContainer.setVisibility(View.VISIBLE);
            childViewHolder.quantity.setText("");
            childViewHolder.status.setVisibility(View.VISIBLE);
        } else if (childItem.getQuantity() <= 0) {
            childViewHolder.quantityContainer.setVisibility(View.INVISIBLE);
            if (childItem.getInfo().length() > 0) {
                childViewHolder.infoIcon.setVisibility(View.VISIBLE);
            } else {
                childViewHolder.infoIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            childViewHolder.quantityContainer.setVisibility(View.VISIBLE);
            childViewHolder.infoIcon.setVisibility(View.INVISIBLE);
        }

        // An info listener is attached only for items that have info text; a recycled row drops
        // the one of its earlier item.
        if (childItem.getInfo().length() > 0) {
            childViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    infoListener.showChildInfo(childItem.getInfo());
                }
            });
        } else {
            childViewHolder.itemView.setOnClickListener(null);
        }

        childViewHolder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds one only while the quantity is below both the cap of 10 and the item's max.
                // Example: max 3 at quantity 3 stays 3, and max 20 at quantity 10 also stays,
                // because of the cap. The listener hears only real changes.
                if (!(childItem.getQuantity() >= 10) && !(childItem.getQuantity() >= childItem.getMaxQuantity())) {
                    childItem.setQuantity(childItem.getQuantity() + 1);
                    childViewHolder.quantity.setText(childItem.getQuantityText());
                    quantityListener.onQuantityChanged(childItem.getPrice());
                }
                // Visibility is refreshed after every tap, using the same rules as binding.
                if (childItem.getQuantity() <= 0) {
                    childViewHolder.quantityContainer.setVisibility(View.INVISIBLE);
                    if (childItem.getInfo().length() > 0) {
                        childViewHolder.infoIcon.setVisibility(View.VISIBLE);
                    } else {
                        childViewHolder.infoIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    childViewHolder.quantityContainer.setVisibility(View.VISIBLE);
                    childViewHolder.infoIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        childViewHolder.subtractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Never goes below zero; a tap at zero changes nothing and reports nothing.
                if (childItem.getQuantity() > 0) {
                    childItem.setQuantity(childItem.getQuantity() - 1);
                    childViewHolder.quantity.setText(childItem.getQuantityText());
                    quantityListener.onQuantityChanged(childItem.getPrice() * -1);
                }
                if (childItem.getQuantity() <= 0) {
                    childViewHolder.quantityContainer.setVisibility(View.INVISIBLE);
                    if (childItem.getInfo().length() > 0) {
                        childViewHolder.infoIcon.setVisibility(View.VISIBLE);
                    } else {
                        childViewHolder.infoIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    childViewHolder.quantityContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
