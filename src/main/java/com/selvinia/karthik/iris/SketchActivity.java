/*
 * Lets the user draw with one finger and sends the drawing as an image message to a chat or a
 * group. The SketchView inside the frame collects strokes. On send, the frame is rendered to a
 * bitmap and uploaded as JPEG to Storage under <chatID>/<pushID>.jpg. Its download URL is then
 * encrypted with a key derived from the chat ID and written as a message. For a chat, both users'
 * Chats entries are updated; otherwise the group's member flags and each member's GroupChats entry
 * are. The activity finishes once these writes have been issued.
 */
package com.selvinia.karthik.iris;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sketch - draws with the finger and sends the drawing as an image message to a chat or group
 */
public class SketchActivity extends AppCompatActivity {

    FrameLayout sketchFrame;
    Button sendButton;
    DatabaseReference databaseReference;
    /**
     * All five come from the starting intent's extras. pushID names both the stored image and the
     * message node, and className chooses between the chat path and the group path.
     */
    String chatID,otherID,pushID,className,theName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sketch);
        sketchFrame=findViewById(R.id.sketchFrame);
        sendButton=findViewById(R.id.sendSketch);
        sketchFrame.addView(new SketchView(this));

        Bundle extras=getIntent().getExtras();
        chatID=extras.getString("chatID");
        otherID=extras.getString("otherID");
        pushID=extras.getString("pushID");
        className=extras.getString("classname");
        theName=extras.getString("theName");
        databaseReference=FirebaseDatabase.getInstance().getReference();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap has the frame's on-screen size, so the frame must already be laid
                // out, since createBitmap throws on a zero width or height.
                Bitmap bitmap=Bitmap.createBitmap(sketchFrame.getWidth(),sketchFrame.getHeight(),Bitmap.Config.ARGB_8888);
                // Drawing the frame also draws its children, so the SketchView's path ends up in
                // the bitmap.
                sketchFrame.draw(new Canvas(bitmap));
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);

                // The file is keyed by chat ID and the message's pushID, so each message maps to
                // one file.
                final StorageReference filepath=FirebaseStorage.getInstance().getReference().child(chatID).child(pushID+".jpg");
                filepath.putBytes(baos.toByteArray()).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                sendMessage(uri.toString());
                            }
                        });
                    }
                });
            }
        });
    }

    //Writes the image message and marks the chat lists as ChatActivity and GroupActivity do
    void sendMessage(String imageData) {
        final String id=FirebaseAuth.getInstance().getCurrentUser().getUid();
        // One millisecond value serves as the message timestamp, the suffix of the list entries
        // and the source of the clock text.
        final String timeStamp=""+System.currentTimeMillis();
        // Time of day in the device's time zone, such as 14:05:09, with no date.
        String messageTime=new SimpleDateFormat("HH:mm:ss").format(new Date(Long.parseLong(timeStamp)));
        try {
            // What gets encrypted is the download URL, not the image bytes. The key comes from the
            // chat ID alone.
            imageData=encrypt(imageData,chatID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ChatMessage chatMessage=new ChatMessage(id,imageData,otherID,timeStamp,"no","2",pushID,messageTime,"image",null);

        // Any className other than "chat", including null, takes the group path.
        if("chat".equals(className)){
            databaseReference.child("Messages").child(chatID).child(pushID).setValue(chatMessage);
            // Each Chats value is <timestamp>.<flag>. At time 1700, the receiver's entry becomes
            // 1700.yes and the sender's becomes 1700.no.
            databaseReference.child("Chats").child(otherID).child(id).setValue(timeStamp+".yes");
            databaseReference.child("Chats").child(id).child(otherID).setValue(timeStamp+".no");
        }
        else{
            chatMessage.setIDName(theName);
            databaseReference.child("Messages").child(chatID).child(pushID).setValue(chatMessage);
            // The sender's own member flag becomes "no". Every other member's flag is set to "yes"
            // in the read below.
            databaseReference.child("GroupChats").child(chatID).child(id).child("user").setValue("no");
            databaseReference.child("GroupChats").child(id).child(chatID).setValue(timeStamp+".yes");
            // Reads the member list once. Its keys are member IDs, and the sender is skipped so
            // the values written just before stay.
            databaseReference.child("GroupChats").child(chatID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        String memberID=data.getKey();
                        if(!memberID.equals(id)){
                            databaseReference.child("GroupChats").child(chatID).child(memberID).child("user").setValue("yes");
                            databaseReference.child("GroupChats").child(memberID).child(chatID).setValue(timeStamp+".yes");
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
        // Finishes without waiting for the writes or the member read; their callbacks still run
        // afterwards.
        finish();
    }

    //AES with the SHA-256 of the chat ID as key, Base64 text, as in ChatActivity
    private String encrypt(String text,String chatID) throws Exception {
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        // The key is the 32-byte SHA-256 of the chat ID's UTF-8 bytes, so AES runs with a 256-bit
        // key.
        SecretKeySpec key=new SecretKeySpec(digest.digest(chatID.getBytes("UTF-8")),"AES");
        // Plain "AES" takes the provider's default mode and padding, and the decrypting side has
        // to use the same.
        Cipher cipher=Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE,key);
        // text.getBytes() uses the platform default charset, and Base64.DEFAULT wraps the output
        // into lines of 76 characters.
        return Base64.encodeToString(cipher.doFinal(text.getBytes()),Base64.DEFAULT);
    }

    //Drawing surface: each touch gesture adds a stroke to one path
    static class SketchView extends View {
        /**
         * A single path holds every stroke and is never reset, so the drawing only grows.
         */
        Path path=new Path();
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

        SketchView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path,paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new stroke at the touch point. Every other action, including
            // ACTION_UP, extends the current stroke with a line.
            if(event.getAction()==MotionEvent.ACTION_DOWN)
                path.moveTo(event.getX(),event.getY());
            else
                path.lineTo(event.getX(),event.getY());
            invalidate();
            // Returning true keeps the rest of the gesture's events coming to this view.
            return true;
        }
    }
}
