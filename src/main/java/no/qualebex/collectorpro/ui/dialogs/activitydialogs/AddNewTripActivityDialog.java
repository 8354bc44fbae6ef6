/*
 * Confirmation screen for starting a trip. Confirming reopens the work order screen with the
 * incoming extras plus a start-trip flag; cancelling just closes.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.ui.workorder.WorkOrderActivity;

public class AddNewTripActivityDialog extends AppCompatActivity {

    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addnewtrip);
        // The launching intent's extras are kept so they can be passed on unchanged when the trip
        // is started.
        bundle = getIntent().getExtras();
        Button addNewTrip = findViewById(R.id.add_new_trp);
        Button addNewCancel = findViewById(R.id.add_new_cancel);
        addNewTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddNewTripActivityDialog.this, WorkOrderActivity.class);
                // Adds the flag to the same bundle that came in, so the work order screen receives
                // both the original extras and `StartTheTrip=true`.
                bundle.putBoolean("StartTheTrip", true);
                intent.putExtras(bundle);
                startActivity(intent);
                // Closing here keeps the dialog off the back stack once the trip screen is open.
                finish();
            }
        });

        addNewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
