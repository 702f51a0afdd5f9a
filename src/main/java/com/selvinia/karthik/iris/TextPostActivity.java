/*
 * Creates a text post and closes. It reads the user's Username once from the Realtime Database. On
 * tap, it checks that title and body are non-empty and that the name has loaded. It then writes
 * the post to a Firestore collection named by the user's uid and adds an index entry in "Posts"
 * pointing at it. The written fields are what SocialFragment reads: Title, Info, Votes as text,
 * the Text flag, Time, Name and a field keyed by the author's uid.
 */
package com.selvinia.karthik.iris;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class TextPostActivity extends AppCompatActivity {
    EditText textTitle;
    EditText textInfo;
    Button buttonPost;
    String userID;
    CollectionReference postReference;
    CollectionReference userReference;
    Long time;
    DatabaseReference databaseReference;
    /**
     * Null until the Username read completes. Posting is refused while it is null.
     */
    String Name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_post);
        textTitle = findViewById(R.id.editTitle);
        textInfo = findViewById(R.id.editInfo);
        buttonPost = findViewById(R.id.buttonPost);

        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        postReference = FirebaseFirestore.getInstance().collection("Posts");
        userReference = FirebaseFirestore.getInstance().collection(userID);
        databaseReference = FirebaseDatabase.getInstance().getReference().child("Users").child(userID);
        // A single read. If it is cancelled, Name stays null and every post attempt shows the
        // retry message.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Name = dataSnapshot.child("Username").getValue(String.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        buttonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tTitle = textTitle.getText().toString().trim();
                String tInfo = textInfo.getText().toString().trim();
                if (tTitle.equals("") || tInfo.equals("")) {
                    Toast.makeText(getApplicationContext(), "FIELDS CANNOT BE EMPTY", Toast.LENGTH_LONG).show();
                } else if (Name == null) {
                    Toast.makeText(getApplicationContext(), "NAME NOT LOADED YET, TRY AGAIN", Toast.LENGTH_LONG).show();
                } else {
                    // document() only generates a new id; nothing is written until set is called
                    // below.
                    String id = userReference.document().getId();
                    time = System.currentTimeMillis();

                    Map<String, Object> postInfo = new HashMap<>();
                    postInfo.put("Title", tTitle);
                    postInfo.put("Info", tInfo);
                    // Votes starts at "1", paired with the author's uid field below, so the post
                    // starts out liked by its author in the feed.
                    postInfo.put("Votes", "1");
                    postInfo.put("Text", true);
                    postInfo.put("Time", time);
                    postInfo.put("Name", Name);
                    postInfo.put(userID, userID);
                    userReference.document(id).set(postInfo);

                    Map<String, Object> postEntry = new HashMap<>();
                    postEntry.put("UID", userID);
                    postEntry.put("PID", id);
                    // Index entry with its own generated id. Its UID and PID fields locate the
                    // post document written above.
                    postReference.document().set(postEntry);
                    Toast.makeText(getApplicationContext(), "POST ADDED", Toast.LENGTH_LONG).show();
                    // Neither write is waited on before the confirmation toast and finish.
                    finish();
                }
            }
        });
    }
}
