/*
 * Registers or signs in a user by phone number through Firebase phone authentication. The Continue
 * click sends the country code plus number for verification. The code-sent callback stores the
 * verification id and swaps the form for a code field, and the submit click builds a credential
 * from that id and the typed code. That path and instant verification both end in
 * signInWithPhoneAuthCredential, which writes the user's record to the Realtime Database before
 * opening the main screen. Users already signed in skip this screen in onStart.
 */
package com.hs.wecript.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.hs.wecript.MainActivity;
import com.hs.wecript.Model.User;
import com.hs.wecript.R;

import dmax.dialog.SpotsDialog;

import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUp extends Main {

    private SpotsDialog waitingdialog;
    private Button btn_Continue;
    private Button btn_sumbit;
    private EditText Ccp;
    private EditText mCode;

    EditText edtPhoneNumber;

    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Set by onCodeSent; the submit click pairs it with the typed code, so it has to be filled
     * before that button is used.
     */
    private String mVerificationId;
    private FirebaseAuth mAuth;
    private DatabaseReference mUsersDatabase;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallback;
    private String currentUser;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in onCreate to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is configured before setContentView, so the layout's views are inflated
        // with it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_sign_up);

        edtPhoneNumber = (EditText) findViewById(R.id.phone_number_edt);
        Ccp = (EditText) findViewById(R.id.ccp);
        mCode = (EditText) findViewById(R.id.et_Code);
        btn_Continue = (Button) findViewById(R.id.btn_continue);
        btn_sumbit = (Button) findViewById(R.id.btn_submit);

        // Root of the Realtime Database; the Users/<uid> record is written beneath it.
        mUsersDatabase = FirebaseDatabase.getInstance().getReference();


        mAuth = FirebaseAuth.getInstance();

        // One waiting dialog is shared by the whole flow: shown on Continue and dismissed on
        // verification failure, on code sent, or when sign-in or the record write finishes.
        waitingdialog = new SpotsDialog(this);
        btn_Continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are required; the country code is checked first, so with both empty
                // only its toast shows.
                String phone = edtPhoneNumber.getText().toString();
                String code = Ccp.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(SignUp.this, "Enter Country Code", Toast.LENGTH_SHORT).show();

                } else if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(SignUp.this, "Enter Phone Number", Toast.LENGTH_SHORT).show();
                } else {
                    waitingdialog.show();
                    // The parts are joined with no separator, e.g. code "+1" and phone "5550100"
                    // give "+15550100"; any spaces the user typed stay in the string.
                    String phonenumber = code + phone;
                    // The code request times out after 60 seconds. mCallback is read when the
                    // click happens, after onCreate has assigned it further down, so its later
                    // assignment still takes effect.
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(phonenumber, 60, TimeUnit.SECONDS, SignUp.this, mCallback);
                }
            }
        });

        btn_sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String verificationCode = mCode.getText().toString();
                // An empty code marks the field with an error instead of trying a credential.
                if (TextUtils.isEmpty(verificationCode)) {
                    mCode.setError("Enter Code");
                    mCode.requestFocus();
                } else {
                    // Pairs the id from onCodeSent with the typed code; whether they match is only
                    // known when sign-in completes.
                    PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(mVerificationId, verificationCode);
                    signInWithPhoneAuthCredential(phoneAuthCredential);
                }
            }
        });
        // Receives the outcome of verifyPhoneNumber: it signs in directly, reports failure, or
        // switches the screen to code entry.
        mCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                // Instant or automatic verification yields a credential without the user typing a
                // code; the waiting dialog stays up until sign-in or the record write finishes.
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                waitingdialog.dismiss();
                Toast.makeText(SignUp.this, "Erorr" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                mVerificationId = verificationId;
                mResendToken = token;
                waitingdialog.dismiss();
                // Hides the number entry and shows the code entry, so the submit button only
                // appears once a verification id exists.
                edtPhoneNumber.setVisibility(View.GONE);
                btn_Continue.setVisibility(View.GONE);
                Ccp.setVisibility(View.GONE);
                mCode.setVisibility(View.VISIBLE);
                btn_sumbit.setVisibility(View.VISIBLE);


            }
        };

    }

    /**
     * Signs in with the credential. On success it writes a Users/<uid> record and opens the main
     * screen, but only once that write succeeds; a failed write shows its error. The phone is
     * rebuilt from the still-populated input fields, not taken from the auth result.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {

        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    String code = Ccp.getText().toString();
                    String ph = edtPhoneNumber.getText().toString();
                    // Sign-in has just succeeded, so Firebase has a current user here.
                    String mUserID = mAuth.getCurrentUser().getUid();
                    // The Firebase instance id token is saved with the user; it can be null if no
                    // token has been issued yet.
                    String device_token = FirebaseInstanceId.getInstance().getToken();
                    User user = new User();
                    user.setDevice_token(device_token);
                    user.setPhone(code + ph);
                    user.setUid(mUserID);
                    // Stored as the four-letter text "null", not as an absent value.
                    user.setProfile_image("null");

                    // setValue replaces the whole record at Users/<uid>, so signing in again
                    // overwrites any earlier fields with these.
                    mUsersDatabase.child("Users").child(mUserID).setValue(user).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            waitingdialog.dismiss();
                            if (task.isSuccessful()) {
                                Intent mIntent = new Intent(SignUp.this, MainActivity.class);
                                startActivity(mIntent);
                                finish();
                            } else {
                                Toast.makeText(SignUp.this, "Erorr" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                } else {
                    // A failed sign-in, e.g. a wrong code, leaves the code field visible for
                    // another try.
                    waitingdialog.dismiss();
                    Toast.makeText(SignUp.this, "Erorr" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {

                    }
                }
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Anyone already signed in is sent straight on to the main screen. This activity finishes,
        // so back from the main screen leaves the app instead of returning here.
        if (mAuth.getCurrentUser() != null) {
            startActivity(new Intent(SignUp.this, MainActivity.class));
            finish();
        }
    }

}
