/*
 * Shows the agreement text, which is HTML in a string resource, in a scrolling TextView, and
 * registers the screen with ILBActivityManager. In the options menu, agreeing starts
 * RegistActivity and closes this screen, while disagreeing only closes it.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;

/**
 * Shows the user agreement before registration; agreeing opens RegistActivity.
 */
public class UserAgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        ILBActivityManager.getInstance().addActivity(this);

        TextView tv = findViewById(R.id.userAgreement);
        // The string resource holds HTML markup, and Html.fromHtml turns its tags into styled
        // spans.
        tv.setText(Html.fromHtml(getResources().getString(R.string.UserAgreementContent)));
        // The scrolling movement method lets the TextView scroll its own long text without an
        // enclosing ScrollView.
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_agreement_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_agreement) {
            startActivity(new Intent(this, RegistActivity.class));
            // Finishing here means that pressing back from registration does not return to the
            // agreement.
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_disagreement) {
            finish();
            return true;
        }
        // Any other item, such as the home button, gets the default handling.
        return super.onOptionsItemSelected(item);
    }
}
