/*
 * Lists contacts with tap-to-select rows and a flipping icon that marks selected entries, and
 * supports text filtering over a full copy of the data. items is the caller's list and is what is
 * shown, while allItems is a separate copy that filter draws from; add and remove calls update
 * both. Selection is stored both as each entry's selected flag and as positions in
 * selectedPositions, which getSelectedItems maps back through the current items. Taps toggle
 * selection and then notify a ContactListener if one has been set.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.callrecorder.data.CardFlipHelper;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.model.ContactEntry;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    /**
     * items is what is displayed and may be a filtered subset; allItems is the full set that
     * filter searches.
     */
    private List<ContactEntry> items, allItems;
    /**
     * Keys are indices into items at the time each row was toggled.
     */
    private SparseBooleanArray selectedPositions;

    public ContactAdapter(Context context, List<ContactEntry> items) {
        this.context = context;
        this.items = items;
        this.selectedPositions = new SparseBooleanArray();
        this.allItems = new ArrayList<>();
        allItems.addAll(items);
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ContactViewHolder holder, int position) {
        ContactEntry item = items.get(position);

        // When an entry has no photo URI, the one stored for its phone number is looked up and
        // cached on the entry, so later binds skip that lookup.
        if (TextUtils.isEmpty(item.photoUri)) {
            item.photoUri = AppUtils.getContactPhotoPreferences(this.context).getString(item.phoneNumber, null);
        }
        if (item.photoUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(item.photoUri));
                holder.peopleImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                holder.peopleImage.setImageBitmap(null);
            }
        } else holder.peopleImage.setImageBitmap(null);

        // For contacts with no separate name, the number is shown once and the second line is
        // hidden.
        if (item.name.equals(item.phoneNumber)) {
            holder.nameText.setText(item.phoneNumber);
            holder.phoneText.setVisibility(View.GONE);
        } else {
            holder.nameText.setText(item.name);
            holder.phoneText.setText(item.phoneNumber);
            holder.phoneText.setVisibility(View.VISIBLE);
        }

        if (item.selected) {
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1f);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1f);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, so it
                // stays correct after insertions or removals. Selection toggles even when no
                // listener is set.
                toggleSelection(holder, holder.getAdapterPosition());
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    private void toggleSelection(ContactViewHolder holder, int position) {
        ContactEntry item = items.get(position);
        if (item.selected) {
            item.selected = false;
            selectedPositions.delete(position);
        } else {
            item.selected = true;
            selectedPositions.put(position, true);
        }
        updateItemSelection(holder, position);
    }

    /**
     * Resets rotation and then lets CardFlipHelper animate towards the new state; onBindViewHolder
     * sets the same end state without animating.
     */
    private void updateItemSelection(final ContactViewHolder holder, final int position) {
        if (items.get(position).selected) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.iconBack, holder.iconFront, true);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.iconBack, holder.iconFront, false);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
    }

    private void resetRotation(View view) {
        if (view.getRotationY() != 0)
            view.setRotationY(0);
    }

    public void filter(String query) {
        // A query of exactly one space leaves the list as it is. Any other query, including an
        // empty one (which matches everything), rebuilds items from allItems. Names are compared
        // without regard to case, and numbers as typed.
        if (!query.equals(" ")) {
            items.clear();
            query = query.toLowerCase();
            for (ContactEntry itemDetail : allItems)
                if ((itemDetail.name.toLowerCase()).contains(query) || itemDetail.phoneNumber.contains(query))
                    items.add(itemDetail);
            notifyDataSetChanged();
        }
    }

    private ContactListener listener;

    public void setListener(ContactListener listener) {
        this.listener = listener;
    }

    public interface ContactListener {
        void onItemClick(int position);
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Keys come back in ascending order, which is how SparseBooleanArray stores them.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selectedItems = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedItems.add(selectedPositions.keyAt(i));
        }
        return selectedItems;
    }

    public List<ContactEntry> getSelectedItems() {
        List<ContactEntry> selectedItems = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedItems.add(items.get(selectedPositions.keyAt(i)));
        }
        return selectedItems;
    }

    public void clearSelection() {
        selectedPositions.clear();
        for (ContactEntry item : items) {
            item.selected = false;
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        int count = getItemCount();
        // Works as a toggle: with 5 rows and 2 selected, every row is selected; with 5 of 5
        // selected, every row is cleared.
        boolean select = count != getSelectedCount();
        if (select) {
            for (int i = 0; i < count; i++) {
                selectedPositions.put(i, true);
            }
        } else {
            for (int i = 0; i < count; i++) {
                selectedPositions.delete(i);
            }
        }
        for (ContactEntry item : items) {
            item.selected = select;
        }
        notifyDataSetChanged();
    }

    /**
     * Changes only the source used by filter; the rows shown stay as they are until the next
     * filter call.
     */
    public void setAllItems(List<ContactEntry> allItems) {
        this.allItems.clear();
        this.allItems.addAll(allItems);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Removes the entry from both lists without redrawing and without touching selectedPositions.
     */
    public void removeItem(ContactEntry contactEntry) {
        this.items.remove(contactEntry);
        this.allItems.remove(contactEntry);
    }

    public void addItem(ContactEntry item) {
        this.items.add(item);
        this.allItems.add(item);
        // Both lists are kept in ContactEntry's natural order after each addition.
        Collections.sort(items);
        Collections.sort(allItems);
        notifyDataSetChanged();
    }

    public List<ContactEntry> getAllItems() {
        return allItems;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, phoneText;
        View itemLayout;
        ImageView  profileImage, peopleImage;
        View iconContainer,iconBack,iconFront;

        ContactViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.text_people_name);
            phoneText = view.findViewById(R.id.text_phone_number);
            itemLayout=view.findViewById(R.id.item_contact);
            profileImage = view.findViewById(R.id.ic_profile);
            peopleImage = view.findViewById(R.id.ic_people);
            iconBack=view.findViewById(R.id.icon_back);
            iconFront=view.findViewById(R.id.icon_front);
            iconContainer=view.findViewById(R.id.icon_container);
        }
    }
}
