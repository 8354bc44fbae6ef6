/*
 * Lets the user draw a signature, writes it to a file named with a .jpg suffix under the app's
 * external Documents/Signatures/<registrationId> folder, and returns the file name to the caller.
 * The caller's extras supply the registration id, any existing file name, and the data field's id
 * and type. The id and type are echoed back in the result so the caller can match it to its field.
 * Save and clear are enabled when signing starts and disabled when the pad is cleared.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.signature;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.domain.utilities.FileUtility;

public class SignatureActivity extends AppCompatActivity {

    private Button clearButton;
    private Button saveButton;
    private SignaturePad signaturePad;
    private String registrationId;
    private String signatureFileName;
    private int dfId;
    private int dfType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.datafield_signature_helper_activity);

        clearButton = findViewById(R.id.clear_button);
        saveButton = findViewById(R.id.save_button);
        signaturePad = findViewById(R.id.signature_pad);

        Bundle extras = getIntent().getExtras();
           // These reads assume the launching intent carries extras and a non-null
           // signatureFileName, because getExtras here and isEmpty below are dereferenced without
           // checks.
           registrationId = extras.getString("registrationId");
           signatureFileName = extras.getString("signatureFileName");
           dfId = extras.getInt("dfId");
           dfType = extras.getInt("type");



        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = signaturePad.getSignatureBitmap();
                boolean isEmpty = bitmap.getByteCount() == 0;

                if(!isEmpty){
                    // Files are grouped per registration, and mkdirs also creates the Signatures
                    // folder on first use.
                    File signaturesDir = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Signatures/" + registrationId +"/");

                    if(!signaturesDir.exists()){
                        signaturesDir.mkdirs();
                    }

                    //Check if DataField already has a file name
                    if (signatureFileName.isEmpty()){
                        // An existing name is reused, so re-signing overwrites the same file.
                        // Otherwise registration 42 at time 1000 gives 42_SignatureFile_1000.jpg.
                        signatureFileName = registrationId +
                                "_SignatureFile_" + System.currentTimeMillis() + ".jpg";
                    }

                    File file = new File(signaturesDir.getPath() + File.separator + signatureFileName);

                    //Compress and store in local device storage
                    FileUtility.compressPicture(file, bitmap);
                }
                else{
                    Toast.makeText(SignatureActivity.this, R.string.unable_to_save, Toast.LENGTH_SHORT).show();
                }


                //Pass back the file name and the id to the DataField so the file can be retrieved
                Intent intent = new Intent();

                // This result is sent on both branches, so after the unable-to-save toast the
                // caller still gets RESULT_OK with the name it passed in.
                Bundle bundle = new Bundle();
                bundle.putInt("type", dfType);
                bundle.putInt("dfId", dfId);
                // Returned under the key "filename", not the "signatureFileName" key it arrived
                // under.
                bundle.putString("filename", signatureFileName);

                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onSigned() {
                //Intentionally Kept
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }
        });
    }
}
