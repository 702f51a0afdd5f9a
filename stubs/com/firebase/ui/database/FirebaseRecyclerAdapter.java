// Stand-in for FirebaseUI's FirebaseRecyclerAdapter (com.firebase.ui.database): lists a query's children.
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final FirebaseRecyclerOptions<T> options;
    private List<DataSnapshot> snapshots = new ArrayList<>();
    private List<T> items = new ArrayList<>();
    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot data) {
            List<DataSnapshot> newSnapshots = new ArrayList<>();
            List<T> newItems = new ArrayList<>();
            for (DataSnapshot child : data.getChildren()) {
                newSnapshots.add(child);
                newItems.add(options.parser.parseSnapshot(child));
            }
            int oldSize = snapshots.size();
            boolean prefix = newSnapshots.size() >= oldSize;
            for (int i = 0; prefix && i < oldSize; i++) {
                DataSnapshot a = snapshots.get(i), b = newSnapshots.get(i);
                prefix = a.getKey().equals(b.getKey()) && Objects.equals(a.getValue(), b.getValue());
            }
            snapshots = newSnapshots;
            items = newItems;
            // Any change other than an append redraws the whole list. FirebaseUI notifies each
            // changed, moved or removed item separately.
            if (!prefix) notifyDataSetChanged();
            else if (newItems.size() > oldSize) notifyItemRangeInserted(oldSize, newItems.size() - oldSize);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        options.query.addValueEventListener(listener);
    }

    public void stopListening() {
        options.query.removeEventListener(listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, items.get(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}
