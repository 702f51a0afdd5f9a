/*
 * Lists the users the signed-in account has chats with, sorted so the largest leading chat value
 * comes first. onCreateView hands the adapter the list from getData, which starts empty. A live
 * listener on Chats/<uid> then fills that same list in place. For each chat key it reads
 * Users/<key> once, then merges, sorts and refreshes the adapter. isExist both checks for a
 * duplicate and updates the existing entry. onDestroy detaches the live listener.
 */
package com.selvinia.karthik.iris;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsersFragment extends Fragment
{

    TextView emptyView;
    RecyclerView recyclerView;
    UsersAdapter usersAdapter;

    DatabaseReference chatReference=null;
    ValueEventListener chatListener;
    DatabaseReference userReference=null;

    FirebaseAuth firebaseAuth;
    DatabaseReference removeReference;

    /**
     * Shared between the adapter and every database callback; all changes happen in place on this
     * instance, followed by notifyDataSetChanged.
     */
    List<Users> data = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_users, container ,false);
        firebaseAuth = FirebaseAuth.getInstance();
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.empty_View_Text);

        // getData returns at once with an empty list, so the adapter starts empty and is filled as
        // the callbacks arrive.
        usersAdapter = new UsersAdapter(getActivity(),getData());
        recyclerView.setAdapter(usersAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    private List<Users> getData()
    {
        data = new ArrayList<>();
        // Detaches any listener left from an earlier call, so only one live listener stays on the
        // chats node.
        if (chatListener != null)
            chatReference.removeEventListener(chatListener);

        // The uid of the signed-in user becomes the key under Chats, so this requires a signed-in
        // FirebaseAuth session.
        String id = firebaseAuth.getUid();
        chatReference =FirebaseDatabase.getInstance().getReference().child("Chats").child(id);
        removeReference = FirebaseDatabase.getInstance().getReference().child("Chats").child(id);

        if (chatReference != null)
        {
            chatListener = chatReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // Users whose chat entry is gone drop out of the list
                    for (int index = data.size() - 1; index >= 0; index--)
                        if (!dataSnapshot.hasChild(data.get(index).UID))
                            data.remove(index);
                    // Refreshes right after the removals, before the per-user reads below
                    // complete.
                    usersAdapter.notifyDataSetChanged();

                    for (DataSnapshot chatSnapshot : dataSnapshot.getChildren())
                    {
                        String key = chatSnapshot.getKey();
                        // The chat node's raw value, kept as a string; it becomes the entry's
                        // Unread field and the sort key below.
                        final String unRead=chatSnapshot.getValue().toString();

                        // This field is overwritten on each loop pass; each read captures its own
                        // final unRead, so the callbacks don't mix values.
                        userReference = FirebaseDatabase.getInstance().getReference().child("Users").child(key);

                        if(userReference != null)
                        {
                            userReference.addListenerForSingleValueEvent(new ValueEventListener()
                            {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot)
                                {
                                    String Name = dataSnapshot.child("Username").getValue(String.class);
                                    String ID = dataSnapshot.child("UID").getValue(String.class);
                                    String Image = dataSnapshot.child("Image").getValue(String.class);
                                    String Thumb_Image = dataSnapshot.child("Thumb_Image").getValue(String.class);

                                    Users current = new Users(Name, ID, Thumb_Image, Image, unRead);

                                    // Matches on Username only; when a match exists, isExist
                                    // updates that entry in place instead of adding a duplicate.
                                    if (!isExist(Name, Thumb_Image, unRead))
                                    {
                                        data.add(current);
                                    }

                                    // Re-sorts the whole list after every single-user read,
                                    // because the reads can finish in any order.
                                    Collections.sort(data, new Comparator<Users>()
                                    {
                                        @Override
                                        public int compare(Users a, Users b)
                                        {
                                            // Only the text before the first dot is compared, as a
                                            // string and not a number. For example, "1700.5"
                                            // against "1699.2" compares "1700" with "1699", and
                                            // "1700" is placed first.
                                            String partsA[] = a.getUnread().split("\\.");
                                            String partsB[] = b.getUnread().split("\\.");

                                            String timeA = partsA[0];
                                            String timeB = partsB[0];

                                            // The arguments are reversed so that the larger value
                                            // sorts to the front.
                                            return timeB.compareTo(timeA);
                                        }
                                    });
                                    usersAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        return data;
    }

    boolean isExist(String username, String image, String unread)
    {
        boolean exist = false;
        int index = 0;
        // Scans from the end and breaks on the first match, so index is left pointing at that
        // entry; with no match it ends at -1.
        for (index= data.size()-1 ; index >= 0 ; index--)
        {
            Log.d("Inside", "isExist: " +data.get(index).Username);
            if(data.get(index).Username.equals(username))
            {
                exist = true;
                break;
            }
        }
        // Returns here when nothing matched, before index is used, so the -1 left by the loop is
        // never dereferenced.
        if(!exist)
        {
            return exist;
        }
        // When either field differs, both are overwritten with the fresh values, so the entry
        // reflects the latest chat value and thumbnail.
        if(!data.get(index).Thumb_Image.equals(image) || !data.get(index).Unread.equals(unread))
        {
            data.get(index).Unread = unread;
            data.get(index).Thumb_Image = image;
        }

        return exist;
    }

    @Override
    public void onDestroy()
    {
        // chatReference is set in getData; the null check covers a fragment destroyed before its
        // view was ever created.
        if (chatReference!= null)
            chatReference.removeEventListener(chatListener);
        super.onDestroy();
    }

}
