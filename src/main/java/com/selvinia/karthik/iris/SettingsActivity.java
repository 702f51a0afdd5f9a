/*
 * Shows the signed-in user's name and picture from Users/<uid> through a live listener, and lets
 * the user replace the picture. Tapping the picture starts a gallery pick, and the pick's result
 * starts a square crop. The crop result is uploaded in full to Storage together with a compressed
 * thumbnail, after which both download URLs are written back to Users/<uid>. Those writes trigger
 * the same listener, which redraws the picture. The listener is removed in onDestroy.
 */
package com.selvinia.karthik.iris;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Settings - shows the user's name and picture; tapping the picture uploads a new one
 */
public class SettingsActivity extends AppCompatActivity {

    TextView displayName;
    ImageView displayPicture;
    DatabaseReference userReference;
    ValueEventListener userListener;
    StorageReference storageReference;
    String UId;
    /**
     * Request code for the gallery pick, told apart in onActivityResult from the cropper's own
     * request code.
     */
    int GalleryID=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        displayName=findViewById(R.id.settingsUsername);
        displayPicture=findViewById(R.id.settingsPicture);

        // A user must be signed in, because getCurrentUser() returns null when nobody is.
        UId=FirebaseAuth.getInstance().getCurrentUser().getUid();
        userReference=FirebaseDatabase.getInstance().getReference().child("Users").child(UId);
        storageReference=FirebaseStorage.getInstance().getReference();

        //Follows Users/<uid>, so a new picture shows once its URL is written
        userListener=userReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Runs on the first load and again on every change to the user node, including the
                // URL writes made after an upload.
                displayName.setText(dataSnapshot.child("Username").getValue(String.class));
                String image=dataSnapshot.child("Image").getValue(String.class);
                // "Default" is the value new accounts get. For it, and for a missing value, the
                // view keeps its layout image.
                if(image!=null && !image.equals("Default")){
                    Picasso.with(getApplicationContext()).load(image).placeholder(R.drawable.ic_account_circle_black).into(displayPicture);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        displayPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent=new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                // The chosen image comes back to onActivityResult under GalleryID.
                startActivityForResult(Intent.createChooser(galleryIntent,"SELECT_IMAGE"),GalleryID);
            }
        });
    }

    //Crops the picked image, uploads it with a thumbnail and saves both URLs
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent d) {
        super.onActivityResult(reqCode,resCode,d);
        // Two separate ifs rather than else: the gallery result starts the cropper, and the
        // cropper's own result later returns through this same method with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if(reqCode==GalleryID && resCode==RESULT_OK){
            // Forces a 1:1 crop, and the cropper reports back to this activity.
            CropImage.activity(d.getData()).setAspectRatio(1,1).start(this);
        }
        if(reqCode==CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resCode==RESULT_OK){
            Uri resultUri=CropImage.getActivityResult(d).getUri();
            Bitmap thumbNail=null;
            try {
                // The thumbnail is read from the cropped file's path and scaled to fit within 200
                // by 200 pixels at quality 65.
                thumbNail=new Compressor(this).setMaxWidth(200).setMaxHeight(200).setQuality(65).compressToBitmap(new File(resultUri.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // The thumbnail is re-encoded as JPEG at quality 100 into the bytes that putBytes
            // uploads.
            thumbNail.compress(Bitmap.CompressFormat.JPEG,100,baos);
            final byte[] thumbByteArray=baos.toByteArray();

            // Both files are named after the uid, so each new upload overwrites the previous
            // picture and thumbnail.
            final StorageReference filePath=storageReference.child("DISPLAY_PICS").child(UId+".jpg");
            final StorageReference thumbFilePath=storageReference.child("DISPLAY_PICS").child("THUMBS").child(UId+".jpg");

            // The steps run strictly in turn: full upload, its URL, thumbnail upload, its URL.
            // Only success listeners are attached, so a failed step ends the chain and nothing is
            // written to the database.
            filePath.putFile(resultUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            final String downloadUrl=uri.toString();
                            thumbFilePath.putBytes(thumbByteArray).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    thumbFilePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri uri) {
                                            // These are two separate writes, so the listener above
                                            // can fire after each one.
                                            userReference.child("Image").setValue(downloadUrl);
                                            userReference.child("Thumb_Image").setValue(uri.toString());
                                            Toast.makeText(getApplicationContext(),"IMAGE SAVED",Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the live listener. Upload callbacks that are still pending are not tied to it.
        userReference.removeEventListener(userListener);
        super.onDestroy();
    }
}
