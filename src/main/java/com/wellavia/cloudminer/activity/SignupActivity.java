/*
 * Registers an account when the view wired to signup is tapped. It shows a spinner dialog and
 * checks the username, email and password in that order, stopping at the first empty one.
 * Otherwise it creates the Firebase Authentication account. On success it stores a User profile
 * under users/<uid> with the device's ANDROID_ID, then opens the dashboard and finishes. The
 * profile is written before the dashboard starts, because the dashboard reads it for its header
 * and plan.
 */
package com.wellavia.cloudminer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.wellavia.cloudminer.R;
import com.wellavia.cloudminer.model.User;

import es.dmoral.toasty.Toasty;

public class SignupActivity extends AppCompatActivity {

    EditText edtUsername, edtEmail, edtPass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        edtUsername = findViewById(R.id.edt_username);
        edtEmail = findViewById(R.id.edt_email);
        edtPass = findViewById(R.id.edt_pass);
    }

    /**
     * All three inputs are trimmed, so a field holding only spaces counts as empty, and " secret "
     * is registered as "secret".
     */
    public void signup(View view) {
        final String username = edtUsername.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String password = edtPass.getText().toString().trim();

        // The spinner is shown before validation, so every early-exit branch below has to dismiss
        // it itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
        builder.setView(getLayoutInflater().inflate(R.layout.custom_spin, null));
        final AlertDialog alertDialog = builder.create();
        // Touches outside cannot close the spinner, so it stays until a branch or the completion
        // listener dismisses it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        if (username.isEmpty()) {
            edtUsername.setError("Please provide username");
            edtUsername.requestFocus();
            alertDialog.dismiss();
        } else if (email.isEmpty()) {
            edtEmail.setError("Please provide email");
            edtEmail.requestFocus();
            alertDialog.dismiss();
        } else if (password.isEmpty()) {
            edtPass.setError("Please provide password");
            edtPass.requestFocus();
            alertDialog.dismiss();
        } else {

            // The task's listener runs later, so the spinner stays up until the account call
            // completes.
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // The spinner is dismissed before the result is checked, so it goes
                            // away on both success and failure.
                            alertDialog.dismiss();
                            if (task.isSuccessful()) {
                                // New users start on the Basic plan, identified by the device's ANDROID_ID.
                                String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                // The profile is keyed by the auth uid, which is the same key the
                                // mining node and dashboard use.
                                FirebaseDatabase.getInstance().getReference("users").child(uid)
                                        .setValue(new User(username, deviceId, "Basic", uid));

                                Toasty.success(SignupActivity.this, "success").show();
                                startActivity(new Intent(SignupActivity.this, DashboardActivity.class));
                                // Finishing removes sign-up from the back stack, so Back from the
                                // dashboard does not return here.
                                finish();
                            } else {
                                // Failure covers any unsuccessful task, for example an email that
                                // already has an account.
                                Toasty.error(SignupActivity.this, "Sign up failed").show();
                            }
                        }
                    });
        }
    }
}
