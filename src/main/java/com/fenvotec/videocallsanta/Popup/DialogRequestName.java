/*
 * Lets the user request a name by mail. The field is prefilled from the NOT_EXISTS_NAME extra, and
 * the send button passes the trimmed text to sendRequest; cancel only finishes the popup.
 */
package com.fenvotec.videocallsanta.Popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvotec.videocallsanta.R;

/**
 * Asks for a name that is not in the list: the name (the searched text, extra NOT_EXISTS_NAME)
 * goes out by mail through the device's chooser. An empty name is not sent.
 */
public class DialogRequestName extends ClosablePopup {

    EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPopup(R.layout.popup_request_name, R.id.btn_request_name_cancel);

        nameInput = findViewById(R.id.request_name_input);
        String name = getIntent().getStringExtra("NOT_EXISTS_NAME");
        // Without the extra, the field starts empty.
        if (name != null) {
            nameInput.setText(name);
        }

        findViewById(R.id.btn_request_name_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(nameInput.getText().toString().trim());
            }
        });
    }

    private void sendRequest(String name) {
        // Input of only spaces trims to empty and just shows a toast, so the popup stays open.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.request_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject carries the
        // title and the body carries the name.
        Intent mail = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.request_name_address)));
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.request_name_title));
        mail.putExtra(Intent.EXTRA_TEXT, name);
        startActivity(Intent.createChooser(mail, getString(R.string.request_name_title)));
        // Finishes as soon as the chooser starts, whether or not a mail is actually sent.
        finish();
    }
}
