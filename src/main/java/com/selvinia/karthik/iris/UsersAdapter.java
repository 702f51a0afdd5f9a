/*
 * Shows contacts with a name filter, a tap to open a chat and a long-press menu. data is the full
 * list and contactListFiltered is what is displayed; both start as the same list instance. The
 * unread dot is driven by the text after the first dot of each user's Unread string. Deleting a
 * contact removes their Chats/<me>/<other> node and the row from both lists.
 */
package com.selvinia.karthik.iris;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.mViewholder> implements Filterable {
    List<Users> data = Collections.emptyList();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Rows currently shown. Binding, clicks and item count all use this list, not data.
     */
    private List<Users> contactListFiltered = Collections.emptyList();
    DatabaseReference reference;
    private FirebaseUser user;
    private ArrayList<String> userList = new ArrayList<>();


    public UsersAdapter(Context context, List<Users> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.contactListFiltered = data;
        reference = FirebaseDatabase.getInstance().getReference().child("Chats");
        user = FirebaseAuth.getInstance().getCurrentUser();
    }

    @NonNull
    @Override
    public mViewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.userslist, parent, false);
        mViewholder holder = new mViewholder(view);

        return holder;

    }

    @Override
    public void onBindViewHolder(@NonNull UsersAdapter.mViewholder holder, final int position) {

        final Users userProfile = contactListFiltered.get(position);
        holder.textView.setText(userProfile.Username);

        Picasso.with(holder.circleImageView.getContext()).load(userProfile.Thumb_Image).placeholder(R.drawable.ic_account_circle_black).into(holder.circleImageView);
        String unread = userProfile.Unread;
        // Splits on a literal dot (escaped for the regex). For example, "x.yes" gives ["x",
        // "yes"]: "yes" shows the indicator and "no" hides it. Any other value leaves the
        // visibility a recycled view already had.
        String[] split = unread.split("\\.");
        Log.d("value", "onBindViewHolder: " + split[1]);
        if (split[1].equals("yes")) {
            holder.unreadMessage.setVisibility(View.VISIBLE);
        } else if (split[1].equals("no")) {
            holder.unreadMessage.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return contactListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String charString = constraint.toString();
                // An empty query restores the full list.
                if (charString.isEmpty()) {
                    contactListFiltered = data;
                } else {
                    List<Users> filteredList = new ArrayList<>();
                    // Each filter run starts from the full list, so narrowing or widening the
                    // query both work.
                    for (Users row : data) {

                        // case-insensitive match on the user name
                        if (row.Username.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    contactListFiltered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.count = contactListFiltered.size();
                filterResults.values = contactListFiltered;
                Log.d("VALUES", filterResults.values.toString());
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast expects an ArrayList. The empty-query case hands back data itself, so
                // data's type matters here.
                contactListFiltered = (ArrayList<Users>) results.values;

                notifyDataSetChanged();
            }
        };
    }

    ArrayList<String> getUserList() {
        return userList;
    }

    public class mViewholder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView textView;
        CircleImageView circleImageView;
        ImageView unreadMessage;
        TextView emptyView;

        public mViewholder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.userNameText);
            circleImageView = itemView.findViewById(R.id.userProfile);
            unreadMessage = itemView.findViewById(R.id.unreadMessage);
            emptyView = itemView.findViewById(R.id.empty_View_Text);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.d("Click", "onClick: " + getLayoutPosition());
            // The layout position indexes the filtered list, so it matches what the user sees.
            Users row = contactListFiltered.get(getLayoutPosition());
            String userName = row.Username;
            String otherID = row.UID;
            String otherUsername = row.Username;
            String otherImage = row.Image;
            // ChatActivity gets the contact's name, uid and full image.
            Intent intent = new Intent(v.getContext(), ChatActivity.class);
            intent.putExtra("UserName", userName);
            intent.putExtra("otherID", otherID);
            intent.putExtra("Picture", otherImage);
            Log.d("onClick", "click " + otherUsername);
            v.getContext().startActivity(intent);

        }

        @Override
        public boolean onLongClick(final View v) {
            // The dialog's which index maps to these options: 0 opens the profile and 1 deletes.
            final CharSequence[] options = {"View", "Delete"};
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle("Select an Option");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Users row = contactListFiltered.get(getLayoutPosition());
                    final String otherID = row.UID;
                    if (which == 0) {
                        Intent intent = new Intent(v.getContext(), ViewActivity.class);
                        intent.putExtra("ID", otherID);
                        v.getContext().startActivity(intent);
                    } else if (which == 1) {
                        String userID = user.getUid();
                        // Removes the chat node under the current user for this contact.
                        reference.child(userID).child(otherID).removeValue();
                        contactListFiltered.remove(row);
                        // Removing from both lists keeps the row from coming back when the filter
                        // is cleared.
                        data.remove(row);
                        notifyDataSetChanged();
                    }
                }
            });
            builder.show();
            return true;
        }
    }
}
