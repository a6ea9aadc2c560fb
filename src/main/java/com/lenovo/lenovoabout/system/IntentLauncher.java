/*
 * Starts external activities for a URL or an email address, using the Context held from
 * construction.
 */
package com.lenovo.lenovoabout.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentLauncher {
    Context context;
    
    public IntentLauncher(Context context) {
        this.context = context;
        
    }

    public void openUrl(String url) {
        try {
            // Any failure, such as no app handling the intent, is printed and swallowed, so the
            // caller gets no signal.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    
    public void sendMail(String mail) {
        try {
            // The mailto: prefix makes ACTION_SENDTO target email apps; the address is not
            // validated.
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail)));
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
}
