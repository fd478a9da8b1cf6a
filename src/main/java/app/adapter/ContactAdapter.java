/*
 * Shows a list of contacts in a RecyclerView, where a null entry in the list becomes a "more" row
 * instead of a contact row. The list passed to the constructor starts as both the source list and
 * the displayed list. The filter first removes contacts whose id was already seen, then keeps
 * contacts whose name or phone contains the query in any letter case. It then publishes the result
 * as the displayed list. Taps report the holder's current adapter position and the bound contact
 * to the listener given at construction.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apk.joytronik.com.R;

import app.data.Contact;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ContactAdapter extends RecyclerView.Adapter implements Filterable {
    // Source list that the filter reads; each filter run replaces it with its deduplicated copy,
    // so later runs start from that copy.
    private ArrayList items;
    // List the rows are drawn from; it is the same object as items until a filter publishes a
    // result.
    private ArrayList visibleItems;

    // The long-click handler is attached in onBindViewHolder only when longClickListener is
    // non-null; clickListener is always used on tap.
    private ContactClickListener clickListener, longClickListener;

    // When true, each contact row shows the checkmark tinted by registration state; when false the
    // checkmark is hidden.
    private boolean showStatus;

    public interface ContactClickListener {
        void onItemClick(int position, Contact contact);
    }

    // Caches the views of one contact_list row so binding does not look them up again.
    static class ContactViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        ImageView placeholder, checkmark;
        TextView nameView, phoneView;

        ContactViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.icon);
            placeholder = view.findViewById(R.id.icon2);
            checkmark = view.findViewById(R.id.icon3);
            nameView = view.findViewById(R.id.name);
            phoneView = view.findViewById(R.id.phoneNumber);
        }
    }

    // Holds the contact_list_more row; onBindViewHolder binds nothing for it, because it is not a
    // ContactViewHolder.
    static class MoreViewHolder extends RecyclerView.ViewHolder {
        MoreViewHolder(View view) {
            super(view);
        }
    }

    public ContactAdapter(ArrayList items, ContactClickListener clickListener) {
        this.items = items;
        this.visibleItems = items;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        // A null entry is shown as the "more" row
        if (viewType == 2)
            holder = new MoreViewHolder(inflater.inflate(R.layout.contact_list_more, parent, false));
        else
            holder = new ContactViewHolder(inflater.inflate(R.layout.contact_list, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ContactViewHolder) {
            ContactViewHolder holder = (ContactViewHolder) viewHolder;
            // Reads by the holder's adapter position rather than the position argument.
            Contact contact = (Contact)visibleItems.get(holder.getAdapterPosition());
            if (showStatus) {
                // Registered contacts get the success color and all others get gray.
                ColorStateList iconColor = ColorStateList.valueOf(contact.isRegistered() ?
                        holder.itemView.getContext().getResources().getColor(R.color.success) :
                        holder.itemView.getContext().getResources().getColor(R.color.gray));
                holder.checkmark.setImageTintList(iconColor);
                holder.checkmark.setVisibility(View.VISIBLE);
            } else {
                holder.checkmark.setVisibility(View.GONE);
            }
            // A non-empty URL is loaded into the circular avatar, a non-zero resource id goes to
            // the placeholder, and otherwise the default user_circle is shown. Each branch sets
            // both views' visibility, so a recycled row never keeps the previous contact's image
            // view.
            if (contact.getAvatarUrl() != null && !contact.getAvatarUrl().isEmpty()) {
                Picasso.get().load(contact.getAvatarUrl()).into(holder.avatar);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.placeholder.setVisibility(View.GONE);
            } else if (contact.getAvatarResId() != 0) {
                holder.placeholder.setImageResource(contact.getAvatarResId());
                holder.placeholder.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.GONE);
            } else {
                // Cancels any pending Picasso load for this view, so a load started for an earlier
                // contact cannot replace the default image.
                Picasso.get().cancelRequest(holder.avatar);
                holder.avatar.setImageResource(R.drawable.user_circle);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.placeholder.setVisibility(View.GONE);        
            }
            holder.nameView.setText(contact.getName());

            // An empty phone hides the view; any other value shows it, which resets a row recycled
            // from a contact without a phone.
            if (contact.getPhone().isEmpty()) holder.phoneView.setVisibility(View.GONE);
            else {
                holder.phoneView.setText(contact.getPhone());
                holder.phoneView.setVisibility(View.VISIBLE);
            }

            // The listener reads the adapter position when the tap happens, so it stays correct
            // after rows move.
            holder.itemView.setOnClickListener(v -> {
                handleClick(holder, contact, v);
            });

            if (longClickListener != null) {
                holder.itemView.setOnLongClickListener(v -> handleLongClick(holder, contact, v));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 marks a null entry and selects the "more" layout in onCreateViewHolder; every
        // contact is type 1.
        return visibleItems.get(position) == null ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList result = new ArrayList();
                String query = charSequence.toString();

                // Drop contacts with an id already seen, keeping null rows
                ArrayList noDuplicates = new ArrayList();
                // Ids are compared as strings in a list, so only the first contact with each id is
                // kept. For example, ids 5, null, 5, 7 become 5, null, 7.
                List ids = new ArrayList();
                for (int i=0; i<items.size(); i++) {
                    if (items.get(i) == null) {
                        noDuplicates.add(null);
                        continue;
                    }
                    if (!ids.contains(String.valueOf(((Contact)items.get(i)).getId()))) {
                        ids.add(String.valueOf(((Contact)items.get(i)).getId()));
                        noDuplicates.add(items.get(i));
                    }
                }
                items = noDuplicates;

                if (query.isEmpty()) {
                    // An empty query publishes items itself, so the displayed and source lists
                    // become the same object again.
                    result = items;
                } else {
                    for (Contact contact: (ArrayList<Contact>)items) {
                        if (contact == null) {
                            // Null rows pass every query, so the "more" row stays in filtered
                            // results.
                            result.add(null);
                            continue;
                        }
                        // Both sides are lowercased, so the query "an" matches the name "Anna".
                        if (contact.getName().toLowerCase().contains(query.toLowerCase())
                            || contact.getPhone().toLowerCase().contains(query.toLowerCase())) {
                            result.add(contact);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the displayed list and redraws every row, since the filtered list can
                // differ anywhere.
                visibleItems = (ArrayList)filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    private void handleClick(ContactViewHolder holder, Contact contact, View view) {
        clickListener.onItemClick(holder.getAdapterPosition(), contact);
    }

    private boolean handleLongClick(ContactViewHolder holder, Contact contact, View view) {
        longClickListener.onItemClick(holder.getAdapterPosition(), contact);
        // Returning true consumes the long press, so no tap is delivered after it.
        return true;
    }
}
