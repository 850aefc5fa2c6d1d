package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ZBar scanner's CaptureActivity (the library is served by no registry here). In
 * place of the camera it takes the scanned code's text: typed into its field and confirmed with
 * its button, or given as the intent extra "scanText" (taken at once, as if scanned).
 * A code's text is key=value pairs joined by '&', each value URL-encoded (UTF-8) as in a query
 * string, e.g. "charityId=3" or
 * "charityId=3&actionAdvPhoto=ad3.jpg&campTitle=...&sponsorName=...&sponsorLogo=logo3.png&locationId=12".
 * Started with tag 1 (a campaign supported by QR code), the scanner goes on to
 * CharityDetialActivity with the code's charityId and tag 1. Started with tag 2 (the home list's QR button, with memberId), the code must carry a
 * numeric charityId, actionAdvPhoto, campTitle, sponsorName, sponsorLogo (may be empty) and
 * locationId; the scanner then goes on to WatchAdsActivity with tag 2, those values and memberId.
 * A text that doesn't carry them is refused on the scanner's screen, which stays open.
 */
public class CaptureActivity extends Activity {

	private static final String[] ACTIVITY_KEYS = { "charityId", "actionAdvPhoto", "campTitle",
			"sponsorName", "sponsorLogo", "locationId" };

	private EditText codeText;
	private TextView messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		TextView titleText = new TextView(this);
		titleText.setText("扫描二维码");
		titleText.setTextSize(20);
		root.addView(titleText);
		codeText = new EditText(this);
		codeText.setHint("二维码内容");
		root.addView(codeText);
		Button scanButton = new Button(this);
		scanButton.setText("确定");
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onScanned(codeText.getText().toString());
			}
		});
		root.addView(scanButton);
		messageText = new TextView(this);
		messageText.setTextColor(Color.RED);
		root.addView(messageText);
		setContentView(root);

		String scanText = getIntent().getStringExtra("scanText");
		if (scanText != null) {
			codeText.setText(scanText);
			onScanned(scanText);
		}
	}

	private void onScanned(String text) {
		Map<String, String> values = parse(text.trim());
		Intent intent = getIntent();
		int tag = intent.getIntExtra("tag", 0);
		Intent next;
		if (values == null || !isNumber(values.get("charityId"))) {
			messageText.setText("二维码无效");
			return;
		}
		if (tag == 1) {
			next = new Intent().setClassName(this, "com.dratazo.shanwoxing.charity.CharityDetialActivity");
			next.putExtra("charityId", values.get("charityId"));
			next.putExtra("tag", 1);
		} else if (tag == 2) {
			next = new Intent().setClassName(this, "com.dratazo.shanwoxing.charity.WatchAdsActivity");
			for (String key : ACTIVITY_KEYS) {
				if (values.get(key) == null) {
					messageText.setText("二维码无效");
					return;
				}
				next.putExtra(key, values.get(key));
			}
			next.putExtra("tag", 2);
			next.putExtra("memberId", intent.getStringExtra("memberId"));
		} else {
			messageText.setText("二维码无效");
			return;
		}
		startActivity(next);
		finish();
	}

	/** The code's key=value pairs, or null when the text is not such pairs. */
	private static Map<String, String> parse(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals <= 0) {
				return null;
			}
			try {
				values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				return null;
			}
		}
		return values;
	}

	private static boolean isNumber(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
