/*
 * Signs a user in with email and password through FirebaseAuth. On success it opens
 * ChatListActivity and closes itself; a second button opens RegisterActivity instead. Empty fields
 * are refused with a toast before any sign-in request is made. A progress dialog covers the wait
 * between the request and its completion callback.
 */
package com.selvinia.karthik.iris;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Login - signs in with email and password and opens the chat list; the app's launcher
 */
public class LoginActivity extends AppCompatActivity {

    EditText username,password;
    Button login,register;
    private FirebaseAuth mAuth;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressDialog=new ProgressDialog(this);
        mAuth=FirebaseAuth.getInstance();

        username=findViewById(R.id.loginEmail);
        password=findViewById(R.id.loginPassword);
        login=findViewById(R.id.loginButton);
        register=findViewById(R.id.newAccountButton);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so fields holding only spaces count as empty. Spaces at
                // either end of the password are dropped before sign-in.
                String email=username.getText().toString().trim();
                String pass=password.getText().toString().trim();
                if(email.isEmpty() || pass.isEmpty()){
                    Toast.makeText(LoginActivity.this,"FIELDS CANNOT BE EMPTY",Toast.LENGTH_SHORT).show();
                    return;
                }
                progressDialog.setMessage("PLEASE WAIT");
                progressDialog.show();
                mAuth.signInWithEmailAndPassword(email,pass)
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                // The dialog is dismissed on both outcomes, before the result is
                                // checked.
                                progressDialog.dismiss();
                                if (task.isSuccessful()) {
                                    startActivity(new Intent(LoginActivity.this, ChatListActivity.class));
                                    // Finishing removes the login screen, so Back from the chat
                                    // list does not return to it.
                                    finish();
                                } else {
                                    // The failure toast gives no reason, and the user stays on
                                    // this screen to retry.
                                    Toast.makeText(LoginActivity.this, "LOGIN FAILED", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen is not finished here, so it stays under the registration
                // screen.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }
}
