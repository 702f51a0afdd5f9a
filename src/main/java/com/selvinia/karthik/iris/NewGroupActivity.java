/*
 * Lets the signed-in user create a group: it writes a Groups record keyed by a random ID and links
 * the creator to it under GroupChats. onCreate makes that ID, seeds dataVal with default image
 * values and starts a one-time read of the creator's Username, which is needed as the Admin value.
 * Picking an icon goes through gallery, crop, compression and two Storage uploads. Only when both
 * download URLs arrive does dataVal get the real Image and Thumb_Image. Both paths share dataVal
 * and GId, so an image that finishes after the group is created leaves the saved record with
 * "default".
 */
package com.selvinia.karthik.iris;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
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
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

/**
 * New Group Activity - Creates group and uploads data to firebase
 */
public class NewGroupActivity extends AppCompatActivity {

    EditText groupName,groupPassword;
    Button createButton;
    ImageView groupIcon;

    //Registry Elements
    HashMap<String,String> dataVal=new HashMap<>();
    StorageReference storageReference;

    //Firebase Elements
    DatabaseReference databaseReference;
    FirebaseUser firebaseUser;
    /**
     * UId and GId are set in onCreate; UNAME stays null until the Users read returns, and the
     * create button refuses to run until it is filled.
     */
    String UId,GId,UNAME;
    /**
     * Request code for the gallery picker; onActivityResult tells it apart from the crop library's
     * own request code.
     */
    int GalleryID=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        groupName=findViewById(R.id.GroupName);
        groupPassword=findViewById(R.id.PasswordName);
        createButton=findViewById(R.id.createGroup);
        groupIcon=findViewById(R.id.imageGroup);


        databaseReference= FirebaseDatabase.getInstance().getReference();
        firebaseUser= FirebaseAuth.getInstance().getCurrentUser();
        UId=firebaseUser.getUid();
        // Made once per screen, so the group record, its membership links and both image files all
        // share this ID.
        GId= UUID.randomUUID().toString();
        storageReference = FirebaseStorage.getInstance().getReference();
        // These defaults are written with the group unless an icon upload overwrites them first.
        dataVal.put("Image","default");
        dataVal.put("Thumb_Image","default");

        //Gets username of admin
        databaseReference.child("Users").child(UId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A cancelled read leaves UNAME null, which keeps the create button on its retry
                // message.
                UNAME=dataSnapshot.child("Username").getValue(String.class);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        //Select profile picture for the group
        groupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent=new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked image comes back in onActivityResult with reqCode equal to GalleryID.
                startActivityForResult(Intent.createChooser(galleryIntent,"SELECT_IMAGE"),GalleryID);

            }
        });
        //Creates a group
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed and lowercased, so "  My Group " is stored as "my group".
                String grpName=groupName.getText().toString().trim().toLowerCase();
                // The password is only trimmed; its length after trimming must be at least 6, so "
                // abc12 " (5 characters) is refused.
                String grpPass=groupPassword.getText().toString().trim();

                //Check if group name is empty
                if(grpName.equals("")){
                    Toast.makeText(getApplicationContext(),"NAME SHOULD NOT BE EMPTY",Toast.LENGTH_LONG).show();
                }
                //Checks if password has at least 6 characters
                else if(grpPass.length()<6){
                    Toast.makeText(getApplicationContext(),"PASSWORD MINIMUM 6 CHARACTERS",Toast.LENGTH_LONG).show();
                }
                //Admin name is read when the screen opens
                else if(UNAME==null){
                    Toast.makeText(getApplicationContext(),"NAME NOT LOADED YET, TRY AGAIN",Toast.LENGTH_LONG).show();
                }
                else{
                    // The group fields are merged into the same map that already holds the image
                    // values, so one setValue writes them all.
                    dataVal.put("Groupname",grpName);
                    dataVal.put("Admin",UNAME);
                    dataVal.put("Password",grpPass);
                    dataVal.put("GID", GId);
                    databaseReference.child("Groups").child(GId).setValue(dataVal);

                    //Adds admin to group
                    databaseReference.child("GroupChats").child(GId).child(UId).child("user").setValue("no");
                    // Membership is recorded both ways: the group lists the user, and the user
                    // lists the group with the literal value shown.
                    databaseReference.child("GroupChats").child(UId).child(GId).setValue("11.no");
                    Toast.makeText(getApplicationContext(),"CREATED GROUP",Toast.LENGTH_LONG).show();
                    // The screen closes right after the writes are issued, without waiting for
                    // them to complete.
                    finish();
                }
            }
        });
    }

    //-- Cropping and saving profile picture to firebase storage
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent d){
        // The gallery result is not used directly; it is passed to a square (1:1) crop, whose
        // result returns here under the crop library's request code.
        if(reqCode==GalleryID && resCode==RESULT_OK){
            CropImage.activity(d.getData()).setAspectRatio(1,1).start(this);
        }

        // The second branch handles that crop result: on success it builds and uploads the image,
        // and on error it only logs.
        if(reqCode== CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(d);
            if (resCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                File thumbFilePath = new File(resultUri.getPath());

                Bitmap thumbNail = null;
                try {
                    // The cropped file is scaled down to fit 200 by 200 at quality 65 to make the
                    // thumbnail.
                    thumbNail = new Compressor(this).setMaxWidth(200).setMaxHeight(200).setQuality(65).compressToBitmap(thumbFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A compression failure stops here, so nothing is uploaded and the icon and
                    // dataVal stay unchanged.
                    return;
                }


                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The thumbnail bitmap is re-encoded as JPEG at quality 100 into bytes for
                // putBytes.
                thumbNail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                final byte[] thumbByteArray = baos.toByteArray();

                // The full image and the thumbnail are named after GId, so choosing another icon
                // replaces the same two files.
                final StorageReference filePath = storageReference.child("DISPLAY_PICS").child(GId + ".jpg");
                final StorageReference thumbFilePathRef = storageReference.child("DISPLAY_PICS").child("THUMBS").child(GId + ".jpg");
                //Setting the cropped image and saving to storage
                final BitmapDrawable bmd = new BitmapDrawable(getResources(),thumbNail);

                // Steps run in order: upload the full image, get its URL, upload the thumbnail
                // bytes, get their URL, and only then update the icon and dataVal.
                filePath.putFile(resultUri).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ERROR", "onFailure: problem uploading file");
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {

                        filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                final String downloadUrl=uri.toString();
                                //Uploading thumbnail to storage

                                UploadTask uploadTask=thumbFilePathRef.putBytes(thumbByteArray);
                                uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                                        // If the thumbnail upload fails, the full image stays in
                                        // Storage but its URL is never put into dataVal.
                                        if(!task.isSuccessful()){
                                            Toast.makeText(getApplicationContext(),"IMAGE NOT SAVED",Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        thumbFilePathRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                String thumbDownloadUrl=uri.toString();
                                                // The cropped bitmap becomes the icon's background,
                                                // and both URLs replace the "default" values for a
                                                // later create.
                                                groupIcon.setBackground(bmd);
                                                dataVal.put("Image",downloadUrl);
                                                dataVal.put("Thumb_Image",thumbDownloadUrl);
                                                Toast.makeText(getApplicationContext(),"IMAGE SAVED",Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            } else if (resCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged; nothing is shown to the user.
                Exception error = result.getError();
                Log.d("ERROR", "onActivityResult: " + error);
            }
        }
    }
}
