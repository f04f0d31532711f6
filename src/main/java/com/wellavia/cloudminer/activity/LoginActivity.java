/*
 * Signs a user in with email and password through FirebaseAuth and opens the dashboard on success;
 * other buttons open sign-up and password reset. The login handler shows a spinner dialog first,
 * so each outcome must dismiss it.
 */
package com.wellavia.cloudminer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.wellavia.cloudminer.R;

import es.dmoral.toasty.Toasty;

public class LoginActivity extends AppCompatActivity {

    EditText edtEmail,edtPass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edtEmail = findViewById(R.id.edt_email);
        edtPass = findViewById(R.id.edt_pass);

    }

    /**
     * Opens sign-up on top of this screen without finishing it, so back returns here.
     */
    public void sigup(View view) {
        Intent i = new Intent(this,SignupActivity.class);
        startActivity(i);
    }

    /**
     * Both fields are trimmed. The spinner shows before validation, so each empty-field branch
     * dismisses it again. Email is checked first, so when both fields are empty only the email
     * error appears.
     */
    public void login(View view) {
        String email, password;
        email = edtEmail.getText().toString().trim();
        password = edtPass.getText().toString().trim();

        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        View customLayout = getLayoutInflater().inflate(R.layout.custom_spin, null);
        builder.setView(customLayout);
        final AlertDialog alertDialog = builder.create();
        // Only outside touches are blocked; the dialog itself stays cancelable.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();



        if(email.isEmpty()){
            edtEmail.setError("Please provide email");
            edtEmail.requestFocus();
            alertDialog.dismiss();
        }else if (password.isEmpty()){
            edtPass.setError("Please provide password");
            edtPass.requestFocus();
            alertDialog.dismiss();
        }else {

            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // The dialog is dismissed before either branch, so it never outlives
                            // the request. On success this screen finishes, so back from the
                            // dashboard does not return to login.
                            alertDialog.dismiss();
                            if (task.isSuccessful()) {
                                Toasty.success(LoginActivity.this, "success").show();
                                Intent i = new Intent(LoginActivity.this, DashboardActivity.class);
                                startActivity(i);
                                finish();
                            } else {

                                // Any failed task, whatever its cause, gets this one message.
                                Toasty.error(LoginActivity.this, "Email or Password are invalid").show();
                            }
                        }
                    });
        }
    }

    public void forgotPasswordClicked(View view) {
        // ForgotPasswordActivity finishes itself after a reset attempt, which returns the user
        // here.
        Intent i = new Intent(this, ForgotPasswordActivity.class);
        startActivity(i);
    }
}
