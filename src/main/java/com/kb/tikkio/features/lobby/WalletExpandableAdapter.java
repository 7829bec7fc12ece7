/*
 * Shows an expandable list whose parents are EventSection entries and whose children are
 * PurchaseItem entries, built on the bignerdranch ExpandableRecyclerAdapter. The library's create
 * and bind hooks forward to the public helpers, which inflate the parent and child row layouts and
 * fill them in. Parent rows send their event id to EventSelectionListener and WalletNavigator.
 * Expanding or collapsing a parent rebinds that row so its arrow, label and bottom divider follow
 * the new state.
 */
package com.kb.tikkio.features.lobby;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.kb.tikkio.R;
import com.kb.tikkio.features.eventlist.EventSelectionListener;
import com.kb.tikkio.features.paging.WalletNavigator;
import com.kb.tikkio.util.ColorUtil;
import com.kb.tikkio.util.Strings;

import java.text.ParseException;
import java.util.List;

public class WalletExpandableAdapter extends com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter {
    private EventSelectionListener eventListener;
    private WalletNavigator navigator;
    /**
     * Used for inflating rows. Unlike the listener and navigator, it is not cleared on detach.
     */
    private Context context;

    public WalletExpandableAdapter(Context context, List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> eventSections,
                                   EventSelectionListener eventListener, WalletNavigator navigator) {
        super(eventSections);

        this.eventListener = eventListener;
        this.navigator = navigator;
        this.context = context;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Only the two callbacks are released here; context stays available for inflation.
        eventListener = null;
        navigator = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder onCreateParentViewHolder(ViewGroup parent) {
        return createWalletParentHolder(parent);
    }

    @Override
    public com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder onCreateChildViewHolder(ViewGroup parent) {
        return createWalletChildHolder(parent);
    }

    @Override
    public void onBindParentViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder holder, int flatPosition, com.bignerdranch.expandablerecyclerview.Model.ParentListItem group) {
        // These casts assume the library passes back the holders this adapter created and that
        // every parent item is an EventSection.
        bindParentRow((GroupViewHolder) holder, flatPosition, group);
    }

    @Override
    public void onBindChildViewHolder(com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder holder, int flatPosition, Object child) {
        // Likewise, every child item must be a PurchaseItem.
        bindChildRow((ChildViewHolder) holder, flatPosition, child);
    }

    public GroupViewHolder createWalletParentHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_wallet_parent, parent, false);
        return new GroupViewHolder(view);
    }

    public ChildViewHolder createWalletChildHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_wallet_child, parent, false);
        return new ChildViewHolder(view);
    }

    public void bindParentRow(final GroupViewHolder holder, int flatPosition, com.bignerdranch.expandablerecyclerview.Model.ParentListItem group) {
        final EventSection section = (EventSection) group;

        // Only flat position 0, the top row, hides its leading divider. Every other parent draws
        // one at its beginning. Flat positions include the children of expanded parents, so a
        // parent at position 3 below an expanded one still gets the divider.
        if (flatPosition == 0) {
            holder.parentContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        else {
            holder.parentContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);
        }

        // Sets the bottom divider, arrow icon and show/hide label together, so all three match the
        // same isExpanded() state.
        if (holder.isExpanded()) {
            holder.dividerBottom.setVisibility(View.VISIBLE);
            holder.openCollapseIcon.setImageDrawable(ColorUtil.getDrawable(R.drawable.ic_small_arrow_up_active));
            holder.showHideText.setText(R.string.hide_purchases);
        }
        else {
            holder.dividerBottom.setVisibility(View.GONE);
            holder.openCollapseIcon.setImageDrawable(ColorUtil.getDrawable(R.drawable.ic_small_arrow_down_active));
            holder.showHideText.setText(R.string.show_purchases);
        }

        holder.eventName.setText(section.getTitle());

        try {
            holder.eventDate.setText(section.getFormattedDate());
        } catch (ParseException e) {
            e.printStackTrace();
            // A date that fails to parse shows the error string instead, so a reused row never
            // keeps an old date.
            holder.eventDate.setText(R.string.error_in_parsing_date);
        }

        // The text area and the go-to-event button both pass the section's event id to
        // onSearchChanged.
        holder.textContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onSearchChanged(section.getEventId());
            }
        });

        holder.goToEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onSearchChanged(section.getEventId());
            }
        });

        holder.goToStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store button passes both the event id and the title to the navigator.
                navigator.onStoreRequested(section.getEventId(), section.getTitle());
            }
        });
    }

    @Override
    public void onParentListItemExpanded(int flatPosition) {
        super.onParentListItemExpanded(flatPosition);
        // After the library changes the expansion state, this rebinds the parent so bindParentRow
        // reads the new isExpanded() value.
        notifyItemChanged(flatPosition);
    }

    @Override
    public void onParentListItemCollapsed(int flatPosition) {
        super.onParentListItemCollapsed(flatPosition);
        // Same rebind as on expand, so the arrow and label switch back.
        notifyItemChanged(flatPosition);
    }

    public void bindChildRow(ChildViewHolder holder, int flatPosition, Object child) {
        final PurchaseItem item = (PurchaseItem) child;

        holder.text.setText(item.getName());

        // "ticket" and "product" get their own icons, and any other type falls back to the
        // food-and-drinks icon.
        switch (item.getType()) {
            case "ticket":
                holder.image.setImageResource(R.drawable.ic_small_ticket);
                break;
            case "product":
                holder.image.setImageResource(R.drawable.ic_small_misc_wares);
                break;
            default:
                holder.image.setImageResource(R.drawable.ic_small_food_drinks);
                break;
        }

        // Seat details are hidden only when all four fields are empty strings. If any one is set,
        // all four lines show, and an empty value shows just its caption.
        if (item.getSeat().equals("") && item.getRow().equals("") && item.getSection().equals("") && item.getField().equals("")) {
            holder.seatDataContainer.setVisibility(View.GONE);
        }
        else {
            holder.seatDataContainer.setVisibility(View.VISIBLE);

            holder.seat.setText(styleSpan(Strings.getString(R.string.seat_colon), item.getSeat()));
            holder.row.setText(styleSpan(Strings.getString(R.string.row_colon), item.getRow()));
            holder.section.setText(styleSpan(Strings.getString(R.string.section_colon), item.getSection()));
            holder.field.setText(styleSpan(Strings.getString(R.string.field_colon), item.getField()));
        }
    }

    private Spannable styleSpan(String caption, String data) {
        Spannable str = new SpannableString(caption + data);
        // Only characters 0 to caption.length() are colored, and the data keeps the view's own
        // text color. For example, with the caption "Seat: " (6 characters) and data "12",
        // positions 0 to 5 are colored.
        str.setSpan(new ForegroundColorSpan(Color.parseColor("#FAD6AF")), 0, caption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

}
