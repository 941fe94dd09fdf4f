/*
 * Shows the details of an app update: the new version, the installed version from
 * PDAMConstants.APP_VERSION, the current time and the release notes. The download button starts
 * DownloadFile with the link and file name. Its background step streams the file into the external
 * storage root and reports percentages to the progress dialog built in onCreateDialog. When no
 * error string comes back, onPostExecute calls tampilFile, which hands the saved file to the
 * package installer and finishes the activity.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;

public class PembaharuanVersiApp extends AppCompatActivity {
    /**
     * link is the download URL. name is the file name used both to save and to open the file.
     */
    String link, name, version, keterangan;
    //variable untuk Dialog Download
    private ProgressDialog pDialog;
    /**
     * The id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog for
     * it.
     */
    private static final int progress_bar_type = 0;
    TextView txtVerUpdate, txtVerDevice, txtTanggal, txtKeterangan;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pembaharuan_versi_app);
        LinearLayout download = (LinearLayout) findViewById(R.id.btnDownload);
        final Intent in = getIntent();
        link = in.getStringExtra("link");
        name = in.getStringExtra("name");
        version = in.getStringExtra("version");
        keterangan = in.getStringExtra("keterangan");

        txtVerUpdate = (TextView) findViewById(R.id.txtVerUpdate);
        txtVerUpdate.setText(version);
        txtVerDevice = (TextView) findViewById(R.id.txtVerDevice);
        txtVerDevice.setText(PDAMConstants.APP_VERSION);
        txtTanggal = (TextView)findViewById(R.id.txtTanggal);
        // Shows the device's current time, not a date taken from the extras.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        txtTanggal.setText(date);
        txtKeterangan = (TextView) findViewById(R.id.txtKeterangan);
        txtKeterangan.setText(keterangan);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task. doInBackground reads f_url[0] as the URL and
                // f_url[1] as the file name.
                new DownloadFile().execute(link, name);
            }
        });
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case progress_bar_type:
                // Kept in pDialog so onProgressUpdate can write to it. onPreExecute calls
                // showDialog first, so the dialog exists before any progress arrives.
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Proses Download");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                dialog = pDialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    public void tampilFile(String dir_path, String nama_file) {

        // The path is the external storage root + dir_path + nama_file. Called with "/", it points
        // at the file DownloadFile saved.
        File pdfFile = new File(Environment.getExternalStorageDirectory() + dir_path + nama_file);
        Uri path = Uri.fromFile(pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        // The Android package MIME type routes the file to the installer.
        pdfIntent.setDataAndType(path, "application/vnd.android.package-archive");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // If no activity handles the intent, the exception is swallowed and the activity still
            // finishes.
            startActivity(pdfIntent);
        }
        catch (ActivityNotFoundException e) {

        }
        finish();
    }

    /**
     * Background Async Task to download file
     * */
    class DownloadFile extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground and read in onPostExecute to open the saved file.
         */
        String nama_file;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress dialog on the UI thread before the background work starts.
            showDialog(progress_bar_type);
        }
        @Override
        protected String doInBackground(String... f_url) {
            File outputFile = null;
            FileOutputStream fos = null;
            InputStream is = null;
            HttpURLConnection connection = null;
            try {
                String fileUrl = f_url[0];
                String fileName = f_url[1];
                nama_file = fileName;
                URL url = new URL(fileUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);

                connection.connect();
                // Saves into the external storage root. A file with the same name is overwritten.
                String PATH = Environment.getExternalStorageDirectory() + "/";
                File file = new File(PATH);
                file.mkdirs();
                outputFile = new File(file, fileName);
                fos = new FileOutputStream(outputFile);
                is = connection.getInputStream();
                // The length reported by the server, used as the denominator for the percentage.
                int lenghtOfFile = connection.getContentLength();
                byte[] buffer = new byte[1024];
                long total = 0;
                int bufferLength = 0;

                // Each read of up to 1024 bytes is added to total, and total*100/length is
                // published as text. For example, 512000 of 1024000 bytes publishes "50". Because
                // total is a long, total*100 cannot overflow int range for large files.
                while ((bufferLength = is.read(buffer)) != -1) {
                    total += bufferLength;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    fos.write(buffer, 0, bufferLength);
                }

                fos.flush();
                fos.close();
                is.close();

            } catch (Exception e) {
                // On any failure, the streams and the connection are closed and the partly written
                // file is deleted if it was opened. The exception text is returned so
                // onPostExecute can report it.
                Log.e("Error: ", String.valueOf(e.getMessage()));
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                if (connection != null) connection.disconnect();
                // A partial file must not be offered for install.
                if (fos != null) outputFile.delete();
                return String.valueOf(e);
            }

            // A null result tells onPostExecute the download succeeded.
            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog after the file was downloaded; a failed download (error
         * holds the failure) is reported and nothing is opened
         * **/
        @Override
        protected void onPostExecute(String error) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
            // Any non-null result counts as a failure. The toast always speaks of a slow
            // connection, whatever the cause, and nothing is opened.
            if (error != null) {
                Toast.makeText(PembaharuanVersiApp.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                return;
            }
            // Opens the file from the storage root, which is where doInBackground saved it.
            tampilFile("/", nama_file);
        }
    }
}
