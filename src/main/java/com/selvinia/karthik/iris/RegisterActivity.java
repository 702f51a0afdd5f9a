/*
 * Registers a new account after checking the chosen username against existing Users records and
 * validating the form. The Register button reads all fields and queries Users for a matching
 * Username. The query callback reduces the outcome to one code in result and passes it to check,
 * which shows a toast or, for code 0, shows a progress dialog and calls createAccount.
 * createAccount creates the Firebase Auth user and sends a verification email. Only once that
 * email is sent does it write the profile under Users/<uid>, sign out and open LoginActivity.
 */
package com.selvinia.karthik.iris;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

/**
 * New Registration - Creates new account for user and uploads data to Firebase
 * Ensures the following:
 *      1. Username check for uniqueness
 *      2. Password fields have at least 6 characters
 *      3. Passwords match
 */
public class RegisterActivity extends AppCompatActivity {

    EditText username,password,repeatPassword,name;
    /**
     * Filled on each Register click and read later by the query callback and createAccount.
     */
    String email,pass,rePass,u_name;
    Button Register;
    private FirebaseAuth mAuth;
    DatabaseReference database,f_users;
    private ProgressDialog progressDialog;
    /**
     * Every path in onDataChange sets result before check runs, so the starting value 2 is never
     * passed to check.
     */
    int result=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        progressDialog=new ProgressDialog(this);
        mAuth=FirebaseAuth.getInstance();

        username=findViewById(R.id.username);
        password=findViewById(R.id.password);
        repeatPassword=findViewById(R.id.passwordRepeat);
        name=findViewById(R.id.name);
        Register=findViewById(R.id.registerButton);

        database = FirebaseDatabase.getInstance().getReference();
        // Profile records live under Users/<uid>; the username check and the final write both use
        // this reference.
        f_users = database.child("Users");
        Register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text of the username field is used as the sign-in email for Firebase Auth.
                email=username.getText().toString().trim();
                pass=password.getText().toString().trim();
                // The name is lowercased before the uniqueness query, so "Alice" and "alice" count
                // as the same username.
                u_name=name.getText().toString().toLowerCase().trim();
                rePass=repeatPassword.getText().toString().trim();


                //method call to check if username exists
                f_users.orderByChild("Username").equalTo(u_name).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Any Users child whose Username equals the lowercased name counts as
                        // taken, and then none of the field checks run.
                        if(dataSnapshot.exists()){
                            //username already exists
                            result=1;
                        }
                        else{

                            //inValid fields
                            result=0;
                            // Each later check overwrites result, so only the last failing one is
                            // reported; for example, name "ab!" with password "123" in both fields
                            // sets 4, then 5, then 7, and 7 is shown.
                            if(u_name.length()<6)
                                result=4;

                            if(pass.length()<6){
                                result=5;
                            }
                            if(!pass.equals(rePass)){
                                result=6;
                            }
                            //Check if contains only letters and numbers
                            if(!(u_name.matches("[A-Za-z0-9]+"))){
                                result=7;
                            }
                            //Empty fields take precedence over the checks above
                            if(u_name.isEmpty() || email.isEmpty() ||pass.isEmpty()){
                                result=3;
                            }
                        }

                        // check runs inside the callback because the query answers asynchronously
                        // after onClick has returned.
                        check(result);
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                       Log.d("Query","Error "+databaseError);
                       // A failed query shows a toast and never calls check, so no account is
                       // created.
                       Toast.makeText(RegisterActivity.this,"COULD NOT CHECK USERNAME",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //Creates New Account
    private void createAccount(String email, String password) {
        // Creates the Firebase Auth account; the profile write waits until the verification email
        // has been sent.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            FirebaseUser user=FirebaseAuth.getInstance().getCurrentUser();
                            if (user != null) {
                                // If sending the email fails, the Auth account exists but no Users
                                // record is written.
                                user.sendEmailVerification()
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    // The Users record stores the lowercased username,
                                                    // the UID, "Default" image values and the messaging
                                                    // token for push notifications.
                                                    String u_id = mAuth.getCurrentUser().getUid();
                                                    //Firebase cloud messaging - for push notifications
                                                    String currentToken = FirebaseInstanceId.getInstance().getToken();


                                                    Map map = new HashMap();
                                                    map.put("Username", u_name);
                                                    map.put("UID", u_id);
                                                    map.put("Thumb_Image", "Default");
                                                    map.put("Image", "Default");
                                                    map.put("tokenID",currentToken);
                                                    f_users.child(u_id).setValue(map);
                                                    Toast.makeText(RegisterActivity.this, "VERIFICATION EMAIL SENT", Toast.LENGTH_SHORT).show();
                                                    // Signing out right after the write means the new
                                                    // account does not stay signed in on this screen
                                                    // before LoginActivity opens.
                                                    FirebaseAuth.getInstance().signOut();
                                                   Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                                   startActivity(intent);
                                                   finish();
                                                } else {
                                                    Toast.makeText(RegisterActivity.this, "PROBLEM SENDING EMAIL", Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        });
                            }
                        } else {
                            Toast.makeText(RegisterActivity.this, "AUTHENTICATION FAILED", Toast.LENGTH_SHORT).show();
                        }
                        // The dialog is dismissed when account creation completes, whether it
                        // succeeded or failed, before the email step finishes.
                        progressDialog.dismiss();
                    }
                });
    }
    //checks if fields in register activity are valid
    void check(int result){
       // Maps each code from the query callback to a message; only 0 goes on to create the
       // account.
       if(result==1){
            Toast.makeText(RegisterActivity.this,"USERNAME ALREADY IN USE",Toast.LENGTH_SHORT).show();
        } else if (result==0) {
            progressDialog.setMessage("PLEASE WAIT");
            progressDialog.show();

            createAccount(email,pass);
        } else if (result==3) {
            Toast.makeText(RegisterActivity.this,"FIELDS CANNOT BE EMPTY",Toast.LENGTH_SHORT).show();
        }
        else if (result==4) {
            Toast.makeText(RegisterActivity.this,"USERNAME MUST BE MINIMUM 6 CHARACTERS",Toast.LENGTH_SHORT).show();
        }
        else if (result==5) {
            Toast.makeText(RegisterActivity.this,"PASSWORD MUST BE MINIMUM 6 CHARACTERS",Toast.LENGTH_SHORT).show();
        }
        else if(result==6){
            Toast.makeText(RegisterActivity.this,"PASSWORDS DON'T MATCH",Toast.LENGTH_SHORT).show();
        }
       else if(result==7){
           Toast.makeText(RegisterActivity.this,"USERNAME MUST CONTAIN ONLY NUMBERS AND LETTERS",Toast.LENGTH_SHORT).show();
       }
    }

    //Clears the input fields
    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible, clearing the username, password and name
        // fields.
        super.onStart();
        username.setText("");
        password.setText("");
        name.setText("");
    }
}
