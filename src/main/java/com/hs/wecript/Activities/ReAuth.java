/*
 * Verifies a phone number with Firebase phone auth, signs in with the resulting credential, writes
 * a value over that user's phone entry and deletes the Firebase account before opening SignUp.
 * Continue starts verifyPhoneNumber with mCallback. onCodeSent stores the verification id and
 * swaps the phone field for the code field, and Submit turns the typed code and that id into a
 * credential. Automatic verification skips the code step and signs in directly. Both paths meet in
 * signInWithPhoneAuthCredential, and waitingdialog is shared across the steps: Continue opens it
 * and whichever callback ends the wait closes it.
 */
package com.hs.wecript.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.hs.wecript.R;
import com.rilixtech.CountryCodePicker;

import dmax.dialog.SpotsDialog;

import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ReAuth extends AppCompatActivity {

    private EditText mCode;
    private Button btn_Continue;
    private Button btn_sumbit;
    EditText edtPhoneNumber;

    CountryCodePicker ccp;
    private FirebaseAuth mAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallback;
    private SpotsDialog waitingdialog;
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private String currentUser;
    private DatabaseReference mUsersDatabase;
    /**
     * Set only by onCodeSent and read by the Submit click to build the credential; it stays null
     * until a code has been sent.
     */
    private String mVerificationId;




    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the font configured through
        // CalligraphyConfig to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_re_auth);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()

                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)

                .build());

        // This second call replaces the activity_re_auth content, so every findViewById below
        // looks in activity_sign_up.
        setContentView(R.layout.activity_sign_up);


        edtPhoneNumber = (EditText) findViewById(R.id.phone_number_edt);
        mCode = (EditText) findViewById(R.id.et_Code);

        btn_Continue = (Button) findViewById(R.id.btn_continue);
        btn_sumbit = (Button) findViewById(R.id.btn_submit);

        mUsersDatabase  = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        waitingdialog = new SpotsDialog(this);

        btn_Continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String phone = edtPhoneNumber.getText().toString();
                if (TextUtils.isEmpty(phone)) {

                    Toast.makeText(ReAuth.this, "Enter Phone Number", Toast.LENGTH_SHORT).show();

                }else {

                    waitingdialog.show();
                    // The number is passed as typed, and the picker adds no prefix. The 60-second
                    // timeout bounds automatic code retrieval, and passing this activity ties the
                    // callbacks to its lifecycle. mCallback is read only when the click happens,
                    // so assigning it later in onCreate still takes effect before any click.
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, ReAuth.this, mCallback);

                }

            }
        });

        btn_sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String verificationCode = mCode.getText().toString();
                if (TextUtils.isEmpty(verificationCode)){

                    mCode.setError("Enter Code");
                    mCode.requestFocus();
                }else
                {

                    // getCredential only pairs the typed code with the id from onCodeSent; the
                    // code is checked when signInWithCredential runs.
                    PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(mVerificationId,verificationCode);
                    ReAuth.this.signInWithPhoneAuthCredential(phoneAuthCredential);

                }


            }
        });
        // Handles the three outcomes of verifyPhoneNumber. Instant or automatic verification skips
        // code entry, a failure ends the wait with a toast, and a sent code switches the screen to
        // code entry.
        mCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {

                // The dialog opened by Continue stays up here; the sign-in failure branch or the
                // delete step closes it.
                ReAuth.this.signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                waitingdialog.dismiss();
                Toast.makeText(ReAuth.this, "Erorr"+e.getMessage(), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {

                mVerificationId = verificationId;
                mResendToken = token;
                waitingdialog.dismiss();

                // Code entry appears only once mVerificationId holds the id that the Submit click
                // needs.
                edtPhoneNumber.setVisibility(View.GONE);
                btn_Continue.setVisibility(View.GONE);

                mCode.setVisibility(View.VISIBLE);
                btn_sumbit.setVisibility(View.VISIBLE);

            }
        };


    }

    /**
     * After a successful sign-in, this overwrites the user's phone node and then deletes the
     * Firebase account. On success it opens SignUp and finishes; a failed sign-in or delete shows
     * the error text.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential phoneAuthCredential) {
        // Passing the activity scopes the completion listener to it, so the listener is removed if
        // the activity stops before the task finishes.
        mAuth.signInWithCredential(phoneAuthCredential).addOnCompleteListener(ReAuth.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {


                if (task.isSuccessful()){



                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                // After a successful signInWithCredential the verified phone's account is the
                // current user, so user and userid both refer to it.
                String userid =  FirebaseAuth.getInstance().getCurrentUser().getUid();

                // The write is issued and not awaited; user.delete() below is called straight
                // after it.
                mUsersDatabase.child("Users").child(userid).child("phone").setValue("xxxx");



                        user.delete()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {

                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {


                                        waitingdialog.show();


                                        if (task.isSuccessful()) {

                                            waitingdialog.dismiss();

                                            // finish removes ReAuth from the back stack, so Back
                                            // from SignUp does not return to this screen.
                                            startActivity(new Intent(ReAuth.this, SignUp.class));
                                            finish();
                                        }else {
                                            waitingdialog.dismiss();
                                            // A failed task carries a non-null exception, whose
                                            // message is shown.
                                            Toast.makeText(ReAuth.this, ""+task.getException().getMessage(), Toast.LENGTH_SHORT).show();

                                        }

                                    }

                                });

                    } else {
                        // A rejected code or instant credential shows its error and closes the dialog.
                        waitingdialog.dismiss();
                        Toast.makeText(ReAuth.this, "Erorr" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }


                }
            });
    }




}
