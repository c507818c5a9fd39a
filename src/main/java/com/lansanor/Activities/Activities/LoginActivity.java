/*
 * Collects a user name, password and service address, saves them in private preferences along with
 * a saved flag, and then opens TrackingWorkspaceActivity. When the flag is already set, the form
 * is skipped and the workspace opens at once. The address field is filled in from preferences.
 */
package com.lansanor.Activities.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.lansanor.Activities.R;

public class LoginActivity extends AppCompatActivity {

    EditText userNameText;
    EditText passwordText;
    EditText serviceUriText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Returning before setContentView means that, once the flag is set, the login views are
        // never inflated or looked up.
        if(sharedPref.getBoolean(getString(R.string.settingssaved), false))
        {
            openTrackingWorkspace();
            return;
        }

        setContentView(R.layout.activity_login);

        userNameText = findViewById(R.id.userName);
        passwordText = findViewById(R.id.password);
        serviceUriText = findViewById(R.id.serviceUri);

        //Log out keeps the server address
        serviceUriText.setText(sharedPref.getString(getString(R.string.settingsServiceUri), ""));

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(getString(R.string.settingsUserName), userNameText.getText().toString());
                editor.putString(getString(R.string.settingsPassword), passwordText.getText().toString());
                editor.putString(getString(R.string.settingsServiceUri), serviceUriText.getText().toString());
                editor.putBoolean(getString(R.string.settingssaved), true);
                // commit writes synchronously, so the saved values and the flag are in place
                // before the next activity starts.
                editor.commit();

                openTrackingWorkspace();
            }
        });
    }

    private void openTrackingWorkspace(){

        Intent intent = new Intent(this, TrackingWorkspaceActivity.class);
        startActivity(intent);

        // Finishing removes the login screen, so Back from the workspace does not come back to it.
        finish();
    }
}
