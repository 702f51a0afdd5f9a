/*
 * Feeds a RecyclerView with Users rows and turns row taps into Firebase Realtime Database edits,
 * with the behavior picked by the type string given to the constructor. The constructor keeps the
 * list and type, builds the database references and, when a group ID is passed, starts one-time
 * reads for the group's admin name and the signed-in user's username. Each holder finds its item
 * in contactListFiltered by layout position. A tap on a "contacts" or "request" row opens a dialog
 * whose choice writes or removes nodes, and a long press on a "groupList" row offers View, plus
 * Remove for the admin.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.List;

/**
 * ListAdapter Class - Supports 3 list types:-
 * 1. Contacts
 * 2. Group Chat Description
 * 3. Request
 */

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.mViewholder> {

    //List of contacts
    List<Users> data=Collections.emptyList();
    /**
     * Backs every row: binding, the item count and all click dialogs index into this list, and the
     * constructor points it at the same List object as data.
     */
    private List<Users> contactListFiltered=Collections.emptyList();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Selects row behavior: the handlers compare it with "contacts", "request" and "groupList", so
     * any other value gives rows with no dialog, and it must not be null because equals is called
     * on it.
     */
    private String className;

    //firebase reference variables and objects
    DatabaseReference reference,groupReference,chats;
    /**
     * Read once in the constructor; its UID is the current user's end of every contact, request
     * and chat path written here.
     */
    private FirebaseUser user;
    /**
     * Set only when the constructor gets a non-null group ID; username and admin arrive later from
     * asynchronous reads, so either may still be null when a row is long-pressed.
     */
    private String username, groupID, admin;

    /**
     * Handles its own taps and long presses, looking up the row's Users item when the event
     * happens rather than storing it at bind time.
     */
    public class mViewholder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        TextView textView,emptyView;
        CircleImageView circleImageView;

        /**
         * Registering the holder as both listeners routes every row built by onCreateViewHolder to
         * onClick and onLongClick below.
         */
        private mViewholder(View itemView) {
            super(itemView);
            textView=itemView.findViewById(R.id.userNameText);
            circleImageView=itemView.findViewById(R.id.userProfile);
            emptyView=itemView.findViewById(R.id.empty_View_Text);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
        /**
         * Shows a two-option dialog for "contacts" and "request" rows; a tap on a "groupList" row
         * does nothing.
         */
        @Override
        public void onClick(final View view) {

            if(className.equals("contacts")){
                //Possible actions
                final CharSequence Options[] = new CharSequence[]{"Message","Remove"};
                final AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
                builder.setTitle("Select an Option");
                builder.setItems(Options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        Log.d("Click", "onClick: "+getLayoutPosition());
                        // The position is read when an option is chosen, not when the row was
                        // tapped, so the item is whatever sits at that position once the dialog
                        // closes.
                        Users current=contactListFiltered.get(getLayoutPosition());
                        final String name=current.Username;
                        final String uid=current.UID;
                        final String image=current.Image;

                        //When selected message
                        if(which==0){
                            //starts the chat activity with the username, otherID and picture as intent extras and finishes the contacts activity
                            Intent intent=new Intent(view.getContext(), ChatActivity.class);
                            intent.putExtra("UserName", name);
                            intent.putExtra("otherID", uid);
                            intent.putExtra("Picture", image);
                            Log.d("onClick", "click "+name);
                            // The adapter's context is then cast to ContactsActivity and finished,
                            // so the contacts type needs a ContactsActivity context.
                            view.getContext().startActivity(intent);
                            ((ContactsActivity) context).finish();
                        }
                        //deletes contact from contact list
                        else if(which==1){
                            // Removal is mirrored: each user's entry under the other's Contacts
                            // node goes, and so does the chat node in each direction under Chats,
                            // as four separate writes.
                            reference.child(user.getUid()).child("Contacts").child(uid).removeValue();
                            reference.child(uid).child("Contacts").child(user.getUid()).removeValue();
                            chats.child(user.getUid()).child(uid).removeValue();
                            chats.child(uid).child(user.getUid()).removeValue();
                            // Rebinds all rows from contactListFiltered, which this handler does
                            // not modify.
                            notifyDataSetChanged();
                            Toast.makeText(view.getContext(),"CONTACT REMOVED",Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.show();

            }
            //handles contact requests
            else if(className.equals("request")){
                //possible actions
                final CharSequence Options[]=new CharSequence[]{"Accept","Reject"};
                final AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
                builder.setTitle("Select an Option");
                builder.setItems(Options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Name and ID of the current person
                        Users current=contactListFiltered.get(getLayoutPosition());
                        final String name=current.Username;
                        final String uid=current.UID;

                        Log.d("Click", "onClick: "+getLayoutPosition()+name);
                        //Wants to accept person
                        if(which==0){
                            // Accepting adds each user to the other's Contacts with the UID as
                            // value, and deletes the pending entry under the current user's
                            // Request node.
                            reference.child(user.getUid()).child("Contacts").child(uid).setValue(uid);
                            reference.child(user.getUid()).child("Request").child(uid).removeValue();
                            reference.child(uid).child("Contacts").child(user.getUid()).setValue(user.getUid());
                            Toast.makeText(view.getContext(),"CONTACT ADDED",Toast.LENGTH_LONG).show();
                            notifyDataSetChanged();

                        }
                        //Wants to reject person
                        else if(which==1){
                            // Rejecting only deletes the request entry; no contact entry is
                            // written for either user.
                            reference.child(user.getUid()).child("Request").child(uid).removeValue();
                            Toast.makeText(view.getContext(),"CONTACT REJECTED",Toast.LENGTH_LONG).show();
                            notifyDataSetChanged();
                        }
                    }
                });
                builder.show();
            }
        }

        /**
         * Unlike onClick, the item is captured when the press happens, so the dialog acts on that
         * row even if positions shift before a choice is made.
         */
        @Override
        public boolean onLongClick(final View v) {
            //Long click not supported by Contacts and requests
            if(className.equals("groupList")){
                //Name and ID of the current person
                final Users current=contactListFiltered.get(getLayoutPosition());

                //Admin can view or remove person
                //Other members can only view
                CharSequence[] Options;
                // Remove is offered only when the loaded username equals admin; for example, while
                // username is still null, or admin is null and username is "bob", only View is
                // shown.
                if (username == null || !username.equals(admin))
                    Options = new CharSequence[]{"View"};
                else
                    Options = new CharSequence[]{"View", "Remove"};

                final AlertDialog.Builder builder=new AlertDialog.Builder(v.getContext());
                builder.setTitle("Select an Option");
                builder.setItems(Options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //Name and ID of the current person
                        final String name=current.Username;
                        final String uid=current.UID;

                        Log.d("Click", "onClick: "+getLayoutPosition()+name);
                        // Matching on the label instead of the index keeps the check right whether
                        // the dialog holds one option or two.
                        if(Options[which].equals("Remove")){
                            // Both membership links go: GroupChats/<uid>/<groupID> and
                            // GroupChats/<groupID>/<uid>.
                            groupReference.child("GroupChats").child(uid).child(groupID).removeValue();
                            groupReference.child("GroupChats").child(groupID).child(uid).removeValue();
                            Toast.makeText(v.getContext(), "REMOVED", Toast.LENGTH_LONG).show();
                            notifyDataSetChanged();
                        }
                        else if(Options[which].equals("View")){
                            Intent intent=new Intent(v.getContext(),ViewActivity.class);
                            intent.putExtra("ID",current.UID);
                            v.getContext().startActivity(intent);
                        }

                    }
                });
                builder.show();
            }
            // Returning true marks the long press as handled for every type, including contacts
            // and request rows, where no dialog opens.
            return true;
        }


    }

    /**
     * With a null groupID, the group fields stay unset and a groupList long press can offer only
     * View.
     */
    public ListAdapter(Context context, List<Users> data,String type, String groupID){
        this.context=context;
        inflater=LayoutInflater.from(context);
        this.data=data;
        className=type;
        contactListFiltered=data;
        reference = FirebaseDatabase.getInstance().getReference().child("Contacts");
        chats = FirebaseDatabase.getInstance().getReference().child("Chats");
        groupReference= FirebaseDatabase.getInstance().getReference();
        user = FirebaseAuth.getInstance().getCurrentUser();

        //handles group chats descriptions
        if(groupID!=null){
            // The Admin value is stored whenever the database answers, which may be after rows are
            // shown; a cancelled read leaves admin null.
            groupReference.child("Groups").child(groupID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    admin = dataSnapshot.child("Admin").getValue(String.class);
                    Log.d("Value", "onDataChangeAdmin: "+admin);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
            // Username is read so it can be compared with admin; a cancelled read also leaves it
            // null.
            groupReference.child("Users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    username = dataSnapshot.child("Username").getValue(String.class);
                    Log.d("Value", "onDataChange: "+username);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
            this.groupID = groupID;
        }
    }
    @Override
    public ListAdapter.mViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.userslist,parent,false);
        mViewholder holder=new mViewholder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ListAdapter.mViewholder holder, int position) {
        Users current=contactListFiltered.get(position);
        holder.textView.setText(current.Username);
        // Picasso shows the placeholder icon until the Thumb_Image URL has loaded into the
        // circular view.
        Picasso.with(holder.circleImageView.getContext()).load(current.Thumb_Image).placeholder(R.drawable.ic_account_circle_black).into(holder.circleImageView);
    }

    @Override
    public int getItemCount() {
        return contactListFiltered.size();
    }


}
