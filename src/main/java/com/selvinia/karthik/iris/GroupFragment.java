/*
 * Lists the groups the current user belongs to and keeps them current with a persistent listener
 * on the user's node under GroupChats. On each change it drops entries whose group ID is no longer
 * a child of that node. It then reads each remaining group once from Groups and either adds it or
 * updates its unread value and thumbnail in place, re-sorting after each read. The fragment and
 * its adapter share one list object, so edits made by either are seen by both. Tapping a row opens
 * the group chat; a long press offers viewing the group or leaving it.
 */
package com.selvinia.karthik.iris;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupFragment extends Fragment{
    RecyclerView recyclerViewGroup;
    GroupsAdapter groupsAdapter;
    DatabaseReference databaseReference;
    FirebaseAuth firebaseAuth;
    /**
     * uname comes from a one-time read of the user's Username and stays null until that read
     * returns, so any screen opened before then receives null.
     */
    String uid,uname;
    TextView emptyView;
    DatabaseReference chatReference=null;
    DatabaseReference groupReference=null;
    DatabaseReference removeReference;
    /**
     * Created in getData and handed to the adapter, which keeps this same reference as both its
     * data and contactListFiltered.
     */
    List<GroupData> data=null;
    /**
     * Kept so the persistent listener can be removed before getData attaches a new one, and again
     * in onDestroy.
     */
    ValueEventListener chatListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_group,container,false);
        firebaseAuth= FirebaseAuth.getInstance();
        recyclerViewGroup=view.findViewById(R.id.recyclerViewGroup);
        emptyView=view.findViewById(R.id.empty_View_Text);
        uid=firebaseAuth.getUid();
        databaseReference= FirebaseDatabase.getInstance().getReference();
        databaseReference.child("Users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                uname=dataSnapshot.child("Username").getValue(String.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // getData returns an empty list at once; rows appear only as the database callbacks fill
        // it and call notifyDataSetChanged.
        groupsAdapter=new GroupsAdapter(getActivity(),getData());
        recyclerViewGroup.setAdapter(groupsAdapter);
        recyclerViewGroup.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    private List<GroupData> getData() {

        data=new ArrayList<>();
        // Detaching the old listener first keeps two listeners from feeding the same list when
        // getData runs again.
        if(chatListener!=null)
            chatReference.removeEventListener(chatListener);
        chatReference = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(uid);
        removeReference = FirebaseDatabase.getInstance().getReference().child("GroupChats").child(uid);



        if(chatReference!=null)
        {
            // The listener fires once with the current data and again on every change under
            // GroupChats/uid, such as a join, a leave or a new unread value.
            chatListener=chatReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataList) {
                    // Groups this user has left or was removed from drop out of the list
                    for(int index = data.size() - 1; index >= 0; index--)
                        if(!dataList.hasChild(data.get(index).GID))
                            data.remove(index);
                    // Refreshes the rows right after removals, before the per-group reads below
                    // return.
                    groupsAdapter.notifyDataSetChanged();

                    // Each child key is a group ID and its value is the unread string for this
                    // user, such as "11.no" as written on joining.
                    for(DataSnapshot groupSnapshot : dataList.getChildren()){
                        String groupID= groupSnapshot.getKey();
                        final String unread=groupSnapshot.getValue().toString();
                        groupReference= FirebaseDatabase.getInstance().getReference().child("Groups").child(groupID);
                        if(groupReference!=null)
                        {
                            // Runs one read per group on every change; the callbacks can arrive in
                            // any order, which is why each one re-sorts the whole list.
                            groupReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    String gName= dataSnapshot.child("Groupname").getValue(String.class);
                                    String admin= dataSnapshot.child("Admin").getValue(String.class);
                                    String pass= dataSnapshot.child("Password").getValue(String.class);
                                    String gid= dataSnapshot.child("GID").getValue(String.class);
                                    String Image= dataSnapshot.child("Image").getValue(String.class);
                                    String Thumb_Image= dataSnapshot.child("Thumb_Image").getValue(String.class);

                                    GroupData groupData = new GroupData(gName,pass,admin,gid,Thumb_Image,Image,unread);
                                    // isExist both tests for and updates an existing entry, so a
                                    // changed unread value or thumbnail refreshes its row without
                                    // adding a duplicate.
                                    if(!isExist(gid, Thumb_Image, unread)) {
                                        data.add(groupData);
                                    }
                                    // Sorts by the part of the unread string before the first dot,
                                    // compared as text in descending order; with prefixes "20" and
                                    // "10", the "20" entry comes first.
                                    Collections.sort(data, new Comparator<GroupData>() {
                                        @Override
                                        public int compare(GroupData o1, GroupData o2) {
                                            String time1=o1.getUnread().split("\\.")[0];
                                            String time2=o2.getUnread().split("\\.")[0];
                                            return time2.compareTo(time1);
                                        }
                                    });
                                    groupsAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError)
                                {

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

    /**
     * Returns true if an entry with this group ID exists, first copying in the new thumbnail and
     * unread value when either differs; false tells the caller to add the entry. The parameter
     * named Image is compared with and stored into Thumb_Image.
     */
    boolean isExist(String gid,String Image,String unreadMessage)
    {
        for(int index = data.size() - 1; index >= 0; index--)
        {
            Log.d("Inside", "isExist: "+data.get(index).GID);
            if(data.get(index).GID.equals(gid))
            {
                if(data.get(index).Thumb_Image.equals(Image) && data.get(index).Unread.equals(unreadMessage))
                {
                    return true;
                }
                else
                {
                    data.get(index).Unread = unreadMessage;
                    data.get(index).Thumb_Image = Image;
                    return true;
                }
            }
        }
        return false;
    }


    public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.mViewholder> {
        List<GroupData> data= Collections.emptyList();
        private Context context;
        private LayoutInflater inflater;
        private List<GroupData> contactListFiltered = Collections.emptyList();
        DatabaseReference reference;
        private FirebaseUser user;
        private ArrayList<String> userList=new ArrayList<>();
        public GroupsAdapter(Context context, List<GroupData> data)
        {
            this.context=context;
            inflater=LayoutInflater.from(context);
            this.data=data;
            // Both lists are the list object the fragment fills, so getItemCount and the click
            // handlers see every update the fragment makes.
            this.contactListFiltered = data;

            reference= FirebaseDatabase.getInstance().getReference().child("GroupChats");
            user= FirebaseAuth.getInstance().getCurrentUser();

        }

        @NonNull
        @Override
        public mViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=inflater.inflate(R.layout.userslist,parent,false);
            mViewholder holder=new mViewholder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(mViewholder holder, int position) {
            GroupData cur= contactListFiltered.get(position);
            holder.textView.setText(cur.Groupname);
            Picasso.with(holder.circleImageView.getContext()).load(cur.Thumb_Image).placeholder(R.drawable.ic_account_circle_black).into(holder.circleImageView);
            // The unread string must contain a dot, since index 1 is read. "yes" shows the marker,
            // "no" hides it, and any other value leaves the recycled view's earlier visibility.
            String[] split = cur.Unread.split("\\.");
            String flag = split[1];
            Log.d("value", "onBindViewHolder: "+flag);
            if(flag.equals("yes"))
            {

                holder.unreadMessage.setVisibility(View.VISIBLE);
            }

            else if(flag.equals("no")){
                holder.unreadMessage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount()
        {
            return contactListFiltered.size();
        }

        public class mViewholder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener
        {
            TextView textView;
            CircleImageView circleImageView;
            ImageView unreadMessage;
            TextView emptyView;
            public mViewholder(View itemView)
            {
                super(itemView);
                textView=itemView.findViewById(R.id.userNameText);
                circleImageView=itemView.findViewById(R.id.userProfile);
                unreadMessage=itemView.findViewById(R.id.unreadMessage);
                emptyView=itemView.findViewById(R.id.empty_View_Text);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                Log.d("Click", "onClick: "+getLayoutPosition());
                GroupData cur=contactListFiltered.get(getLayoutPosition());
                String groupName= cur.Groupname;
                String gid=cur.GID;
                String image=cur.Image;
                // The chat screen receives the group name, the current user's name, the group ID
                // and the full-size image URL.
                Intent chatActivityIntent=new Intent(v.getContext(),GroupActivity.class);
                chatActivityIntent.putExtra("GroupName",groupName);
                chatActivityIntent.putExtra("curUser",uname);
                chatActivityIntent.putExtra("GroupID",gid);
                chatActivityIntent.putExtra("Picture",image);


                Log.d("onClick","click "+groupName);

                v.getContext().startActivity(chatActivityIntent);
            }



            @Override
            public boolean onLongClick(final View v) {
                final CharSequence[] options = {"View", "Leave"};
                AlertDialog.Builder menu = new AlertDialog.Builder(v.getContext());
                menu.setTitle("Select an Option");
                menu.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GroupData cur = contactListFiltered.get(getLayoutPosition());

                        String gID = cur.GID;

                        // which is the index of the chosen option: 0 for "View", 1 for "Leave".
                        if(which == 0)
                        {
                            Intent viewIntent = new Intent(v.getContext(),GroupViewActivity.class);
                            viewIntent.putExtra("groupAdmin", cur.admin);
                            viewIntent.putExtra("groupID", cur.GID);
                            viewIntent.putExtra("groupName", cur.Groupname);
                            viewIntent.putExtra("username", uname);
                            viewIntent.putExtra("password", cur.groupPassword);
                            v.getContext().startActivity(viewIntent);
                        }
                        else if(which == 1)
                        {
                        String uid = user.getUid();
                        // Deletes both mirrored membership entries made on joining: the group
                        // under the user's node and the user under the group's node.
                        reference.child(uid).child(gID).removeValue();
                        reference.child(gID).child(uid).removeValue();
                        // Clearing the shared list empties every row at once; the persistent
                        // listener then fires for the removal and reads back the groups the user
                        // still belongs to.
                        contactListFiltered.clear();
                        data.clear();
                            notifyDataSetChanged();
                    }}
                });
                menu.show();

                // Returning true marks the long press as handled, so the ordinary click does not
                // also fire.
                return true;
            }


        }
    }



    @Override
    public void onDestroy() {
        // Detaching the persistent listener stops it from updating the list and adapter after the
        // fragment is destroyed.
        if(chatReference != null)
            chatReference.removeEventListener(chatListener);
        super.onDestroy();
    }
}
