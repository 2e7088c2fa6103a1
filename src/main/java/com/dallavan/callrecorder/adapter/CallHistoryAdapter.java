/*
 * Shows recorded calls in a RecyclerView, grouping them under day headers and marking unplayed
 * recent recordings with a "new" badge. The first record of each distinct creation day gets its
 * isMarked flag set, and that flag chooses both the header view type and whether a date header is
 * bound. Selection lives in two places that toggleSelection keeps in step: the record's isSelected
 * flag and the selectedRecords list. Clicks are forwarded to a CallHistoryListener, and nothing
 * reacts to taps until setListener has been called. The played state is a ";"-delimited id string
 * in shared preferences, read on every bind and pruned by clearPlayedMarks.
 */
package com.dallavan.callrecorder.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.callrecorder.data.CardFlipHelper;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.model.CallRecord;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Call History Adapter'
 * نمایش لیست جزئیات هر رکورد
 */

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallViewHolder> {

    /**
     * View type for a record whose isMarked flag is set; its layout adds a date header above the
     * normal row.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;
    // Preference key holding ";"-separated ids of records that were already played
    private static final String PLAYED_RECORDS = "played_record_ids";
    /**
     * Used for resources, the content resolver and the contact-photo preferences while binding.
     */
    private Context context;
    /**
     * records is the caller's list, which this adapter changes in place; selectedRecords holds the
     * same objects as every record whose isSelected is true.
     */
    private List<CallRecord> records, selectedRecords;
    /**
     * Distinct creation days already given a header; used to decide which record is the first of
     * its day.
     */
    private List<String> headerDays;
    /**
     * Formats header dates, such as "Mon, Jan 6, 2020" in an English locale.
     */
    private SimpleDateFormat dateFormat;
    private CallHistoryListener listener;
    private SharedPreferences prefs;

    public CallHistoryAdapter(Context context, List<CallRecord> records) {
        this.context = context;
        this.records = records;
        this.selectedRecords = new ArrayList<>();
        this.prefs = AppUtils.getPreferences(this.context);
        this.dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", java.util.Locale.getDefault());
        this.headerDays = new ArrayList<>();
        // Walks the list in order, so only the first record of each creation day gets isMarked;
        // later records of that day stay plain rows.
        for (CallRecord r : this.records) {
            if (!headerDays.contains(r.getCreateDay())) {
                headerDays.add(r.getCreateDay());
                r.isMarked = true;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Header and plain rows are told apart only by isMarked, so changing that flag needs a
        // refresh for the layout to change.
        if (records.get(position).isMarked) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_header, parent, false);
            return new CallViewHolder(view, true);
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call, parent, false);
        return new CallViewHolder(view);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {
        // Hour and minute in 24-hour form, such as "14:05", shown beside each call.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        CallRecord record = records.get(position);

        // headerText is only looked up for header rows, and isMarked is what produced the header
        // view type, so this branch runs only on header views.
        if (record.isMarked) {
            holder.headerText.setText(dateFormat.format(new Date(record.getCallAt())));
        }

        // Ids are stored wrapped in ";" so a match is on a whole id: ";12;34;" contains ";34;" but
        // not ";3;". The default ";" means nothing has been played yet. The badge shows only when
        // the id is absent and the record is also recent.
        if (!prefs.getString(PLAYED_RECORDS, ";")
                .contains(";" + record.getId() + ";") && record.isRecent) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        // Photo URIs are kept per phone number in a separate preferences store. The bitmap is
        // decoded on the binding thread, and any failure leaves the avatar blank rather than
        // failing the bind.
        String contactImageUri = AppUtils.getContactPhotoPreferences(context).getString(record.getPhoneNumber(), null);
        if (contactImageUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(contactImageUri));
                holder.peopleIcon.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                holder.peopleIcon.setImageBitmap(null);
            }
        } else holder.peopleIcon.setImageBitmap(null);

        // Falls back to the number when no contact name is known, so the name line is never empty.
        if (TextUtils.isEmpty(record.getPeopleName())) {
            holder.nameText.setText(record.getPhoneNumber());
        } else {
            holder.nameText.setText(record.getPeopleName());
        }
        holder.phoneText.setText(record.getPhoneNumber());

        holder.timeText.setText(timeFormat.format(new Date(record.getCallAt())));
        holder.durationText.setText("(" + AppUtils.formatDuration(record.getFileDuration()) + ")");
        if (TextUtils.isEmpty(record.getNote())) {
            holder.noteText.setVisibility(View.GONE);
        } else {
            holder.noteText.setText(record.getNote());
            holder.noteText.setVisibility(View.VISIBLE);
        }

        if (record.getType() == CallRecord.TYPE_INCOMING) {
            holder.typeIcon.setImageResource(R.drawable.ic_incoming);
        } else {
            holder.typeIcon.setImageResource(R.drawable.ic_outgoing);
        }

        // Sets the final selected or unselected look with no animation, because a recycled view
        // can hold a half-flipped icon from an earlier row.
        if (record.isSelected) {
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1f);
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
            holder.moreButton.setVisibility(View.INVISIBLE);
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1f);
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.moreButton.setVisibility(View.VISIBLE);
        }

        // Listeners capture this bind's position, so they are set again on each bind to follow the
        // row's current position.
        setClickListeners(holder, position);
    }

    /**
     * Same end state as the bind branch, but CardFlipHelper animates between the front and back
     * icons; rotation is reset first so the flip starts from a flat view.
     */
    private void updateItemSelection(final CallViewHolder holder, final int position) {
        if (records.get(position).isSelected) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.iconBack, holder.iconFront, true);
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
            holder.moreButton.setVisibility(View.INVISIBLE);
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.iconBack, holder.iconFront, false);
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.moreButton.setVisibility(View.VISIBLE);
        }
    }

    private void setClickListeners(final CallViewHolder holder, final int position) {
        holder.iconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the tap is ignored completely, including the selection
                // toggle.
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onIconClick(position);
                }
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // While anything is selected, a tap extends or shrinks the selection;
                    // otherwise it opens the item.
                    if (getSelectedCount() > 0) {
                        toggleSelection(holder, position);
                        listener.onItemSelected(position);
                    } else {
                        listener.onItemClick(position);
                    }
                }
            }
        });
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean performHapticFeedback = false;
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onItemSelected(position);
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    performHapticFeedback = true;
                }
                // Returning true only when a listener exists consumes the long press, so no click
                // follows it.
                return performHapticFeedback;
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onMoreClick(position);
            }
        });
    }

    private void resetRotation(View view) {
        // Clears any leftover Y rotation from a flip, so icons on recycled views are not drawn at
        // an angle.
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    public void setListener(CallHistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps isSelected and selectedRecords in step, then animates the row.
     */
    private void toggleSelection(CallViewHolder holder, int position) {
        CallRecord record = records.get(position);
        if (record.isSelected) {
            record.isSelected = false;
            selectedRecords.remove(record);
        } else {
            record.isSelected = true;
            selectedRecords.add(record);
        }
        updateItemSelection(holder, position);
    }

    /**
     * Resets only the flags and the list and does not redraw; rows keep their selected look until
     * they are bound again.
     */
    public void clearSelection() {
        selectedRecords.clear();
        for (CallRecord record : records) {
            record.isSelected = false;
        }
    }

    public int getSelectedCount() {
        return selectedRecords.size();
    }

    /**
     * Returns the live list, so changes by the caller also change getSelectedCount.
     */
    public List<CallRecord> getSelectedItems() {
        return selectedRecords;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Replaces the list's contents but leaves each record's isSelected flag as it was.
     */
    public void setSelectedItems(List<CallRecord> selectedRecords) {
        this.selectedRecords.clear();
        this.selectedRecords.addAll(selectedRecords);
    }

    public void addRecord(CallRecord record) {
        // When the new record's day already has a header, the current top row loses its header so
        // the day is not shown twice. For example, with the top row for day X marked and a new X
        // record added, the old top is unmarked and the new one becomes the header; for a new day
        // Y, the old top keeps its header.
        if (!records.isEmpty() && headerDays.contains(record.getCreateDay())) {
            records.get(0).isMarked = false;
        }
        if (!headerDays.contains(record.getCreateDay())) {
            headerDays.add(record.getCreateDay());
        }
        // Records are added at index 0, so the new record is always the first row of its day and
        // is always a header.
        record.isMarked = true;
        records.add(0, record);
        notifyDataSetChanged();
    }

    /**
     * Recomputes the day headers, then drops from the played list every record that is no longer
     * recent.
     */
    public void clearPlayedMarks() {
        headerDays.clear();
        for (CallRecord r : records) {
            if (!headerDays.contains(r.getCreateDay())) {
                headerDays.add(r.getCreateDay());
                r.isMarked = true;
            }
        }
        String playedList = prefs.getString(PLAYED_RECORDS, ";");
        // Replacing ";id;" with ";" keeps the delimiters intact: ";5;7;" with record 5 no longer
        // recent becomes ";7;".
        for (CallRecord r : records) {
            if (!r.isRecent)
                playedList = playedList.replace(";" + r.getId() + ";", ";");
        }
        prefs.edit().putString(PLAYED_RECORDS, playedList).apply();
        notifyDataSetChanged();
    }

    /**
     * All callbacks receive adapter positions from the bind that set the listener.
     */
    public interface CallHistoryListener {
        void onItemClick(int position);

        void onItemSelected(int position);

        void onMoreClick(int position);

        void onIconClick(int position);
    }

    class CallViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        TextView nameText, phoneText, timeText, durationText, noteText,newBadge;
        ImageView typeIcon;
        View moreButton;
        View itemLayout;
        ImageView profileImage, peopleIcon;
        View iconContainer, iconBack, iconFront;

        CallViewHolder(View view) {
            this(view, false);
        }

        /**
         * Plain rows leave headerText null, because their layout has no header view.
         */
        CallViewHolder(View view, boolean isHeader) {
            super(view);
            if (isHeader)
                headerText = view.findViewById(R.id.text_header);
            nameText = view.findViewById(R.id.text_people_name);
            phoneText = view.findViewById(R.id.text_phone_number);
            timeText = view.findViewById(R.id.text_call_at);
            durationText = view.findViewById(R.id.text_duration);
            noteText = view.findViewById(R.id.text_note);
            typeIcon = view.findViewById(R.id.ic_call_type);
            moreButton = view.findViewById(R.id.btn_more);
            itemLayout = view.findViewById(R.id.item_call);
            profileImage = view.findViewById(R.id.ic_profile);
            peopleIcon = view.findViewById(R.id.ic_people);
            iconBack = view.findViewById(R.id.icon_back);
            iconFront = view.findViewById(R.id.icon_front);
            iconContainer = view.findViewById(R.id.icon_container);
            newBadge=view.findViewById(R.id.text_new);
        }
    }
}
