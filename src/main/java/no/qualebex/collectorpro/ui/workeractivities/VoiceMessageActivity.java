/*
 * Records up to two minutes of 16 kHz mono 16-bit microphone audio as soon as the screen opens,
 * converts it to a WAV file and, when stopped by the button or the timer, returns the file's path
 * to the caller. onCreate starts the AudioRecord and a writer thread that streams samples into a
 * temporary raw file and posts a glowing circle sized by each chunk's loudness, while a countdown
 * timer drives the progress bar. Each stop path clears isRecording, stops the recorder and joins
 * the writer before rawToWave reads the raw file, so the header sizes match the finished data.
 */
package no.qualebex.collectorpro.ui.workeractivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import no.qualebex.collectorpro.R;
import no.qualebex.collectorpro.domain.logging.LogUtility;
import no.qualebex.collectorpro.domain.model.sharedprefs.RunTimeConfig;

public class VoiceMessageActivity extends AppCompatActivity {

    private static final String TAG = "VoiceMessageActivity";

    /**
     * Used both to configure AudioRecord and in the WAV header's sample and byte rates, so the
     * recording and its header agree only through this one constant.
     */
    private static final int SAMPLE_RATE = 16000;

    private ImageButton btnStop;

    private AudioRecord recorder;

    /**
     * Sample chunk reused by the writer thread on every read; its length is the minimum buffer
     * size the platform reports for this format.
     */
    private short[] buffer;

    /**
     * Volatile because the main thread clears it to end the writer thread's loop, and the writer
     * must see that write to stop.
     */
    private volatile boolean isRecording = false;

    /**
     * Kept so each stop path can join it before converting the raw file.
     */
    private Thread writerThread;

    /**
     * Raw big-endian PCM file the writer fills; rawToWave deletes it after conversion.
     */
    private File recording;

    private CountDownTimer countDownTimer;

    private ProgressBar progressBar;

    private LinearLayout layoutAmplitude;

    /**
     * Passed back unchanged in the result intent.
     */
    private boolean fromStopActivity;

    /**
     * When true, the four extras below choose a nested storage folder, and the output file name
     * leaves out the activity ids.
     */
    private boolean fromRegistrations;
    private String registrationId;
    private int formId;
    private int datafieldId;
    private String index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_message);
        layoutAmplitude = findViewById(R.id.layoutAmplitude);

        fromStopActivity = getIntent().getBooleanExtra("fromStopActivity",false);

        fromRegistrations = getIntent().getBooleanExtra("fromRegistrations",false);
        if(fromRegistrations){
            // These extras are read only in registration mode; otherwise registrationId and index
            // stay null and formId and datafieldId stay zero.
            registrationId = getIntent().getExtras().getString("registrationId");
            formId = getIntent().getExtras().getInt("formId");
            datafieldId = getIntent().getExtras().getInt("datafieldId");
            index = getIntent().getExtras().getString("index");
        }

        initRecorder();

        progressBar = findViewById(R.id.progressbar);
        // Matches the timer's 120000 ms span; onTick sets the remaining milliseconds, so the bar
        // starts near full and shrinks toward empty.
        progressBar.setMax(120000);

        layoutAmplitude = findViewById(R.id.layoutAmplitude);

        btnStop = findViewById(R.id.btnPlayStop);

        // Ticks every 100 ms over two minutes; onFinish runs the same stop-and-convert sequence as
        // the stop button, which caps a recording at two minutes.
        countDownTimer = new CountDownTimer(120000, 100) {
            @Override
            public void onTick(final long millisUntilFinished) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress((int) (millisUntilFinished));
                    }
                });
            }
            @Override
            public void onFinish() {
                btnStop.setImageResource(R.drawable.play_ic);

                // Clearing the flag before stopping lets the writer loop exit after its current
                // read; awaitWriter then waits until the raw file is flushed and closed.
                isRecording = false;
                recorder.stop();
                awaitWriter();
                File file;
                try {
                    file = getFile("wav");
                    rawToWave(recording, file);
                    finishActivity(file.getPath());
                } catch (IOException e) {
                    LogUtility.e(TAG, e);
                }
            }
        };

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while not recording do nothing; a recording cannot be restarted from this
                // screen.
                if (isRecording) {
                    btnStop.setImageResource(R.drawable.play_ic);
                    countDownTimer.cancel();
                    progressBar.setProgress(0);
                    isRecording = false;
                    recorder.stop();
                    awaitWriter();
                    File file;
                    try {
                        file = getFile("wav");
                        rawToWave(recording, file);
                        finishActivity(file.getPath());
                    } catch (IOException e) {
                        LogUtility.e(TAG, e);
                    }
                }
            }
        });

        // Order matters: isRecording must be true before the writer thread starts or its loop
        // exits at once, and the recorder is started before the thread's first read.
        btnStop.setImageResource(R.drawable.stop_ic);
        isRecording = true;
        countDownTimer.start();
        recorder.startRecording();
        recording = getFile("raw");
        startRecording(recording);
    }

    @Override
    protected void onDestroy() {
        // If the screen closes mid-recording, the audio is still converted to a WAV file, but no
        // result is returned to the caller.
        if (isRecording) {
            countDownTimer.cancel();
            progressBar.setProgress(0);
            isRecording = false;
            recorder.stop();
            awaitWriter();
            File file;
            try {
                file = getFile("wav");
                rawToWave(recording, file);
            } catch (IOException e) {
                LogUtility.e(TAG, e);
            }
        }
        // Released on every destroy, after any stop, so the recorder is freed whether or not
        // recording was still running.
        recorder.release();
        super.onDestroy();
    }

    private void startRecording(final File recording) {
        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream outputStream = null;
                try {
                    outputStream = new DataOutputStream(
                            new BufferedOutputStream(new FileOutputStream(recording)));
                    // Each pass reads up to buffer.length samples, appends them as big-endian
                    // shorts and sums their squares for a loudness level; read may return fewer
                    // samples than requested.
                    while (isRecording) {
                        int read = recorder.read(buffer, 0, buffer.length);
                        double sum = 0;
                        for (int i = 0; i < read; i++) {
                            outputStream.writeShort(buffer[i]);
                            sum += buffer[i] * buffer[i];
                        }
                        if (read > 0) {
                            // Root mean square of the chunk, from 0 to 32768; samples 3000 and
                            // -4000, for example, give sqrt((9000000 + 16000000) / 2), about 3536.
                            final double progress = Math.sqrt(sum / read);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The cast applies before the division, so 3536 becomes
                                    // amplitude 35; the cap keeps the value within 0 to 150.
                                    int amplitude = (int) progress / 100;

                                    if (amplitude > 150) {
                                        amplitude = 150;
                                    }

                                    // A fresh bitmap the size of the layout is drawn for every
                                    // chunk; with amplitude 35 the circle radius is 185 px and the
                                    // blur radius 92 px, so louder input gives a larger, softer
                                    // glow up to radius 300.
                                    Bitmap bitmap = Bitmap.createBitmap(layoutAmplitude.getWidth(),
                                            layoutAmplitude.getHeight(), Bitmap.Config.RGB_565);
                                    Canvas canvas = new Canvas(bitmap);

                                    Paint paint = new Paint();
                                    paint.setColor(Color.YELLOW);
                                    paint.setMaskFilter(new BlurMaskFilter((amplitude + 150) / 2, BlurMaskFilter.Blur.NORMAL));
                                    paint.setAntiAlias(true);
                                    paint.setDither(true);


                                    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, (amplitude + 150), paint);
                                    layoutAmplitude.setBackground(new BitmapDrawable(getResources(), bitmap));
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    LogUtility.e(TAG, e);
                } finally {
                    // Flush and close run even after an I/O error, so buffered samples reach the
                    // file before a thread joined on this writer continues.
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                        } catch (IOException e) {
                            LogUtility.e(TAG, e);
                        } finally {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                LogUtility.e(TAG, e);
                            }
                        }
                    }
                }
            }
        });
        writerThread.start();
    }

    /**
     * Blocks the calling thread until the writer loop has exited and closed the raw file; if
     * interrupted, it restores the interrupt flag and returns without waiting further, and it does
     * nothing if no writer was started.
     */
    private void awaitWriter() {
        if (writerThread != null) {
            try {
                writerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Hands the WAV path and the fromStopActivity flag back with RESULT_OK, then closes the
     * screen.
     */
    private void finishActivity(String fileName) {
        Intent data = new Intent();
        data.putExtra("audioFileName", fileName);
        data.putExtra("fromStopActivity",fromStopActivity);

        LogUtility.i(TAG, "finishActivity() >>  Wave File Name - " + fileName);
        setResult(RESULT_OK, data);
        finish();
    }

    private void initRecorder() {
        // The minimum size is in bytes, and it sets both the recorder's internal buffer and the
        // length of the short array, so one read can ask for that many samples.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        buffer = new short[bufferSize];
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    private File getFile(String suffix) {
        File folder;
        if(fromRegistrations){
            // Registration files go under documents/registrationId/formId/index/datafieldId; all
            // other recordings share one activities folder.
            folder = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/" + registrationId + "/" + formId + "/" + index + "/" + datafieldId);
        }else {
            folder = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/" + "activities");
        }
        if(!folder.exists()){
            folder.mkdirs(); // Will create parent directories if not exists
        }

        RunTimeConfig runTimeConfig = new RunTimeConfig(this, RunTimeConfig.CONFIG_TYPE_RUNTIME);
        String activityId = runTimeConfig.getString("ActivityId","");
        String activityVehicleId = runTimeConfig.getString("ActivityVehicleId","");
        if(fromRegistrations){
            // Names start with the current time in milliseconds to tell recordings apart; other
            // names also carry the stored activity and vehicle ids, or empty text when none are
            // stored.
            return new File(folder, System.currentTimeMillis() + "." + suffix);
        }

        return new File(folder,  System.currentTimeMillis() + "_" + activityId + "_" + activityVehicleId + "." + suffix);
    }


    private void rawToWave(final File rawFile, final File waveFile) throws IOException {

        // The whole raw file is read into memory at once, so its length must fit in an int.
        byte[] rawData = new byte[(int) rawFile.length()];
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(rawFile));
            input.read(rawData);
        } finally {
            if (input != null) {
                input.close();
            }
        }

        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(waveFile));
            // WAVE header
            writeString(output, "RIFF"); // chunk id
            // 36 counts the header bytes after this field up to the samples: 4 for WAVE, 24 for
            // the fmt chunk and 8 for the data chunk header.
            writeInt(output, 36 + rawData.length); // chunk size
            writeString(output, "WAVE"); // format
            writeString(output, "fmt "); // subchunk 1 id
            writeInt(output, 16); // subchunk 1 size
            writeShort(output, (short) 1); // audio format (1 = PCM)
            writeShort(output, (short) 1); // number of channels
            writeInt(output, SAMPLE_RATE); // sample rate
            // 16000 samples per second times 2 bytes per mono 16-bit sample gives 32000 bytes per
            // second.
            writeInt(output, SAMPLE_RATE * 2); // byte rate
            writeShort(output, (short) 2); // block align
            writeShort(output, (short) 16); // bits per sample
            writeString(output, "data"); // subchunk 2 id
            writeInt(output, rawData.length); // subchunk 2 size

            int shortSizeInBytes = Short.SIZE / Byte.SIZE;

            int numberOfShorts = rawData.length / shortSizeInBytes;

            short[] shorts = new short[numberOfShorts];

            // to turn bytes to shorts as either big endian or little endian.
            java.nio.ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

            // Create ByteBuffer of size of 2 bytes short value and convert to bytes
            ByteBuffer bb = ByteBuffer.allocate(shortSizeInBytes * shorts.length);
            // The raw file holds big-endian shorts, so reading it as little-endian swaps each
            // pair, and writing back big-endian emits the original value low byte first: sample
            // 0x1234 stored as 12 34 is read as 0x3412 and written as 34 12, the order WAV data
            // requires.
            for (short s : shorts) {
                bb.putShort(s);
            }

            output.write(bb.array());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } finally {
                // The raw file is deleted even if writing the WAV fails.
                rawFile.delete();
            }
        }
    }

    /**
     * DataOutputStream.write keeps only the low eight bits, so these shifts emit the value
     * little-endian as the WAV header needs: 16000 (0x3E80) becomes 80 3E 00 00.
     */
    private void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * Same low-byte-first order as writeInt, over two bytes: 16 becomes 10 00.
     */
    private void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes only the low byte of each char, which suits the ASCII chunk tags passed here.
     */
    private void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }
}
