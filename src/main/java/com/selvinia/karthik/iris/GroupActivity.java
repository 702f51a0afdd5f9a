/*
 * Runs a group chat screen on Firebase Realtime Database and Storage: messages under
 * Messages/<ChatID> are shown live through a FirebaseRecyclerAdapter, and their text is
 * AES-encrypted with a key hashed from the chat ID before it is written and decrypted when it is
 * bound. Sending a message writes an encrypted ChatMessage and updates each member's "user" flag
 * under GroupChats/<ChatID>, which the binder later counts to decide when a message is read.
 * Photos go through a picker, a cropper and a Storage upload, then a message holding the encrypted
 * download URL is written under the key reserved earlier in storagePush. A scheduled task runs
 * every 60 seconds and removes read messages whose timeStamp is more than two hours old, together
 * with their stored image. The adapter listens only between onResume and onPause, and onDestroy
 * shuts the scheduler down.
 */
package com.selvinia.karthik.iris;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements BottomSheet.BottomSheetListener so the bottom sheet opened by extraButton can report
 * the chosen action to onButtonClicked as "photo" or "sketch".
 */
public class GroupActivity extends AppCompatActivity implements BottomSheet.BottomSheetListener {

    RecyclerView recyclerViewList;
    Button extraButton;
    Button sendButton;
    FirebaseRecyclerAdapter<ChatMessage, MessageViewHolder> firebaseRecyclerAdapter;
    LinearLayoutManager linearLayoutManager;
    EditText editText;
    DatabaseReference databaseReference;
    StorageReference storageReference;
    FirebaseUser firebaseUser;
    /**
     * Request code for the image picker; onActivityResult matches it to start cropping.
     */
    int GalleryID = 1;
    /**
     * Filled from intent extras in onCreate, except currentUserID, which comes from the signed-in
     * user; ChatID names both the message node and the Storage folder.
     */
    String Gname,picLink,ChatID,currentUserName,currentUserID;
    /**
     * storagePush is the push key reserved before an image is picked or sketched, and it is used
     * both as the message key and as the Storage file name; imageData holds the download URL and
     * then its encrypted form; clipMessage is shared by the click handlers and holds the last
     * decrypted message.
     */
    String imageData,storagePush,clipMessage;
    LinearLayout replyLayout;
    TextView replyText;
    /**
     * Written by the scheduler thread at the start of each run and read back in that run's query
     * callback to compute the two-hour cutoff.
     */
    long time;
    ScheduledExecutorService scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        // The intent must carry extras, and every getExtras() call in this class dereferences them
        // without a check.
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle(getIntent().getExtras().getString("GroupName"));

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        recyclerViewList = findViewById(R.id.messageRecyclerView);
        sendButton = findViewById(R.id.sendButton);
        storageReference = FirebaseStorage.getInstance().getReference();
        extraButton = findViewById(R.id.extraButton);
        editText = findViewById(R.id.messageText);
        replyLayout = findViewById(R.id.replyLayout);
        replyText = findViewById(R.id.replyText);
        linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end makes the list open at the newest message at the bottom.
        linearLayoutManager.setStackFromEnd(true);
        Gname = getIntent().getExtras().getString("GroupName");
        picLink = getIntent().getExtras().getString("Picture");
        ChatID = getIntent().getExtras().getString("GroupID");
        currentUserName = getIntent().getExtras().getString("curUser");
        // Requires a signed-in user, because getUid is called on the current user straight away.
        currentUserID = firebaseUser.getUid();

        // Only one periodic task is scheduled on this pool.
        scheduler = Executors.newScheduledThreadPool(5);
        // Initial delay 0 and period 60 seconds, so the cleanup runs as soon as the screen opens
        // and once a minute after that until onDestroy.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                time = System.currentTimeMillis();
                // Delete read messages older than two hours
                databaseReference.child("Messages").child(ChatID)
                        .orderByChild("timeStamp").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snap) {
                        if (snap.exists()) {
                            // Cutoff is two hours before the run time: with time = 10,000,000 ms
                            // the cutoff is 10,000,000 − 7,200,000 = 2,800,000, so a message
                            // stamped 2,000,000 qualifies and one stamped 3,000,000 does not.
                            long time = GroupActivity.this.time - 2*60*60*1000;
                            for (DataSnapshot dataSnapshot : snap.getChildren()) {
                                String cutOff = dataSnapshot.child("cutOff").getValue(String.class);
                                String messageTime = dataSnapshot.child("timeStamp").getValue(String.class);
                                String read = dataSnapshot.child("read").getValue(String.class);
                                String isText = dataSnapshot.child("isText").getValue(String.class);
                                Log.d("test", "onDataChange: "+time+" - "+messageTime+" "+read);
                                // Each child needs a numeric timeStamp string for parseLong; a
                                // child with no read value is skipped. Because the binder rewrites
                                // timeStamp when it marks a message read, the two hours count from
                                // the moment of reading.
                                if (Long.parseLong(messageTime) < time && read != null) {
                                    if (read.equals("yes")) {
                                        Log.d("deleting", "onDataChange: "+dataSnapshot.getKey());
                                        // Removing the node also makes the live adapter drop that
                                        // row.
                                        databaseReference.child("Messages").child(ChatID).child(dataSnapshot.getKey()).removeValue();
                                        if (isText != null && isText.equals("image")) {
                                            // The image file is named after the message key,
                                            // matching the ChatID/<storagePush>.jpg path used for
                                            // uploads.
                                            storageReference.child(ChatID).child(dataSnapshot.getKey()+".jpg").delete();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        },0,60, TimeUnit.SECONDS);


        // Copies the "id" child into the model through setId; toString() on it needs that child to
        // be present in every message.
        SnapshotParser<ChatMessage> parser = new SnapshotParser<ChatMessage>() {
            @Override
            public ChatMessage parseSnapshot(@NonNull DataSnapshot dataSnapshot) {
                ChatMessage chatMessage = dataSnapshot.getValue(ChatMessage.class);
                if (chatMessage != null) {
                    Log.d("parsing", "parseSnapshot: "+dataSnapshot.child("id").getValue());
                    chatMessage.setId(dataSnapshot.child("id").getValue().toString());
                }
                return chatMessage;
            }
        };

        // The adapter watches the whole Messages/<ChatID> node, so rows follow push-key order,
        // which Firebase makes chronological.
        DatabaseReference messageRef = databaseReference.child("Messages").child(ChatID);
        FirebaseRecyclerOptions<ChatMessage> options = new FirebaseRecyclerOptions.Builder<ChatMessage>().setQuery(messageRef, parser).build();
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<ChatMessage, MessageViewHolder>(options) {


            @NonNull
            @Override
            public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                return new MessageViewHolder(inflater.inflate(R.layout.messagelist, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull final MessageViewHolder holder, int position, @NonNull final ChatMessage model) {

                // Rows with no message text get no content or read handling, but the click
                // listeners below are still attached.
                if (model.getMessageText() != null) {
                    final String pushID = model.getPushID();
                    // Taken at bind time; it becomes the member's GroupChats stamp and, if the
                    // message turns read, its new timeStamp.
                    final String timeStamp = "" + System.currentTimeMillis();
                    // Messages whose id equals the current user go in the right-hand column, and
                    // all others go on the left.
                    final Boolean yourMessage = model.getID().equals(currentUserID);
                    final String isText = model.getIsText();
                    Log.d("Inside", "onBindViewHolder: " + yourMessage + model.getMessageText()+model.getID());
                    String decrypted = model.getMessageText();
                    final String reply = model.getReplyMessage();

                    // If decryption throws, decrypted keeps the stored ciphertext and that text is
                    // what gets displayed.
                    try {
                        decrypted = decrypt(decrypted,ChatID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Holders are recycled, so both reply views are hidden first and shown again
                    // only when this message has a reply.
                    holder.textReplyRight.setVisibility(View.GONE);
                    holder.textReplyLeft.setVisibility(View.GONE);
                    if (yourMessage) {
                        if (isText.equals("text")) {
                            holder.textViewRight.setText(decrypted);

                            holder.textViewRight.setVisibility(View.VISIBLE);
                            holder.textViewLeft.setVisibility(View.GONE);
                            holder.imageViewRight.setVisibility(View.GONE);
                            holder.imageViewLeft.setVisibility(View.GONE);
                            if (reply != null) {
                                holder.textReplyRight.setText(reply);
                                holder.textReplyRight.setVisibility(View.VISIBLE);
                                holder.textReplyLeft.setVisibility(View.GONE);
                            }
                        } else if (isText.equals("image")) {
                            Log.d("image", "onBindViewHolder: " + decrypted);

                            holder.textViewLeft.setVisibility(View.GONE);
                            holder.textViewRight.setVisibility(View.GONE);
                            holder.imageViewRight.setVisibility(View.VISIBLE);
                            holder.imageViewLeft.setVisibility(View.GONE);
                            // For image messages the decrypted text is a download URL; Picasso
                            // shows the camera placeholder until the image arrives.
                            Picasso.with(getApplicationContext()).load(decrypted)
                                    .placeholder(R.drawable.round_camera_alt_white)
                                    .into(holder.imageViewRight);
                        }
                    } else {
                        if (isText.equals("text")) {

                            String name = model.getIDName();
                            int length = name.length();
                            // The sender name and the message are joined by a newline and only the
                            // name is bolded: for name "Ana", length 3 sets the bold span over
                            // positions 0 to 3, so the text after the newline stays plain.
                            SpannableString str = new SpannableString(name+"\n"+decrypted);
                            str.setSpan(new StyleSpan(Typeface.BOLD),0,length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.textViewLeft.setText(str);
                            holder.textViewLeft.setVisibility(View.VISIBLE);
                            holder.textViewRight.setVisibility(View.GONE);
                            holder.imageViewRight.setVisibility(View.GONE);
                            holder.imageViewLeft.setVisibility(View.GONE);
                            if (reply != null) {
                                holder.textReplyLeft.setText(reply);
                                holder.textReplyLeft.setVisibility(View.VISIBLE);
                                holder.textReplyRight.setVisibility(View.GONE);
                            }
                        } else if (isText.equals("image")) {

                            String name = model.getIDName();
                            int length = name.length();
                            // Image rows on the left show only the bolded sender name in the text
                            // view above the picture.
                            SpannableString str = new SpannableString(name);
                            str.setSpan(new StyleSpan(Typeface.BOLD),0,length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.textViewLeft.setVisibility(View.VISIBLE);
                            holder.textViewRight.setVisibility(View.GONE);
                            holder.imageViewRight.setVisibility(View.GONE);
                            holder.imageViewLeft.setVisibility(View.VISIBLE);
                            holder.textViewLeft.setText(str);
                            Picasso.with(getApplicationContext()).load(decrypted)
                                    .placeholder(R.drawable.round_camera_alt_white)
                                    .into(holder.imageViewLeft);
                        }
                    }
                    // Binding any row records that this user has seen the chat: the member flag
                    // becomes "no", and the user's own entry becomes "<timestamp>.no".
                    databaseReference.child("GroupChats").child(ChatID).child(currentUserID).child("user").setValue("no");
                    databaseReference.child("GroupChats").child(currentUserID).child(ChatID).setValue(timeStamp+".no");


                    // Only messages still marked "no" trigger the member check, so read messages
                    // cost no extra query.
                    if (model.getRead().equals("no")) {
                        // Mark the message read once every member has seen the chat
                        databaseReference.child("GroupChats").child(ChatID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Counts members whose "user" flag is "no". With 3 members all at
                                // "no", count 3 equals getChildrenCount() 3 and the message is
                                // marked read; if one member is still "yes", count 2 falls short
                                // and nothing is written.
                                long count = 0;
                                for (DataSnapshot data : dataSnapshot.getChildren()) {
                                    String msg = data.child("user").getValue(String.class);
                                    // Every member child must have a "user" value, because a null
                                    // msg would throw here.
                                    if (msg.equals("no")) {
                                        count += 1;
                                    }
                                }

                                if (count == dataSnapshot.getChildrenCount()) {
                                    // timeStamp is overwritten before read is set to "yes", which
                                    // restarts the cleanup clock at the time of reading.
                                    databaseReference.child("Messages").child(ChatID).child(pushID).child("timeStamp").setValue(timeStamp);
                                    databaseReference.child("Messages").child(ChatID).child(pushID).child("read").setValue("yes");
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }
                }
                // A tap on an image row opens ImageActivity with the decrypted URL, the chat ID
                // and the message key; a tap on a text row does nothing.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (model.getIsText().equals("text")) {

                        } else if (model.getIsText().equals("image")) {
                            try {
                                // If decryption throws, clipMessage keeps whatever value an
                                // earlier handler left in it.
                                clipMessage = decrypt(model.getMessageText(),ChatID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent j = new Intent(GroupActivity.this, ImageActivity.class);
                            j.putExtra("image_url", clipMessage);
                            j.putExtra("chatID", ChatID);
                            j.putExtra("pushID", model.getPushID());
                            startActivity(j);
                        }
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        // The index of the option the user picks arrives as j in the dialog
                        // callback below.
                        final CharSequence[] options = {"Details", "Reply", "Copy"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                        builder.setTitle("Choose an option");
                        try {
                            // Decrypted once when the menu opens, so Reply and Copy both use the
                            // same plaintext.
                            clipMessage = decrypt(model.getMessageText(), ChatID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int j) {
                                if (j == 0) {

                                    dialogInterface.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                    builder.setTitle("Message details");

                                    // Shows "Read" or "Delivered" from the message's read field;
                                    // any other value leaves the dialog with only its title.
                                    if (model.getRead().equals("yes")) {
                                        builder.setMessage("Read");
                                    } else if (model.getRead().equals("no")) {
                                        builder.setMessage("Delivered");
                                    }

                                    builder.show();
                                } else if (j == 1) {
                                    if (model.getIsText().equals("text")) {
                                        // Shows the reply bar with the quoted plaintext; the send
                                        // handler reads the bar and hides it again when the next
                                        // message goes out.
                                        replyLayout.setVisibility(View.VISIBLE);
                                        replyText.setText(clipMessage);
                                    }
                                } else if (j == 2) {
                                    if (model.getIsText().equals("text")) {
                                        // Copy puts the decrypted text on the system clipboard;
                                        // image messages only get a toast.
                                        ClipboardManager clipboardManager = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clipData = ClipData.newPlainText("text", clipMessage);
                                        clipboardManager.setPrimaryClip(clipData);
                                    } else if (model.getIsText().equals("image")) {
                                        Toast.makeText(getApplicationContext(), "Can't copy images", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (j == 3) {
                                    if (model.getID().equals(currentUserID)) {
                                        databaseReference.child("Messages").child(ChatID).child(model.getPushID()).removeValue();
                                        if (model.getIsText().equals("image")) {
                                            storageReference.child(ChatID).child(model.getPushID()+".jpg").delete();
                                        }
                                        notifyItemRemoved(holder.getAdapterPosition());
                                        notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                });
            }

        };

        // Keeps the list pinned to the bottom when new messages arrive, unless the user has
        // scrolled up.
        firebaseRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int messageCount = firebaseRecyclerAdapter.getItemCount();
                int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();

                // Scrolls when nothing is fully visible (-1, as on first load) or when the new row
                // is the last one and the row just before it is fully visible. Example: 10
                // messages, a new one at positionStart 9, last visible 8 → scroll; last visible 5
                // → stay.
                if (lastVisiblePosition == -1 || (positionStart >= (messageCount - 1) && lastVisiblePosition == (positionStart - 1))) {
                    recyclerViewList.scrollToPosition(positionStart);
                }
            }
        });

        recyclerViewList.setAdapter(firebaseRecyclerAdapter);
        recyclerViewList.setLayoutManager(linearLayoutManager);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends nothing when the GroupName extra is empty, and in that case the input box
                // is not cleared either.
                if (!getIntent().getExtras().getString("GroupName").equals("")) {

                    final String groupName, currentID, timeStamp, timeText;
                    groupName = getIntent().getExtras().getString("GroupName");
                    currentID = firebaseUser.getUid();
                    timeStamp = "" + System.currentTimeMillis();
                    // Text messages get a date-and-time label, while image messages get time only.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    Time t = new Time(Long.parseLong(timeStamp));
                    timeText = sdf.format(t);
                    Log.d("On", "Click: " + currentID + editText.getText().toString() + groupName + timeStamp);

                    // push().getKey() generates the key locally without writing anything; the key
                    // becomes both the node name and the message's pushID field.
                    final String pushID = databaseReference.child("Messages").child(ChatID).push().getKey();


                    // Input is trimmed, so whitespace-only text writes nothing, but the box is
                    // still cleared below.
                    String normal = editText.getText().toString().trim();
                    if (!normal.equals("")) {

                        try {
                            // If encryption throws, normal keeps its plain value and is written as
                            // it is.
                            normal = encrypt(normal,ChatID);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String reply = null;
                        // A visible reply bar means the user picked Reply; its text is attached to
                        // this message and the bar is hidden for the next one.
                        if (replyLayout.getVisibility() == View.VISIBLE) {
                            reply = replyText.getText().toString();
                            replyLayout.setVisibility(View.GONE);
                        }

                        // The sender's own flag is "no" because the sender has seen the chat, and
                        // the sender's entry gets a ".yes" stamp.
                        databaseReference.child("GroupChats").child(ChatID).child(currentID).child("user").setValue("no");
                        databaseReference.child("GroupChats").child(currentID).child(ChatID).setValue(timeStamp+".yes");

                        // Every other member's flag is set to "yes" so the read check in the
                        // binder waits until each of them opens the chat.
                        databaseReference.child("GroupChats").child(ChatID)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        for (DataSnapshot data: dataSnapshot.getChildren()) {
                                            String memberID = data.getKey();
                                            if (!memberID.equals(currentID)) {
                                                databaseReference.child("GroupChats").child(ChatID).child(memberID).child("user").setValue("yes");
                                                databaseReference.child("GroupChats").child(memberID).child(ChatID).setValue(timeStamp+".yes");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });

                        final ChatMessage chatMessage = new ChatMessage(currentID, normal, ChatID, timeStamp, "no", "2", pushID, timeText,"text",reply);
                        // The display name is set separately before the write so other members see
                        // it bolded above the message.
                        chatMessage.setIDName(currentUserName);
                        databaseReference.child("Messages").child(ChatID).child(pushID).setValue(chatMessage);
                    }
                    editText.setText("");
                }
            }
        });

        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet reports the chosen action back through onButtonClicked.
                BottomSheet bottomSheet = new BottomSheet();
                bottomSheet.show(getSupportFragmentManager(),"BottomSheet");
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A picked image is handed to the cropper, and its result comes back to this same method
        // with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if ((requestCode == GalleryID) && (resultCode == RESULT_OK)) {
            Uri uri = data.getData();
            CropImage.activity(uri)
                    .start(this);

        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // Cleared so the later null check reflects only this upload.
                imageData = null;
                Uri resultUri = result.getUri();
                File thumb_file = new File(resultUri.getPath());
                Bitmap thumb_bitmap = null;

                try {
                    thumb_bitmap = new Compressor(this).setQuality(100).compressToBitmap(thumb_file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A compression IOException stops the upload, and no message is written.
                    return;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                thumb_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Stored as ChatID/<storagePush>.jpg, the same path the cleanup task and image
                // deletion derive from the message key.
                final StorageReference filepath = storageReference.child(ChatID).child(storagePush+".jpg");
                filepath.putFile(resultUri).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ERROR", "onFailure: problem uploading file");
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        // The message is written only after the download URL is known, because
                        // that URL is the message's content.
                        filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                String link = uri.toString();
                                imageData = link;

                                final String currentID = firebaseUser.getUid();
                                final String timeStamp = "" + System.currentTimeMillis();
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                Time t = new Time(Long.parseLong(timeStamp));
                                String timeText = sdf.format(t);

                                // imageData was just set from the URL, so the write always
                                // proceeds here; if encryption throws, the URL is stored as plain
                                // text.
                                if (imageData != null) {

                                    try {
                                        imageData = encrypt(imageData, ChatID);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Keyed by storagePush, so the message key and the Storage
                                    // file name match.
                                    ChatMessage chatMessage = new ChatMessage(currentID, imageData, ChatID, timeStamp, "no", "2", storagePush, timeText,"image",null);
                                    chatMessage.setIDName(currentUserName);
                                    databaseReference.child("Messages").child(ChatID).child(storagePush).setValue(chatMessage);
                                    // Same member flag updates as a text send: the sender's flag
                                    // "no", every other member's flag "yes".
                                    databaseReference.child("GroupChats").child(ChatID).child(currentID).child("user").setValue("no");
                                    databaseReference.child("GroupChats").child(currentID).child(ChatID).setValue(timeStamp+".yes");
                                    databaseReference.child("GroupChats").child(ChatID)
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    for (DataSnapshot data: dataSnapshot.getChildren()) {
                                                        String memberID = data.getKey();
                                                        if (!memberID.equals(currentID)) {
                                                            databaseReference.child("GroupChats").child(ChatID).child(memberID).child("user").setValue("yes");
                                                            databaseReference.child("GroupChats").child(memberID).child(ChatID).setValue(timeStamp+".yes");
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("ERROR", "onFailure: " + e);
                            }
                        });
                    }
                });
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop errors are only logged, and nothing is uploaded.
                Exception error = result.getError();
                Log.d("ERROR", "onActivityResult: " + error);
            }
        }
    }

    /**
     * Each row inflates one layout holding both left and right text, image and reply views; the
     * binder decides which of them are visible.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView textViewRight,textViewLeft,textReplyLeft,textReplyRight;
        ImageView imageViewRight,imageViewLeft;

        public MessageViewHolder(View itemView) {
            super(itemView);
            textViewRight = itemView.findViewById(R.id.m_chat_message_right);
            textViewLeft = itemView.findViewById(R.id.m_chat_message_left);
            imageViewRight = itemView.findViewById(R.id.m_image_right);
            imageViewLeft = itemView.findViewById(R.id.m_image_left);
            textReplyLeft = itemView.findViewById(R.id.replyTextLeft);
            textReplyRight = itemView.findViewById(R.id.replyTextRight);

        }
    }

    @Override
    public void onPause() {
        // Stops the database listener while the screen is not in the foreground; onResume starts
        // it again.
        firebaseRecyclerAdapter.stopListening();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        firebaseRecyclerAdapter.startListening();
    }

    @Override
    protected void onDestroy() {
        // Stops any further cleanup runs once the activity is destroyed.
        scheduler.shutdown();
        super.onDestroy();
    }

    String AES = "AES";
    /**
     * Reverses encrypt: Base64-decodes the stored string, decrypts with the key derived from the
     * same chat ID, and builds a String from the bytes; a wrong key or corrupted text throws, and
     * callers catch that.
     */
    private String decrypt(String encrypted, String key) throws Exception {
        SecretKeySpec secretKey = generatekey(key);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // Base64.DEFAULT matches the encoding used in encrypt, line breaks included.
        byte[] decryptedBytes = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        String decrypted = new String(decryptedBytes);
        return decrypted;
    }
    /**
     * Encrypts the string's bytes with the chat-derived key and Base64-encodes the result so it
     * can be stored as a database string.
     */
    private String encrypt(String original, String key) throws Exception {
        SecretKeySpec secretKey = generatekey(key);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptedBytes = cipher.doFinal(original.getBytes());
        String encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        return encrypted;
    }
    // AES key is the SHA-256 digest of the given string
    private SecretKeySpec generatekey(String password) throws Exception {
        // The SHA-256 digest is 32 bytes, which gives a 256-bit AES key; hashing the same chat ID
        // on every device yields the same key, so all members can read each other's messages.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Explicit UTF-8 keeps the key the same whatever the device's default charset.
        byte[] bytes = password.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, AES);
        return secretKeySpec;
    }

    @Override
    public void onButtonClicked(String text) {
        // Reserves the message key before the picker opens because onActivityResult needs it for
        // the Storage path and the message node; the "Uploading" toast appears as soon as the
        // picker launches.
        if (text.equals("photo")) {
            storagePush = databaseReference.child("Messages").child(ChatID).push().getKey();
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "SELECT_IMAGE"), GalleryID);
            Log.d("imageData", "onClick: " + imageData);

            editText.setText("");
            Toast.makeText(getApplicationContext(), "Uploading", Toast.LENGTH_SHORT).show();
        } else if (text.equals("sketch")) {
            // Sketch also reserves a key and passes it to SketchActivity along with the user name
            // and chat ID, the chat ID being sent as both chatID and otherID.
            storagePush = databaseReference.child("Messages").child(ChatID).push().getKey();
            Intent intent = new Intent(this,SketchActivity.class);
            intent.putExtra("theName",currentUserName);
            intent.putExtra("chatID",ChatID);
            intent.putExtra("otherID",ChatID);
            intent.putExtra("pushID",storagePush);
            startActivity(intent);
        }
    }
}
