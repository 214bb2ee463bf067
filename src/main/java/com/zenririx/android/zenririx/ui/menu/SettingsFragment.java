package com.zenririx.android.zenririx.ui.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenririx.android.zenririx.R;

public class SettingsFragment extends Fragment {

    /**
     * Opens an e-mail app with the address and subject filled in; text, when given, becomes the
     * body.
     */
    public static void sendHelpEmail(Context context, String subject, String toAddress, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string._no_email_client), Toast.LENGTH_SHORT).show();
        }
    }
}
