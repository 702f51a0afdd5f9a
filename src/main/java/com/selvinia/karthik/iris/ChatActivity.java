/*
 * Runs one conversation screen in which messages stored in Firebase Realtime Database under
 * Messages/<chat id> are shown live in a RecyclerView, sent, replied to, copied, deleted and aged
 * out. Message text and image download URLs are AES-encrypted with a key hashed from the chat id
 * before being written, and decrypted again when each row is bound. Images go from a gallery pick
 * through a cropper to Firebase Storage at <chat id>/<push key>.jpg, and that same key names the
 * database node, so a message and its file can be removed together. A scheduled task polls the
 * chat each minute and removes read messages older than their cut-off. getChatID fills the ChatID
 * and currentUserID fields that the other methods read.
 */
package com.selvinia.karthik.iris;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * a choice through onButtonClicked.
 */
public class ChatActivity extends AppCompatActivity implements BottomSheet.BottomSheetListener {

    Button sendButton;
    FirebaseUser firebaseUser;
    DatabaseReference databaseReference;
    RecyclerView recyclerViewList;
    StorageReference storageReference;
    EditText editText;

    /**
     * Request code for the gallery chooser; onActivityResult matches it to start cropping.
     */
    int GalleryID = 1;
    Button extraButton;
    String currentUserID;
    /**
     * Start time of the latest cleanup tick, written on the executor thread and read later inside
     * that tick's database callback.
     */
    long time;

    /**
     * ChatID and currentUserID are only filled by getChatID; storagePush carries a reserved push
     * key from onButtonClicked to onActivityResult; clipMessage holds the decrypted text of the
     * last clicked row.
     */
    String Uname,picLink,ChatID,otherID,imageData,clipMessage, storagePush;
    FirebaseRecyclerAdapter<ChatMessage,MessageViewHolder> firebaseRecyclerAdapter;
    LinearLayout replyLayout;
    TextView replyText;
    LinearLayoutManager linearLayoutManager;
    /**
     * Transformation name passed to Cipher.getInstance, so the provider's default mode and padding
     * for AES apply.
     */
    String AES = "AES";
    ScheduledExecutorService executor;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every extra read here, and later in getChatID and the send handler, assumes the
        // launching intent carries a bundle; a missing bundle throws a NullPointerException.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getIntent().getExtras().getString("UserName"));

        // Lifts the main-thread StrictMode policy so disk or network calls made on the UI thread
        // are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        databaseReference = FirebaseDatabase.getInstance().getReference();

        recyclerViewList = findViewById(R.id.messageRecyclerView);
        sendButton = findViewById(R.id.sendButton);
        storageReference = FirebaseStorage.getInstance().getReference();
        extraButton = findViewById(R.id.extraButton);
        editText=findViewById(R.id.messageText);
        replyLayout = findViewById(R.id.replyLayout);
        replyText = findViewById(R.id.replyText);
        linearLayoutManager = new LinearLayoutManager(this);
        // Stacks items from the bottom so a short conversation sits against the input bar, with
        // the newest message last.
        linearLayoutManager.setStackFromEnd(true);
        Uname=getIntent().getExtras().getString("UserName");
        picLink=getIntent().getExtras().getString("Picture");
        otherID=getIntent().getExtras().getString("otherID");

        // Five threads are allotted, though only the single cleanup task below is scheduled on the
        // pool.
        executor = Executors.newScheduledThreadPool(5);


        // Every minute, remove read messages that are older than their cut-off (in hours)
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {

                // Captured before the query, so every message in one pass is compared against the
                // same moment.
                time = System.currentTimeMillis();
                databaseReference.child("Messages").child(getChatID()).orderByChild("timeStamp")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists()) {
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                                        // All four fields are read as strings; a missing cutOff or
                                        // timeStamp makes Long.parseLong throw inside the callback
                                        // and ends that pass.
                                        String cutoff = child.child("cutOff").getValue(String.class);
                                        String messageTime = child.child("timeStamp").getValue(String.class);
                                        String read = child.child("read").getValue(String.class);
                                        String isText = child.child("isText").getValue(String.class);

                                        // cutOff is in hours; with time = 10,000,000 and cutOff
                                        // "2", cutoffTime = 10,000,000 - 7,200,000 = 2,800,000, so
                                        // any message stamped before 2,800,000 qualifies.
                                        long cutoffTime = time - (Long.parseLong(cutoff) * 60 * 60 * 1000);

                                        Log.d("test", "onDataChange: " + cutoffTime + " - " + messageTime + " " + read);

                                        // Because a message's timeStamp is rewritten when it is
                                        // marked read in onBindViewHolder, the age counted here
                                        // runs from that moment rather than from sending.
                                        if (Long.parseLong(messageTime) < cutoffTime && read != null) {
                                            if (read.equals("yes")) {
                                                Log.d("deleting", "onDataChange: " + child.getKey());
                                                databaseReference.child("Messages").child(getChatID()).
                                                        child(child.getKey()).removeValue();
                                                // The storage object shares the message's push key,
                                                // so image messages lose their uploaded file
                                                // together with the node.
                                                if (isText != null) {
                                                    if (isText.equals("image")) {
                                                        storageReference.child(getChatID()).
                                                                child(child.getKey() + ".jpg").delete();
                                                    }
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


        // Maps each snapshot to a ChatMessage and copies the stored "id" child into it; a node
        // without "id" makes toString throw.
        SnapshotParser<ChatMessage> parser = new SnapshotParser<ChatMessage>() {
            @Override
            public ChatMessage parseSnapshot(DataSnapshot snapshot) {
                ChatMessage chatMessage = snapshot.getValue(ChatMessage.class);
                if (chatMessage != null) {
                    Log.d("parsing", "parseSnapshot: " + snapshot.child("id").getValue());
                    chatMessage.setId(snapshot.child("id").getValue().toString());
                }

                return chatMessage;
            }
        };



        // This getChatID call is the first one in the activity and sets the ChatID and
        // currentUserID fields that the send handler and onButtonClicked later read directly.
        DatabaseReference messagesRef = databaseReference.child("Messages").child(getChatID());
        FirebaseRecyclerOptions<ChatMessage> options =
                new FirebaseRecyclerOptions.Builder<ChatMessage>()
                        .setQuery(messagesRef, parser)
                        .build();

        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<ChatMessage, MessageViewHolder>(options) {
            @NonNull
            @Override
            public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflates the shared messagelist row, which holds both the left and right
                // variants; binding decides which ones show.
                LayoutInflater inflater = LayoutInflater.from(ChatActivity.this.getApplicationContext());
                return new MessageViewHolder(inflater.inflate(R.layout.messagelist, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull final MessageViewHolder holder, int position, @NonNull final ChatMessage model) {
                // Rows with no message text keep whatever the recycled holder showed, but still
                // get their click listeners below.
                if (model.getMessageText() != null) {

                    String unique = model.getPushID();
                    // The moment of binding, later written as both the read time and the Chats
                    // entry time.
                    String timeStamp = "" + System.currentTimeMillis();
                    // currentUserID was set by getChatID during onCreate, before the adapter
                    // starts listening.
                    Boolean isMe = model.getID().equals(currentUserID);
                    String messageType = model.getIsText();
                    String replyTextValue;
                    Log.d("Inside", "onBindViewHolder: " + isMe + model.getMessageText() + model.getID());

                    String text = model.getMessageText();
                    replyTextValue  = model.getReplyMessage();
                    try {
                        // Decrypts with the key derived from this chat's id; if decryption throws,
                        // text keeps the stored string and that is what the row shows.
                        text = decrypt(text,getChatID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both reply labels start hidden because holders are recycled and may still
                    // show a reply from an earlier row.
                    holder.textReplyRight.setVisibility(TextView.GONE);
                    holder.textReplyLeft.setVisibility(TextView.GONE);
                    // Messages from the current user use the right-hand views and all others the
                    // left; only the matching text or image view stays visible.
                    if (isMe) {
                        if (messageType.equals("text")) {

                            holder.textViewRight.setText(text);
                            holder.textViewRight.setVisibility(TextView.VISIBLE);
                            holder.textViewLeft.setVisibility(TextView.GONE);
                            holder.imageViewRight.setVisibility(TextView.GONE);
                            holder.imageViewLeft.setVisibility(TextView.GONE);
                            if(replyTextValue != null) {
                                holder.textReplyRight.setText(replyTextValue);
                                holder.textReplyRight.setVisibility(TextView.VISIBLE);
                                holder.textReplyLeft.setVisibility(TextView.GONE);
                            }
                        } else if (messageType.equals("image")) {

                            Log.d("image", "onBindViewHolder: " + text);

                            holder.textViewLeft.setVisibility(TextView.GONE);
                            holder.textViewRight.setVisibility(TextView.GONE);
                            holder.imageViewRight.setVisibility(TextView.VISIBLE);
                            holder.imageViewLeft.setVisibility(TextView.GONE);

                            // For image messages the decrypted text is the Storage download URL,
                            // which Picasso loads in place of the camera placeholder.
                            Picasso.with(ChatActivity.this.getApplicationContext()).load(text)
                                    .placeholder(R.drawable.round_camera_alt_white)
                                    .into(holder.imageViewRight);

                        }
                    } else {

                        if (messageType.equals("text")) {

                            holder.textViewLeft.setText(text);
                            holder.textViewLeft.setVisibility(TextView.VISIBLE);
                            holder.textViewRight.setVisibility(TextView.GONE);
                            holder.imageViewRight.setVisibility(TextView.GONE);
                            holder.imageViewLeft.setVisibility(TextView.GONE);
                            if(replyTextValue != null) {
                                holder.textReplyLeft.setText(replyTextValue);
                                holder.textReplyLeft.setVisibility(TextView.VISIBLE);
                                holder.textReplyRight.setVisibility(TextView.GONE);
                            }

                        } else if (messageType.equals("image")) {

                            holder.textViewLeft.setVisibility(TextView.GONE);
                            holder.textViewRight.setVisibility(TextView.GONE);
                            holder.imageViewRight.setVisibility(TextView.GONE);
                            holder.imageViewLeft.setVisibility(TextView.VISIBLE);

                            Picasso.with(ChatActivity.this.getApplicationContext()).load(text)
                                    .placeholder(R.drawable.round_camera_alt_white)
                                    .into(holder.imageViewLeft);
                        }

                    }

                    // Marks a still-unread message read, stamping it with the binding time; the
                    // cleanup task measures the cut-off from this stamp.
                    if(model.getMessageUser().equals(currentUserID) && model.getRead().equals("no")){
                        databaseReference.child("Messages").child(getChatID()).
                                child(unique).child("timeStamp").setValue(timeStamp);
                        databaseReference.child("Messages").child(getChatID()).
                                child(unique).child("read").setValue("yes");
                    }
                    // Every bind rewrites the viewer's own Chats entry to "<now>.no"; sending
                    // writes ".yes" on the recipient's entry and ".no" on the sender's.
                    databaseReference.child("Chats").child(currentUserID).child(otherID).setValue(timeStamp + ".no");

                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a text row does nothing; only image rows open a full view.
                        if(model.getIsText().equals("text")){

                        }
                        else if (model.getIsText().equals("image")){
                            try {
                                // The stored value is the encrypted download URL, so it is
                                // decrypted before being handed to ImageActivity along with the
                                // chat id and push key.
                                clipMessage = decrypt(model.getMessageText(), getChatID());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent i = new Intent(ChatActivity.this, ImageActivity.class);
                            i.putExtra("image_url", clipMessage);
                            i.putExtra("chatID",getChatID());
                            i.putExtra("pushID",model.getPushID());
                            startActivity(i);
                        }
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The position of each label is the index handled in the dialog callback:
                        // 0 details, 1 reply, 2 copy, 3 delete.
                        final CharSequence[] actions = {"Details", "Reply", "Copy", "Delete"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                        builder.setTitle("Choose an option");
                        try {
                            // Decrypted once into the shared clipMessage field before the dialog
                            // opens, so the reply and copy branches can reuse it.
                            clipMessage = decrypt(model.getMessageText(), getChatID());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        builder.setItems(actions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                if (i == 0) {

                                    dialogInterface.dismiss();
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ChatActivity.this);
                                    builder1.setTitle("Message details");
                                    // A read message shows its rewritten timeStamp as the read
                                    // time; an unread one shows the messageTime string stored when
                                    // it was sent.
                                    if(model.getRead().equals("yes")){
                                        builder1.setMessage("Read at " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                                                .format(new Time(Long.parseLong(model.getTimeStamp()))));
                                    }
                                    else if (model.getRead().equals("no")){
                                        builder1.setMessage("Delivered at " + model.getMessageTime());
                                    }
                                    builder1.show();
                                } else if (i == 1) {

                                    // Only text messages can be quoted; the reply bar's text is
                                    // picked up by the next send and the bar is hidden again.
                                    if(model.getIsText().equals("text")) {
                                        replyLayout.setVisibility(LinearLayout.VISIBLE);
                                        replyText.setText(clipMessage);
                                    }
                                } else if(i == 2){
                                    if(model.getIsText().equals("text")) {
                                        ClipboardManager clipboardManager = (ClipboardManager) getApplicationContext()
                                                .getSystemService(CLIPBOARD_SERVICE);
                                        ClipData clipData = ClipData.newPlainText("text", clipMessage);
                                        clipboardManager.setPrimaryClip(clipData);
                                    }
                                    else if(model.getIsText().equals("image")){
                                        Toast.makeText(getApplicationContext(),"Can't copy images",Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else if (i == 3){
                                    // Only messages whose id matches the current user can be
                                    // deleted; image messages also lose their Storage file under
                                    // the same push key.
                                    if(model.getID().equals(currentUserID)) {
                                        databaseReference.child("Messages").child(getChatID()).
                                                child(model.getPushID()).removeValue();
                                        if (model.getIsText().equals("image")) {
                                            storageReference.child(getChatID()).
                                                    child(model.getPushID() + ".jpg").delete();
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

        // Auto-scrolls to a new message only when nothing is fully visible yet or the user already
        // sees the item just before it. With 10 messages and one inserted at 10, the count is 11,
        // 10 >= 10, and a last visible position of 9 scrolls to 10; a last visible position of 5
        // leaves the view where it is.
        firebaseRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int messageCount = firebaseRecyclerAdapter.getItemCount();
                int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                if(lastVisiblePosition == -1 || (positionStart >= (messageCount - 1) && lastVisiblePosition == (positionStart-1))){
                    recyclerViewList.scrollToPosition(positionStart);
                }
            }
        });

        recyclerViewList.setAdapter(firebaseRecyclerAdapter);
        recyclerViewList.setLayoutManager(linearLayoutManager);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending is allowed only when the UserName extra is non-empty.
                if (!getIntent().getExtras().getString("UserName").equals("")) {

                    String userName = getIntent().getExtras().getString("UserName");
                    String id = firebaseUser.getUid();
                    String timeStamp = "" + System.currentTimeMillis();
                    String messageTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                            .format(new Time(Long.parseLong(timeStamp)));

                    Log.d("On", "Click: " + id + editText.getText().toString() + userName + timeStamp);

                    // Reserving a push key happens on the client and writes nothing, so a key
                    // taken for empty input is simply discarded.
                    String uniqueID = databaseReference.child("Messages").child(ChatID).push().getKey();

                    // Input is trimmed, so whitespace-only text sends nothing but still clears the
                    // box.
                    String text = editText.getText().toString().trim();
                    if(!text.equals("")) {
                        try {
                            text = encrypt(text,getChatID());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String replyTextValue = null;
                        // A visible reply bar means a quote is pending; its text is attached to
                        // this message and the bar is hidden so the next message has no quote.
                        if(replyLayout.getVisibility() == LinearLayout.VISIBLE){
                            replyTextValue = replyText.getText().toString();
                            replyLayout.setVisibility(LinearLayout.GONE);
                        }
                        // The message is written under its own push key, which later serves as
                        // pushID for read marking and deletion.
                        ChatMessage chatMessage = new ChatMessage(id, text, otherID, timeStamp, "no", "2", uniqueID, messageTime, "text",replyTextValue);
                        databaseReference.child("Messages").child(ChatID).child(uniqueID).setValue(chatMessage);
                        // Updates both users' Chats entries with the send time, suffix ".yes" for
                        // the recipient and ".no" for the sender.
                        databaseReference.child("Chats").child(otherID).child(id).setValue(timeStamp + ".yes");
                        databaseReference.child("Chats").child(id).child(otherID).setValue(timeStamp + ".no");

                    }
                    editText.setText("");

                }

            }
        });

        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomSheet bottomSheet = new BottomSheet();
                bottomSheet.show(getSupportFragmentManager(),"BottomSheet");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The gallery result does not upload directly; it only opens the cropper, whose own result
        // comes back through this method with the crop request code.
        if (requestCode == GalleryID && resultCode == RESULT_OK) {

            CropImage.activity(data.getData())
                    .start(this);

        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {

                Bitmap thumb_BitMap = null;
                // Cleared so this upload's URL cannot be confused with a value left from an
                // earlier one.
                imageData = null;

                Uri resultUri = result.getUri();
                File thumb_file = new File(resultUri.getPath());
                try {
                    thumb_BitMap = new Compressor(this)
                            .setQuality(100)
                            .compressToBitmap(thumb_file);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returns early if compression fails, so nothing is uploaded.
                    return;
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                thumb_BitMap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                // storagePush was reserved in onButtonClicked before the gallery opened, so the
                // file name matches the database key used below.
                final StorageReference filepath = storageReference.child(getChatID()).
                        child(storagePush + ".jpg");

                // The cropped file is uploaded from its URI; the message is written only after
                // both the upload and the download URL request succeed.
                filepath.putFile(resultUri).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ERROR", "onFailure: problem uploading file");
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        filepath.getDownloadUrl().
                                addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        String downloadUrl = uri.toString();
                                        imageData = downloadUrl;

                                        String id = firebaseUser.getUid();
                                        String timeStamp = "" + System.currentTimeMillis();
                                        // Image messages record only HH:mm:ss as messageTime,
                                        // whereas text messages record the full date and time.
                                        String messageTime = new SimpleDateFormat("HH:mm:ss")
                                                .format(new Time(Long.parseLong(timeStamp)));
                                        if (imageData != null) {
                                            try {
                                                // The download URL is encrypted like message text;
                                                // if encryption throws, imageData keeps the plain
                                                // URL.
                                                imageData = encrypt(imageData,getChatID());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            ChatMessage chatMessage = new ChatMessage(id, imageData,
                                                    otherID, timeStamp, "no", "2",
                                                    storagePush, messageTime, "image",null);
                                            // Written under storagePush, so the database node and
                                            // the Storage file share the key that the delete paths
                                            // rely on.
                                            databaseReference.child("Messages").child(ChatID).
                                                    child(storagePush).setValue(chatMessage);
                                            databaseReference.child("Chats").child(otherID)
                                                    .child(id).setValue(timeStamp + ".yes");
                                            databaseReference.child("Chats").child(id)
                                                    .child(otherID).setValue(timeStamp + ".no");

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
                // Crop errors are only logged; no message is created.
                Exception error = result.getError();
                Log.d("ERROR", "onActivityResult: " + error);
            }

        }
    }

    /**
     * Caches both sides of one message row: right views for the current user's messages, left
     * views for others, each with a text, image and reply label.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView textViewRight,textViewLeft,textReplyLeft,textReplyRight;
        ImageView imageViewRight, imageViewLeft;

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

    /**
     * Reverses encrypt: Base64-decodes, then decrypts with the same derived key and turns the
     * bytes into a string using the platform default charset. Malformed Base64 or a wrong key
     * makes it throw, and callers catch and keep the original text.
     */
    private String decrypt(String text,String chatID) throws Exception {

        SecretKeySpec key = generatekey(chatID);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE,key);
        byte[] decodedValue = Base64.decode(text,Base64.DEFAULT);
        byte[] decryptedVal = cipher.doFinal(decodedValue);
        String decryptedValue = new String(decryptedVal);
        return decryptedValue;

    }

    private String encrypt(String text, String chatID) throws Exception {

        // Both users derive the same chat id, and so the same key, so either side can decrypt what
        // the other wrote.
        SecretKeySpec key = generatekey(chatID);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] valueToEnc = text.getBytes();
        // Base64.DEFAULT output may contain line breaks, which decrypt's Base64.decode accepts.
        String eValue = Base64.encodeToString(cipher.doFinal(valueToEnc),Base64.DEFAULT);
        return eValue;

    }


    // AES key is the SHA-256 digest of the chat ID
    private SecretKeySpec generatekey(String chatID) throws Exception {

        // SHA-256 yields 32 bytes, so the key is 256 bits long and depends only on the chat id
        // string.
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = chatID.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, AES);
        return secretKeySpec;

    }

    @Override
    public void onButtonClicked(String text) {
        if(text.equals("photo")){
            // Reserves the push key before the picker opens; onActivityResult later uses it as
            // both the Storage file name and the message key.
            storagePush = databaseReference.child("Messages").child(ChatID).push().getKey();
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "SELECT_IMAGE"), GalleryID);
            Log.d("imageData", "onClick: " + imageData);
            editText.setText("");
            // The toast appears as soon as the chooser opens, before any image has been picked.
            Toast.makeText(getApplicationContext(), "Uploading", Toast.LENGTH_SHORT).show();
        }
        else if(text.equals("sketch")){
            // The reserved key and the chat ids are handed to SketchActivity so it can store its
            // drawing under that key.
            storagePush = databaseReference.child("Messages").child(ChatID).push().getKey();
            Intent intent = new Intent(ChatActivity.this,SketchActivity.class);
            intent.putExtra("classname","chat");
            intent.putExtra("chatID",getChatID());
            intent.putExtra("otherID",otherID);
            intent.putExtra("pushID",storagePush);
            startActivity(intent);
        }
    }


    // Group chats use the group ID; direct chats join both user IDs in sorted order
    public String getChatID(){
        // Throws if the otherID extra is missing; also refreshes currentUserID from the signed-in
        // user as a side effect.
        otherID=getIntent().getExtras().getString("otherID");
        currentUserID = firebaseUser.getUid();
        // substring(0,3) throws for an otherID shorter than three characters.
        if(otherID.substring(0,3).equals("grp")){
            ChatID = otherID;
        }
        else{
            // Ordering the ids makes both participants compute the same id; for users "b7" and
            // "a1", "b7".compareTo("a1") > 0 gives "a1b7" on both devices.
            if(currentUserID.compareTo(otherID) > 0){
                ChatID = otherID + currentUserID;
            }
            else{
                ChatID = currentUserID + otherID;
            }
        }

        return ChatID;
    }


    @Override
    public void onPause() {
        // Stops the live query while the screen is not in the foreground; onResume restarts it,
        // which also performs the first start after onCreate.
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
        // Stops further cleanup ticks; a database callback already in flight can still run.
        executor.shutdown();
        super.onDestroy();
    }
}
