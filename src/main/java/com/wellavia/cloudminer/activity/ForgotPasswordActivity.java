/*
 * Sends a Firebase password-reset email to the address typed into the email field, with a progress
 * bar showing while the request runs, then closes the screen.
 */
package com.wellavia.cloudminer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.wellavia.cloudminer.R;

import es.dmoral.toasty.Toasty;

public class ForgotPasswordActivity extends AppCompatActivity {
    TextInputLayout emailTIL;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        emailTIL = findViewById(R.id.emailTIL);
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * The input is trimmed, and an empty address stops here before any network call.
     */
    public void resetButtonClicked(View view) {
        String email = emailTIL.getEditText().getText().toString().trim();

        if (email.isEmpty()) {
            Toasty.error(this, "Please provide email").show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // A successful or failed task each shows a toast, hides the progress bar and
                // finishes the activity. The failure listener below adds a second error toast for
                // the same failed task.
                if (task.isSuccessful()) {
                    Toasty.success(ForgotPasswordActivity.this, "We have sent you mail to reset your password").show();
                } else {
                    Toasty.error(ForgotPasswordActivity.this, "Failed to send reset email").show();
                }

                progressBar.setVisibility(View.GONE);
                ForgotPasswordActivity.this.finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toasty.error(ForgotPasswordActivity.this, "Faild").show();
            }
        });
    }
}
