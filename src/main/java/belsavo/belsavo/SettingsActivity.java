package belsavo.belsavo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Switch;

/**
 * Lets the user give the player's address by hand. useManualIP and manualIP are stored, when the
 * screen is left, in the preferences file that LoadingActivity reads.
 */
public class SettingsActivity extends AppCompatActivity {

    Switch useManualIP;
    EditText manualIP;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        useManualIP = findViewById(R.id.useManualIP);
        manualIP = findViewById(R.id.manualIP);

        prefs = getSharedPreferences("SETTINGS_SHARED_PREFERENCES_FILE_NAME", MODE_PRIVATE);
        useManualIP.setChecked(prefs.getBoolean("useManualIP", false));
        manualIP.setText(prefs.getString("manualIP", ""));
    }

    @Override
    public void onPause() {
        prefs.edit().putBoolean("useManualIP", useManualIP.isChecked())
                .putString("manualIP", manualIP.getText().toString()).commit();
        super.onPause();
    }
}
