/*
 * Shows a screen with one clickable link whose text is the version_check_failed string. When
 * started with the action "blockApplication", it also ignores the back button, so the user cannot
 * leave it that way.
 */
package no.qualebex.collectorpro.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import no.qualebex.collectorpro.R;

public class ForceUpdateActivity extends AppCompatActivity {

	private boolean blockApplication = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The constant is compared first, so a null intent action gives false and does not throw.
		if ("blockApplication".equals(getIntent().getAction()))
			blockApplication = true;

		setContentView(R.layout.forceupdate);
		TextView tx = findViewById(R.id.forceupdate_link);

		tx.setText(Html.fromHtml(
			"<a href='https://play.google.com/store/apps/details?id=no.qualebex.collectorpro'>" +
				getString(R.string.version_check_failed) +
			"</a>"));



		// The link can only be tapped once LinkMovementMethod is set; Html.fromHtml alone just
		// styles the text.
		tx.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onBackPressed() {
		if (blockApplication)
			return;

		super.onBackPressed();
	}
}
