/*
 * Shows one user's profile, picked by the "ID" intent extra, and offers to open a chat with that
 * user. A live listener on Users/<id> keeps the name and picture current while the screen is open.
 * It also stores Name and Image, which the message button later sends to ChatActivity. onDestroy
 * detaches the listener from the same child node.
 */
package com.selvinia.karthik.iris;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

public class ViewActivity extends AppCompatActivity
{
    String Name, Image;

    TextView displayName;
    ImageView displayPicture;
    Button displayMessage;

    DatabaseReference databaseReference;
    ValueEventListener databaseListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        displayPicture = findViewById(R.id.settingsDP);
        displayName = findViewById(R.id.settingsName);
        displayMessage = findViewById(R.id.messageContact);

        databaseReference = FirebaseDatabase.getInstance().getReference().child("Users");
        // Requires the launching intent to carry extras containing "ID"; getExtras returns null
        // otherwise and the call fails.
        final String userID =getIntent().getExtras().getString("ID");

        databaseListener = databaseReference.child(getID()).addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                Name = dataSnapshot.child("Username").getValue(String.class);
                Image = dataSnapshot.child("Image").getValue(String.class);

                displayName.setText(Name);

                if(Image != null)
                {
                    // An Image value of "Default" skips loading, so the view keeps whatever the
                    // layout gives it.
                    if (!Image.equals("Default"))
                    {
                        // The placeholder shows while Picasso fetches the image URL.
                        Picasso.with(getApplicationContext()).load(Image).placeholder(R.drawable.ic_account_circle_black).into(displayPicture);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {

            }
        });

        displayMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent message= new Intent(ViewActivity.this, ChatActivity.class);

                // Name and Image stay null if the button is pressed before the first onDataChange
                // arrives.
                message.putExtra("UserName", Name);
                message.putExtra("otherID", userID);
                message.putExtra("Picture",Image);

                startActivity(message);
                // Finishes this screen, so going back from the chat does not return to this
                // profile.
                finish();
            }
        });
    }

    String getID()
    {
        Log.d("log", "getID: "+getIntent().getExtras().getString("ID"));
        // Reads the extra again on each call rather than caching it, so onCreate and onDestroy
        // resolve the same child key.
        return getIntent().getExtras().getString("ID");
    }

    @Override
    protected void onDestroy()
    {
        // The listener was registered on the user's child node, so it must be removed there
        databaseReference.child(getID()).removeEventListener(databaseListener);
        super.onDestroy();
    }
}
