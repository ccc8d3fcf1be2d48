/*
 * A test screen for host discovery: Start begins an mDNS scan for the vendor from VendorBuilder.
 * The handler puts the found device's host into the text view and then stops the scan.
 */
package belsavo.belsavo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DebugActivity extends AppCompatActivity {

    Button start;
    TextView host;
    MDNSScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        start = findViewById(R.id.start);
        host = findViewById(R.id.host);

        scanner = new MDNSScanner(this, new VendorBuilder().selectedVendor());
        scanner.setDeviceHandler(new DeviceHandler() {
            @Override
            public void handle(final Device device) {
                // The text view is set on the UI thread through runOnUiThread, whatever thread
                // handle is called on.
                DebugActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        host.setText(device.host);
                    }
                });
                // The scan stops after a device is handled, so the text view shows that device's
                // host.
                scanner.stop();
            }
        });
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanner.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A scan still running when the screen goes is stopped with it.
        scanner.stop();
        super.onDestroy();
    }
}
