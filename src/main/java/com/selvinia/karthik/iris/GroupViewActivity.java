/*
 * Shows one group's name, admin and password, all taken from the starting intent's extras, lists
 * the group's members live, and shares an invite link. A listener on GroupChats/<groupID> rebuilds
 * the list on each change. For every child key it issues one single-value read against Users and
 * adds a row when that read returns. The round counter is shared between the outer listener and
 * those reads, so only reads from the newest change may add rows. The live listener is removed in
 * onDestroy.
 */
package com.selvinia.karthik.iris;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.util.ArrayList;
import java.util.List;

/**
 * Group details - name, admin, password, the members from GroupChats/<groupID> and an invite link
 */
public class GroupViewActivity extends AppCompatActivity {

    TextView groupName,groupAdmin,groupPassword;
    RecyclerView memberList;
    Button inviteButton;
    ListAdapter listAdapter;
    /**
     * The adapter is built on this same list object, which the listeners clear and fill.
     */
    List<Users> data=new ArrayList<>();
    DatabaseReference memberReference;
    ValueEventListener memberListener;
    String groupID;
    /**
     * Counts member-list changes. For example, change 1 sets round to 1 and change 2 sets it to 2,
     * so a read started under change 1 finishes with current 1, which is not 2, and returns
     * without adding a row.
     */
    int round=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_view);
        Bundle extras=getIntent().getExtras();
        // The intent must carry groupID, groupName, groupAdmin and password extras.
        groupID=extras.getString("groupID");

        groupName=findViewById(R.id.groupViewName);
        groupAdmin=findViewById(R.id.groupViewAdmin);
        groupPassword=findViewById(R.id.groupViewPassword);
        memberList=findViewById(R.id.groupMembers);
        inviteButton=findViewById(R.id.inviteButton);

        groupName.setText(extras.getString("groupName"));
        groupAdmin.setText(getString(R.string.group_admin,extras.getString("groupAdmin")));
        groupPassword.setText(getString(R.string.group_password,extras.getString("password")));

        listAdapter=new ListAdapter(this,data,"groupList",groupID);
        memberList.setAdapter(listAdapter);
        memberList.setLayoutManager(new LinearLayoutManager(this));

        //Rebuilds the rows on each change; reads from an older change are dropped
        memberReference=FirebaseDatabase.getInstance().getReference().child("GroupChats").child(groupID);
        memberListener=memberReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                final int current=++round;
                // Clearing and notifying first removes the old rows at once, before any member
                // read returns.
                data.clear();
                listAdapter.notifyDataSetChanged();
                // Each child key under GroupChats/<groupID> is used as a user ID.
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    FirebaseDatabase.getInstance().getReference().child("Users").child(snap.getKey())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if(current!=round)
                                        return;
                                    String name=dataSnapshot.child("Username").getValue(String.class);
                                    String ID=dataSnapshot.child("UID").getValue(String.class);
                                    String url=dataSnapshot.child("Image").getValue(String.class);
                                    String thumb=dataSnapshot.child("Thumb_Image").getValue(String.class);
                                    // Rows appear in the order the reads complete, not in key
                                    // order. A user node with no such children gives a row of
                                    // nulls.
                                    data.add(new Users(name,ID,thumb,url,"0"));
                                    listAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        //Shares a dynamic link whose deep link carries gid=<groupID>.<millis>
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String prefix=getString(R.string.dynamic_link_prefix);
                // The millisecond suffix makes links from different clicks differ. For example,
                // group g1 clicked at time 5000 gives gid=g1.5000.
                Uri deepLink=Uri.parse(prefix+"/group?gid="+groupID+"."+System.currentTimeMillis());
                DynamicLink link=FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLink(deepLink).setDomainUriPrefix(prefix).buildDynamicLink();
                Intent share=new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT,link.getUri().toString());
                startActivity(Intent.createChooser(share,getString(R.string.invite_chooser)));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only the live listener is removed here. Single-value reads already issued are not
        // cancelled and can still fire.
        memberReference.removeEventListener(memberListener);
        super.onDestroy();
    }
}
