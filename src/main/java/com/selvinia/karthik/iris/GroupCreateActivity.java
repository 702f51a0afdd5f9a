/*
 * Lets a signed-in user join an existing group, either by typing its name, admin and password or
 * by opening an invite link that fills in those three fields. The Join handler looks the group up
 * under Groups by name and checks the admin and password against the stored values. It then writes
 * two mirrored membership entries under GroupChats: one keyed by group ID and then user ID, and
 * one keyed by user ID and then group ID. The invite path runs once in onCreate and rejects links
 * older than two hours. The Create button hands off to NewGroupActivity and closes this screen.
 */
package com.selvinia.karthik.iris;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class GroupCreateActivity extends AppCompatActivity{

    Button create,join;
    EditText groupName,groupPassword,adminName;
    DatabaseReference databaseReference;
    FirebaseUser firebaseUser;
    /**
     * Reset to false on each Join tap and set to true when any queried group matches the entered
     * admin and password, so "INCORRECT DETAILS" appears only when nothing matched.
     */
    Boolean flag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        create=findViewById(R.id.createButton);
        join=findViewById(R.id.joinButton);
        groupName=findViewById(R.id.editGName);
        adminName=findViewById(R.id.editAdmin);
        groupPassword=findViewById(R.id.editPassword);

        databaseReference= FirebaseDatabase.getInstance().getReference();
        firebaseUser= FirebaseAuth.getInstance().getCurrentUser();
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(GroupCreateActivity.this,NewGroupActivity.class);
                startActivity(intent);
                finish();
            }
        });
        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Name and admin are lowercased before they are compared, but the password is
                // compared exactly; typing "Family" queries for "family".
                final String Groupname=groupName.getText().toString().toLowerCase();
                final String ADMIN=adminName.getText().toString().toLowerCase();
                final String PASS=groupPassword.getText().toString();
                flag=false;

                // A one-time query for every child of Groups whose Groupname equals the typed
                // name; several groups may share a name, so each result is checked in turn.
                databaseReference.child("Groups").orderByChild("Groupname").equalTo(Groupname).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        for (final DataSnapshot groupSnapshot:dataSnapshot.getChildren()) {
                            String admin=groupSnapshot.child("Admin").getValue(String.class);
                            String password=groupSnapshot.child("Password").getValue(String.class);
                            if(admin.equals(ADMIN)&&password.equals(PASS))
                            {
                                flag=true;
                                final String currentID=firebaseUser.getUid();
                                final String chatID=groupSnapshot.child("GID").getValue(String.class);



                                // Reads the group's member node once to see whether the current
                                // user already has an entry before any membership data is written.
                                databaseReference.child("GroupChats").child(chatID).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if(!dataSnapshot.hasChild(currentID))
                                        {
                                            // The group's node gains a child for this user, and
                                            // the user's node gains a child for this group.
                                            // GroupFragment later splits that second value on ".";
                                            // its part after the dot, "no", hides the unread
                                            // marker.
                                            databaseReference.child("GroupChats").child(chatID).child(currentID).child("user").setValue("no");
                                            databaseReference.child("GroupChats").child(currentID).child(chatID).setValue("11.no");

                                            Toast.makeText(getApplicationContext(),"JOINED GROUP",Toast.LENGTH_LONG).show();
                                            // The screen closes only after a new join; an existing
                                            // membership leaves the form open.
                                            finish();
                                        }

                                        else
                                        {
                                            Toast.makeText(getApplicationContext(),"YOU ARE ALREADY A MEMBER OF THIS GROUP",Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        Toast.makeText(getApplicationContext(),"COULD NOT JOIN GROUP",Toast.LENGTH_LONG).show();
                                    }
                                });


                            }

                        }
                        // Runs right after the loop, before any nested membership read returns, so
                        // it reflects only whether the details matched a group, not whether the
                        // join finished.
                        if(flag==false)
                        {
                            Toast.makeText(getApplicationContext(),"INCORRECT DETAILS",Toast.LENGTH_LONG).show();
                        }


                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(getApplicationContext(),"COULD NOT JOIN GROUP",Toast.LENGTH_LONG).show();
                    }
                });
            }
        });


        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {


                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }


                        if (deepLink != null) {
                            Snackbar.make(findViewById(android.R.id.content), "Click on Join",
                                    Snackbar.LENGTH_SHORT).show();
                            // The parameter holds the group ID and the invite's creation time in
                            // milliseconds, separated by a dot; "g1.5000" gives group "g1" and
                            // time 5000.
                            String uid=deepLink.getQueryParameter("gid");
                            String[] list=uid.split("\\.");

                            final String gid=list[0];
                            final long time=Long.parseLong(list[1]);

                            // Rejects invites created more than two hours (2 × 3,600,000 =
                            // 7,200,000 ms) before now; a timestamp exactly on that boundary still
                            // passes because the test is strictly less than.
                            if(time < ( System.currentTimeMillis() - (2 * ONE_HOUR))){
                                Toast.makeText(getApplicationContext(),"INVITE EXPIRED",Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // Copies the invited group's stored name, admin and password into
                                // the form, so tapping Join runs the normal verification with
                                // them.
                                databaseReference.child("Groups").child(gid).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        groupName.setText(dataSnapshot.child("Groupname").getValue(String.class));
                                        adminName.setText(dataSnapshot.child("Admin").getValue(String.class));
                                        groupPassword.setText(dataSnapshot.child("Password").getValue(String.class));

                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });


                            }
                        }
                        else {
                            // Reached on an ordinary launch without a dynamic link; the form stays
                            // empty.
                            Log.d("Error", "getDynamicLink: no link found");
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("Error", "getDynamicLink:onFailure", e);
                    }
                });
    }
    /**
     * 60 × 60 × 1000 = 3,600,000 milliseconds, which fits in int range before widening to long.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000;
}
