/*
 * codeShown reports whether the code field has become visible, which happens once Continue gets a
 * code sent. One test signs up with the sent code and checks the written Users record and the move
 * to MainActivity. The other walks the form's checks in order and then a wrong code, expecting no
 * code request, no record, no signed-in user and no new screen.
 */
package com.hs.wecript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Sign up by phone on the launcher screen (SignUp), and the errors it checks. */
public class SignUpTest extends AppTest {

    static boolean codeShown(Activity a) {
        return a.findViewById(R.id.et_Code).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signUpWritesTheUserAndOpensMain() throws Exception {
        Activity a = StartTest.launch();
        type(a, R.id.ccp, "+44");
        // The stored phone, +447700900123, is the country code joined to this number.
        type(a, R.id.phone_number_edt, "7700900123");
        click(a, R.id.btn_continue);
        assertTrue(codeShown(a));
        type(a, R.id.et_Code, sentCode());
        click(a, R.id.btn_submit);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> user = (Map<?, ?>) value("Users/" + uid);
        assertEquals(uid, user.get("uid"));
        assertEquals("+447700900123", user.get("phone"));
        assertFalse(user.get("device_token").toString().isEmpty());
        // profile_image is stored as the string "null", not left out.
        assertEquals("null", user.get("profile_image"));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingFieldsAndWrongCodeSignNobodyIn() throws Exception {
        Activity a = StartTest.launch();
        type(a, R.id.phone_number_edt, "7700900123");
        click(a, R.id.btn_continue);
        assertEquals("Enter Country Code", ShadowToast.getTextOfLatestToast());
        type(a, R.id.ccp, "+44");
        type(a, R.id.phone_number_edt, "");
        click(a, R.id.btn_continue);
        assertEquals("Enter Phone Number", ShadowToast.getTextOfLatestToast());
        // No log under the PhoneAuth tag means no code was made, because verifyPhoneNumber logs
        // each code it makes under that tag.
        assertTrue(ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG).isEmpty());
        assertFalse(codeShown(a));

        type(a, R.id.phone_number_edt, "7700900123");
        click(a, R.id.btn_continue);
        click(a, R.id.btn_submit);
        // An empty code is reported as an error on the field itself.
        assertEquals("Enter Code", ((EditText) a.findViewById(R.id.et_Code)).getError().toString());

        // Seven digits can never match the six-digit code.
        type(a, R.id.et_Code, sentCode() + "0");
        click(a, R.id.btn_submit);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erorr"));
        assertNull(value("Users"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
