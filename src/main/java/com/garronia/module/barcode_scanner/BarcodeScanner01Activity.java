/*
 * Shows a screen whose button starts a barcode scan through the ZXing IntentIntegrator, and turns
 * a non-empty scan result into a request opened in WebsiteActivity. onCreate parses the
 * "layout_param" extra into mParamObj, and onActivityResult later reads its "url", "field_name"
 * and "method" keys to build that request. The scan result comes back through onActivityResult
 * after scanAction starts the scanner.
 */
package com.garronia.module.barcode_scanner;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garronia.app.R;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner01Activity extends AbstractActivity {

    /**
     * JSON settings from the "layout_param" extra; onActivityResult reads its "url", "field_name"
     * and "method" keys.
     */
    private JSONObject mParamObj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_scanner01);
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");
        try {
            mParamObj = new JSONObject(getIntent().getExtras().getString("layout_param"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // While forceStartSplashscreen is set, neither the title nor the views are set up.
        if (!forceStartSplashscreen) {
            setTitleApplication(layout_name);
            _outletObject();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not belong to the scanner, so those
        // only reach super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String contents = result.getContents();
            // A cancelled or empty scan opens nothing.
            if (contents != null && !contents.equals("")) {
                Intent i = new Intent(BarcodeScanner01Activity.this, WebsiteActivity.class);
                i.putExtra("website_url", mParamObj.optString("url", ""));
                // The query string is the configured field name joined to the encoded scanned
                // text, so field_name "code" and contents "A 1" give "code=A%201".
                i.putExtra("param", mParamObj.optString("field_name") + "=" + Uri.encode(contents));
                i.putExtra("layout_name", "Website");
                // The method is compared in lower case, so "POST" or "post" sends is_post true;
                // any other value, or a missing key read as "", sends false.
                if (mParamObj.optString("method").toLowerCase().equals("post")) {
                    i.putExtra("is_post", true);
                } else {
                    i.putExtra("is_post", false);
                }
                startActivity(i);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        TextView mLblScanLabel = (TextView) findViewById(R.id.lblScanLabel);
        Button mBtnScanner = (Button) findViewById(R.id.btnScanner);
        // One bold font from the assets is used for both the label and the button.
        Typeface tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        mLblScanLabel.setText(getString(R.string.barcode_qrcode_scanner));
        mLblScanLabel.setTypeface(tfBold);
        mBtnScanner.setTypeface(tfBold);
    }

    /**
     * Takes a View so it can act as a click handler; the scan's result arrives in
     * onActivityResult.
     */
    public void scanAction(View v) {
        new IntentIntegrator(this).initiateScan();
    }
}
