// Stand-in for FirebaseUI Auth's phone sign-in screen: signs in with a uid derived from the number typed.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {

    static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final EditText phone = new EditText(this);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setHint("Phone number");

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = phone.getText().toString().trim();
                String digits = number.replaceAll("[^0-9]", "");
                if (digits.isEmpty()) {
                    phone.setError("Enter a phone number");
                    return;
                }
                // No code is sent or checked: "+1 23" signs in at once as uid "phone-123".
                FirebaseAuth.getInstance().signIn("phone-" + digits, number);
                setResult(RESULT_OK, new IdpResponse(number).toIntent());
                finish();
            }
        });

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(phone);
        layout.addView(signIn);
        setContentView(layout);
    }
}
