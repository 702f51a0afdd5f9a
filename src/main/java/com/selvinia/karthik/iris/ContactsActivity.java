/*
 * Lists either the signed-in user's contacts or their incoming requests, chosen by the "Class"
 * intent extra. getData attaches a persistent listener to Contacts/<uid>/Contacts or
 * Contacts/<uid>/Request; on each change it drops rows whose UID is no longer a child, then reads
 * Users/<key> once for every child key and adds a row for each username not yet shown. The list is
 * shared with ListAdapter, which is notified after each change, and onDestroy detaches the
 * persistent listener.
 */
package com.selvinia.karthik.iris;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends AppCompatActivity {

    RecyclerView contactList;
    ListAdapter listAdapter;
    TextView emptyView;
    /**
     * Filled only by the callbacks in getData; the adapter holds the same list object.
     */
    List<Users> data=null;
    DatabaseReference userReference,contactReference;
    String className;
    FirebaseAuth firebaseAuth;
    /**
     * Kept so onDestroy can remove exactly this listener.
     */
    ValueEventListener contactListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // Expected to be "contacts" or "request"; any other value attaches no listener and leaves
        // the list empty.
        className=getIntent().getExtras().getString("Class");
        contactList=findViewById(R.id.contactList);
        emptyView=findViewById(R.id.empty_View_Contact);
        // The mode is passed on to ListAdapter as well.
        listAdapter =new ListAdapter(this,getData(),className,"");
        contactList.setAdapter(listAdapter);
        contactList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }



    private List<Users> getData()
    {
        data = new ArrayList<>();
        firebaseAuth=FirebaseAuth.getInstance();

        // Keys under Contacts are user ids; this user's subtree holds the Contacts and Request
        // children read below.
        String uid=firebaseAuth.getUid();
        contactReference= FirebaseDatabase.getInstance().getReference().child("Contacts").child(uid);
        if(className.equals("contacts")) {
            contactReference = contactReference.child("Contacts");
            if(contactReference!=null) {
                // Fires once with the current data and again on every change under
                // Contacts/<uid>/Contacts.
                contactListener = contactReference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Contacts removed from the database drop out of the list
                        for (int i = data.size() - 1; i >= 0; i--)
                            if (!dataSnapshot.hasChild(data.get(i).UID))
                                data.remove(i);
                        listAdapter.notifyDataSetChanged();

                        // Each child key is a user id whose profile is read once from Users/<key>;
                        // rows appear in the order these reads return.
                        for (DataSnapshot snap : dataSnapshot.getChildren()) {
                            String key = snap.getKey();
                            userReference = FirebaseDatabase.getInstance().getReference().child("Users").child(key);
                            if (userReference != null) {
                                userReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        String name, ID, thumb, url, status;
                                        name = dataSnapshot.child("Username").getValue(String.class);
                                        ID = dataSnapshot.child("UID").getValue(String.class);
                                        url = dataSnapshot.child("Image").getValue(String.class);
                                        thumb = dataSnapshot.child("Thumb_Image").getValue(String.class);
                                        // Status is fixed at "0" for every row built here.
                                        status = "0";
                                        Users info = new Users(name, ID, thumb, url, status);
                                        // Duplicates are decided by Username only, so re-fetches
                                        // on each change do not repeat rows.
                                        if (!isExist(name)) {
                                            data.add(info);
                                        }
                                        listAdapter.notifyDataSetChanged();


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

        }
        else if(className.equals("request"))
        {

            // Same flow as the contacts branch, on the Request child into which ChatListActivity
            // writes a requester's uid.
            contactReference=contactReference.child("Request");

            contactListener = contactReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Requests accepted or rejected drop out of the list
                    for (int i = data.size() - 1; i >= 0; i--)
                        if (!dataSnapshot.hasChild(data.get(i).UID))
                            data.remove(i);
                    listAdapter.notifyDataSetChanged();

                    for (DataSnapshot snap : dataSnapshot.getChildren()) {
                        String key = snap.getKey();
                        userReference = FirebaseDatabase.getInstance().getReference().child("Users").child(key);
                        if (userReference != null) {
                            userReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    String name, ID, thumb, url, status;
                                    name = dataSnapshot.child("Username").getValue(String.class);
                                    ID = dataSnapshot.child("UID").getValue(String.class);
                                    url = dataSnapshot.child("Image").getValue(String.class);
                                    thumb = dataSnapshot.child("Thumb_Image").getValue(String.class);
                                    status = "0";
                                    Users info = new Users(name, ID, thumb, url, status);
                                    if (!isExist(name)) {
                                        data.add(info);
                                    }
                                    listAdapter.notifyDataSetChanged();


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

    /**
     * Returns true as soon as a row with an equal Username is found; each row compared is logged
     * at debug level under the tag "Inside".
     */
    boolean isExist(String name){
        boolean exist=false;
        for(int i=data.size()-1;i>=0;i--) {
            Log.d("Inside", "isExist: "+data.get(i).Username);
            if (data.get(i).Username.equals(name)) {
                exist = true;
                break;
            }
        }
        return exist;
    }
    @Override
    public void onDestroy() {
        // In both modes contactReference is the node the listener was added to, so this detaches
        // it; the one-time Users reads need no removal.
        if(contactReference!=null) {
            contactReference.removeEventListener(contactListener);
        }
        super.onDestroy();

    }


}
