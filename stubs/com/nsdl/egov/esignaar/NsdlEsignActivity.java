package com.nsdl.egov.esignaar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the NSDL eSign app's activity (an outside app; not served). It shows two buttons:
 * Sign (android.R.id.button1) answers RESULT_OK with a "signedResponse" built from the "msg" it was
 * given (the request's txn and a SHA-256 digest of the request); Cancel (android.R.id.button2) and
 * back answer RESULT_CANCELED.
 */
public class NsdlEsignActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(button(android.R.id.button1, "Sign"));
        layout.addView(button(android.R.id.button2, "Cancel"));
        setContentView(layout);
    }

    private Button button(int id, String text) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(v -> {
            if (id == android.R.id.button1) {
                setResult(RESULT_OK, new Intent().putExtra("signedResponse", sign(getIntent().getStringExtra("msg"))));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        });
        return button;
    }

    private static String sign(String msg) {
        String request = msg == null ? "" : msg;
        Matcher txn = Pattern.compile("txn=\"([^\"]*)\"").matcher(request);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8));
            return "<EsignResp status=\"1\" txn=\"" + (txn.find() ? txn.group(1) : "") + "\"><DocSignature>"
                    + Base64.encodeToString(digest, Base64.NO_WRAP) + "</DocSignature></EsignResp>";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
