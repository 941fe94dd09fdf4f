/*
 * Shows one incoming letter, lists its attachments, and lets the user download, open, reply to,
 * forward or mark the letter as read. onCreate copies the letter's fields from the launching
 * Intent into fields, fills the views, and calls getLampiranFile. getLampiranFile queues a Volley
 * POST whose response fills listData and then calls loadData, which binds the rows through
 * MySimpleAdapter. Tapping an attachment checks storage permission, then either offers to open an
 * existing local copy or calls allowDownload, which runs DownloadFile to stream the file under the
 * EOFFICE folder on external storage and then open it. openFile and openFileMain refuse any path
 * that isInsideFolder places outside that folder, and TandaiTerbaca posts the read mark, updates
 * EofficeModel and closes the screen.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.aitorvs.android.allowme.AllowMe;
import com.aitorvs.android.allowme.AllowMeActivity;
import com.aitorvs.android.allowme.AllowMeCallback;
import com.aitorvs.android.allowme.PermissionResultSet;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequestArray;

public class DetailSuratNew extends AllowMeActivity {

    /**
     * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the download
     * progress dialog for this id and returns null for any other id.
     */
    private static final int progress_bar_type = 0;
    /**
     * Assigned by onCreateDialog and written by DownloadFile.onProgressUpdate, so
     * showDialog(progress_bar_type) must have run before any progress is published.
     */
    private ProgressDialog pDialog;
    private static String title;
    /**
     * Checked in the list click handler before looking for a local copy of a tapped attachment.
     */
    private String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Checked separately in allowDownload before anything is written, so a download can still
     * prompt even after read access was granted.
     */
    private String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Filled once in onCreate from Intent extras and reused by the click handlers, balasSurat and
     * teruskanSurat; nip instead comes from shared preferences and is sent as the current user's
     * id when marking as read.
     */
    String key_id, username, full_name, nip, nip_pengirim, position_code_desc,
            tanggal, jenis, nomor, perihal, isi, memo, link, id_uniq;
    /**
     * Attachment count parsed from the "lampiran" extra; it sizes the attachment area and is
     * passed on to the reply and forward screens as an int.
     */
    int lampiran;
    /**
     * Shared by getLampiranFile, which appends one map per server row, and MySimpleAdapter, which
     * reads them; it is cleared before every fetch so a reload does not duplicate rows.
     */
    ArrayList<HashMap<String, String>> listData;
    ListView lView;
    /**
     * Opened in onCreate and used by TandaiTerbaca to record the read status in the local
     * database.
     */
    EofficeModel eoModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_surat_new);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The model is opened here, before any TandaiTerbaca callback can call updateStatusInbox
        // on it.
        eoModel = new EofficeModel(this);
        eoModel.open();

        title = "Proses Download";
        nip = PDAMHelpers.SF_GetValue(DetailSuratNew.this, "NIP");
        // The refresh flag is set to "1" as soon as a letter is opened; TandaiTerbaca sets it
        // again after a successful mark, and onResume reads it.
        PDAMHelpers.SF_SetValue(DetailSuratNew.this, PDAMConstants.REFRESH_STATUS, "1");

        // Parameter dari bundel yang dikirim
        Intent in = getIntent();
        // Every extra is read as a String and is null when the caller left it out; link and
        // lampiran are used right away below, so the caller must supply both.
        key_id = in.getStringExtra("key_id");
        username = in.getStringExtra("username");
        nip_pengirim = in.getStringExtra("nip_pengirim");
        full_name = in.getStringExtra("full_name");
        position_code_desc = in.getStringExtra("position_code_desc");
        tanggal = in.getStringExtra("tanggal");
        jenis = in.getStringExtra("jenis");
        nomor = in.getStringExtra("nomor");
        perihal = in.getStringExtra("perihal");
        isi = in.getStringExtra("isi");
        memo = in.getStringExtra("memo");
        link = in.getStringExtra("link");
        id_uniq = in.getStringExtra("id_uniq");

        toolbar.setSubtitle(nomor);

        final LinearLayout layoutLink = (LinearLayout) findViewById(R.id.layoutLink);
        layoutLink.setVisibility(View.GONE);

        // The value "0" means the letter has no link; any other value shows the link row, whose
        // click opens the WebView activity with link, key_id and jenis. A null link throws here.
        if( ! link.equalsIgnoreCase("0")){

            layoutLink.setVisibility(View.VISIBLE);
            layoutLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getApplicationContext(), WebView.class);
                    myIntent.putExtra("link", link);
                    myIntent.putExtra("keyID", key_id);
                    myIntent.putExtra("jenis", jenis);
                    startActivity(myIntent);
                }
            });

        }

        // The extra arrives as text, and Integer.parseInt turns "3" into 3 but throws
        // NumberFormatException on null or non-numeric text.
        lampiran = Integer.parseInt(in.getStringExtra("lampiran"));
        lView = (ListView) findViewById(R.id.listView);
        listData = new ArrayList<HashMap<String, String>>();

        // The empty view shows whenever the adapter has no rows, including before the first
        // response has arrived and after a failed fetch.
        LinearLayout linearEmpty = (LinearLayout) findViewById(android.R.id.empty);

        lView.setEmptyView(linearEmpty);

        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is a HashMap built in getLampiranFile, so rows from the server always
                // carry the "filename", "dir" and "filetype" keys read here.
                HashMap<String, String> map = (HashMap<String, String>) lView.getItemAtPosition(position);
                final String fileName = map.get("filename");
                final String fileDir = map.get("dir");
                final String filetype = map.get("filetype");

                // Read permission gates the existence check; when it is already granted, the else
                // branch runs the same check without prompting.
                if (!AllowMe.isPermissionGranted(permission)) {
                    // AllowMe shows the priming message, requests the permission with request code
                    // 69 and calls back; when the user declines, the callback does nothing and no
                    // download starts.
                    new AllowMe.Builder()
                            .setPermissions(permission)
                            .setRationale("I need read access to contacts for the demo")
                            .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                            .setCallback(new AllowMeCallback() {
                                @Override
                                public void onPermissionResult(int requestCode, PermissionResultSet result) {
                                    if (result.isGranted(permission)) {
                                        // The local copy lives at the external storage root plus
                                        // EOFFICE/<dir>/<filename>, the layout DownloadFile writes
                                        // and openFile reads; for example dir "surat" and file
                                        // "a.pdf" give .../EOFFICE/surat/a.pdf.
                                        File file = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/" + fileName);

                                        // An existing file offers a choice: BUKA opens it, and
                                        // DOWNLOAD ULANG fetches it again and replaces it, since
                                        // FileOutputStream truncates the old file.
                                        if (file.exists()) {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratNew.this);
                                            LayoutInflater inflater = getLayoutInflater();
                                            View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                                            builder.setView(dialogView);
                                            final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                                            btn_positive.setText("BUKA");
                                            final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                                            btn_negative.setText("DOWNLOAD ULANG");

                                            TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                                            txtMessage.setText("File sudah ada pada perangkat anda. Action ?");
                                            TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
                                            txtTitle.setText("Konfirmasi");

                                            final AlertDialog dialog = builder.create();
                                            btn_positive.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    openFile(fileDir, fileName, filetype);
                                                    dialog.cancel();
                                                }
                                            });

                                            btn_negative.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The remote URL mirrors the local layout:
                                                    // URL_ATTACHMENT, then dir, a slash and the file
                                                    // name.
                                                    allowDownload(PDAMConstants.URL_ATTACHMENT + fileDir + "/" + fileName, fileDir, fileName, filetype);
                                                    dialog.cancel();
                                                }
                                            });

                                            dialog.show();
                                        } else {
                                            // No local copy exists, so the download starts at
                                            // once; allowDownload still checks write permission
                                            // first.
                                            allowDownload(PDAMConstants.URL_ATTACHMENT + fileDir + "/" + fileName, fileDir, fileName, filetype);
                                        }
                                    }
                                }

                            })
                            .request(69);

                } else {

                    // Same flow as in the permission callback above, used when read access was
                    // already granted.
                    File file = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/" + fileName);

                    if (file.exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratNew.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                        builder.setView(dialogView);
                        final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                        btn_positive.setText("BUKA");
                        final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                        btn_negative.setText("DOWNLOAD ULANG");

                        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                        txtMessage.setText("File sudah ada pada perangkat anda. Action ?");
                        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
                        txtTitle.setText("Konfirmasi");

                        final AlertDialog dialog = builder.create();
                        btn_positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openFile(fileDir, fileName, filetype);
                                dialog.cancel();
                            }
                        });

                        btn_negative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                allowDownload(PDAMConstants.URL_ATTACHMENT + fileDir + "/" + fileName, fileDir, fileName, filetype);
                                dialog.cancel();
                            }
                        });

                        dialog.show();
                    } else {
                        allowDownload(PDAMConstants.URL_ATTACHMENT + fileDir + "/" + fileName, fileDir, fileName, filetype);
                    }
                }
            }
        });


        // The floating button asks for confirmation before marking the letter as read; only the
        // positive button calls TandaiTerbaca, and both buttons close the dialog.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratNew.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                builder.setView(dialogView);
                final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

                TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                txtMessage.setText("Apakah anda akan menandai surat ini sebagai terbaca ?");
                TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
                txtTitle.setText("Konfirmasi Dialog");

                final AlertDialog dialog = builder.create();
                btn_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TandaiTerbaca();
                        dialog.cancel();
                    }
                });

                btn_negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        TextView txtNama = (TextView) findViewById(R.id.txtNama);
        TextView txtJabatan = (TextView) findViewById(R.id.txtJabatan);
        TextView txtJenis = (TextView) findViewById(R.id.txtJenis);
        TextView txtTanggal = (TextView) findViewById(R.id.txtTanggal);
        TextView txtPerihal = (TextView) findViewById(R.id.txtPerihal);
        TextView txtIsi = (TextView) findViewById(R.id.txtIsi);
        TextView txtMemo = (TextView) findViewById(R.id.txtMemo);
        ImageView imgProfil = (ImageView) findViewById(R.id.imgProfil);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutLampiran);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();

        // Height grows linearly with the attachment count; with a 60 px dimension and 3
        // attachments the area is 180 px, and with none it collapses to 0.
        int hLayout = (lampiran == 0) ? 0 : getResources().getDimensionPixelSize(R.dimen.size_layout_attachment) * lampiran;
        params.height = hLayout;
        layout.setLayoutParams(params);

        // The sender photo is fetched from URL_FILE + nip_pengirim + ".jpg" and cropped by
        // PDAMCircleImage, with the launcher icon shown while loading and when loading fails.
        Picasso.with(DetailSuratNew.this).load(PDAMConstants.URL_FILE + nip_pengirim + ".jpg")
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .transform(new PDAMCircleImage())
                .into(imgProfil);

        txtNama.setText(full_name);
        txtJabatan.setText(position_code_desc);
        txtJenis.setText(jenis);
        txtTanggal.setText(tanggal);
        txtPerihal.setText(perihal);
        txtIsi.setText(isi);
        txtMemo.setText(memo);

        // Clearing before the first fetch and again on each reload tap keeps listData holding only
        // the rows of the latest response.
        listData.clear();
        getLampiranFile(key_id);

        // Tapping this icon repeats the fetch, and the list is replaced when the new response
        // arrives.
        ImageView imgLoadLampiran = (ImageView) findViewById(R.id.imgLoadLampiran);
        imgLoadLampiran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listData.clear();
                getLampiranFile(key_id);
            }
        });
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Tells whether target resolves to a path below base. getCanonicalPath resolves ".." and
     * symbolic links, so a dir of "../x" lands outside EOFFICE and is rejected. The appended
     * separator stops a sibling folder such as EOFFICE2 from passing the prefix test, and an
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts key_id to getLampiranMail and appends one map per JSON array element to listData.
     * doInBackground only queues the Volley request and returns; Volley delivers the response
     * later to its listeners on the main thread by default, which is why loadData can touch the
     * ListView.
     */
    public void getLampiranFile(final String keyword) {
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("key_id", keyword);

                PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "getLampiranMail", postParams,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                Log.d("HASIL DARI PENCARIAN : ", String.valueOf(response));
                                try {
                                    for (int i = 0; i < response.length(); i++) {

                                        // Every element must hold all seven keys; getString throws
                                        // JSONException on a missing key, which ends the loop,
                                        // keeps the rows already added, and still reaches
                                        // loadData.
                                        JSONObject list_spk = (JSONObject) response.get(i);
                                        String id = list_spk.getString("id");
                                        String filesize = list_spk.getString("filesize");
                                        String filename = list_spk.getString("filename");
                                        String filetype = list_spk.getString("filetype");
                                        String uploaddate = list_spk.getString("uploaddate");
                                        String full_name = list_spk.getString("full_name");
                                        String dir = list_spk.getString("dir");

                                        HashMap<String, String> map = new HashMap<String, String>();

                                        map.put("id", id);
                                        map.put("filesize", filesize);
                                        map.put("filename", filename);
                                        map.put("filetype", filetype);
                                        map.put("uploaddate", uploaddate);
                                        map.put("full_name", full_name);
                                        map.put("dir", dir);

                                        listData.add(map);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());

                                }
                                // Runs after the loop even when parsing stopped early, so the list
                                // shows whatever rows were read.
                                loadData();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network or server error only writes a log line; listData stays as
                        // cleared and the empty view stays visible.
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }
                });
                PDAMAppController.getInstance().addToRequestQueue(latestRequest);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
                DetailSuratNew.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }.execute();
    }

    /**
     * Builds a new adapter over listData on each response. The from and to arrays satisfy
     * SimpleAdapter's constructor, but MySimpleAdapter.getView binds every field itself.
     */
    private void loadData() {
        final MySimpleAdapter adapter = new MySimpleAdapter(this, listData,
                R.layout.list_detail_lampiran, new String[]{"filename"},
                new int[]{R.id.txtFilename});
        lView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail_pesan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu ids come from menu_detail_pesan; reply and forward each open a compose screen that
        // carries this letter's fields.
        if (id == R.id.replay) {
            balasSurat();
            return true;
        } else if (id == R.id.forward) {
            teruskanSurat();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Activity calls this the first time showDialog is used with an id and keeps the returned
     * dialog for later calls with that id. The range 0 to 100 matches the percentages DownloadFile
     * publishes, and the dialog is not cancelable, so the user cannot dismiss it mid-download.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Proses Download");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Starts DownloadFile with url, dir, name and type in that order, which doInBackground reads
     * by index. When write permission is missing, it asks first and downloads only once the
     * permission is granted.
     */
    void allowDownload(final String sFilePath, final String sFileDir, final String sFileName, final String sFiletype) {
        if (!AllowMe.isPermissionGranted(writePermission)) {
            new AllowMe.Builder()
                    .setPermissions(writePermission)
                    .setRationale("I need read access to contacts for the demo")
                    .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                    .setCallback(new AllowMeCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, PermissionResultSet result) {
                            if (result.isGranted(writePermission)) {
                                new DownloadFile().execute(sFilePath, sFileDir, sFileName, sFiletype);
                            }
                        }
                    })
                    .request(69);

        } else {
            new DownloadFile().execute(sFilePath, sFileDir, sFileName, sFiletype);
        }
    }

    /**
     * Downloads one attachment: onPreExecute shows the progress dialog, doInBackground streams the
     * body to disk and returns null on success or the exception text on failure, and onPostExecute
     * closes the dialog, then opens the file or shows a toast.
     */
    class DownloadFile extends AsyncTask<String, String, String> {
        String fileUrl, fileDir, fileName, filetype;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            title = fileName;
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            HttpURLConnection c = null;
            FileOutputStream output = null;
            try {
                // The four parameters must arrive in the order allowDownload passes them.
                fileUrl = f_url[0];
                fileDir = f_url[1];
                fileName = f_url[2];
                filetype = f_url[3];

                URL url = new URL(fileUrl);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");

                c.setDoOutput(false);
                c.connect();

                // Output stream
                File base = new File(Environment.getExternalStorageDirectory(), "EOFFICE");
                // The target is the EOFFICE folder plus <dir>/<name>; the path is checked before
                // any folder is created or file opened, so a name that climbs out of EOFFICE
                // writes nothing.
                String PATH = Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/";
                File file = new File(PATH);
                File outputFile = new File(file, fileName);
                if (!isInsideFolder(base, outputFile)) {
                    c.disconnect();
                    throw new IOException("Invalid file path: " + fileDir + "/" + fileName);
                }
                // Creates any missing folders; FileOutputStream then creates the target file, or
                // truncates it if it already exists.
                file.mkdirs();
                output = new FileOutputStream(outputFile);

                InputStream input = c.getInputStream();
                int lenghtOfFile = c.getContentLength();
                byte data[] = new byte[1024];
                long total = 0;

                // Reads in 1 KB chunks and publishes the running percentage; for example 512 bytes
                // of a 2048-byte body gives "25". Progress travels as a String because that is
                // this task's progress type, and onProgressUpdate parses it back.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Every failure, including the path check above, ends here: the connection is
                // closed, a partly written file is deleted, and the exception text becomes the
                // result, so onPostExecute sees a non-null value.
                Log.e("Error: ", String.valueOf(e.getMessage()));
                if (c != null) c.disconnect();
                if (output != null) {
                    try { output.close(); } catch (IOException ignored) { }
                    new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/", fileName).delete();
                }
                return String.valueOf(e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the main thread; pDialog was created by showDialog in onPreExecute.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String error) {
            // The dialog closes on both outcomes, and one toast covers every kind of failure.
            dismissDialog(progress_bar_type);
            if (error != null) {
                Toast.makeText(DetailSuratNew.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                return;
            }

            // fileDir, fileName and filetype were set in doInBackground, which always finishes
            // before onPostExecute runs.
            openFile(fileDir, fileName, filetype);

            // The MIME type is only logged here; openFile picks its own type from filetype.
            String hasil = getMimeType(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/" + fileName);
            Log.d("MIME_TYPE : ", String.valueOf(hasil));
        }
    }

    public void openFile(String dir_path, String nama_file, String file_type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String localUri = Environment.getExternalStorageDirectory() + "/EOFFICE/" + dir_path + "/" + nama_file;
            String str_localUri = (localUri.substring(0,7).matches("file://") ? localUri.substring(7) : localUri);
            File file = new File(str_localUri);
            // Same containment check that DownloadFile uses; a path outside EOFFICE returns
            // without opening anything.
            if (!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "EOFFICE"), file)) {
                return;
            }

            Log.d("OPPEN_FILE", str_localUri + " - " + Environment.getExternalStorageDirectory());
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // Lets the receiving viewer read the content URI carried by this Intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority "EOFFICE" must match a FileProvider declared in the manifest, and the
            // file must lie under a path that provider exposes; otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri path = FileProvider.getUriForFile(DetailSuratNew.this, "EOFFICE", file);
            if (file_type.equalsIgnoreCase("pdf")) {
                intent.setDataAndType(path, "application/pdf");
            } else if (file_type.equalsIgnoreCase("txt")) {
                intent.setDataAndType(path, "text/plain");
            } else if (file_type.equalsIgnoreCase("docx")) {
                intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else if (file_type.equalsIgnoreCase("doc")) {
                intent.setDataAndType(path, "application/msword");
            } else if (file_type.equalsIgnoreCase("xlsx")) {
                intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            } else if (file_type.equalsIgnoreCase("xls")) {
                intent.setDataAndType(path, "application/vnd.ms-excel");
            } else if (file_type.equalsIgnoreCase("zip")) {
                intent.setDataAndType(path, "application/zip");
            } else if (file_type.equalsIgnoreCase("csv")) {
                intent.setDataAndType(path, "text/comma-separated-values");
            } else if (file_type.equalsIgnoreCase("png")) {
                intent.setDataAndType(path, "image/png");
            } else if (file_type.equalsIgnoreCase("rar")) {
                intent.setDataAndType(path, "application/rar");
            } else if (file_type.equalsIgnoreCase("jpg")) {
                intent.setDataAndType(path, "image/jpeg");
            } else if (file_type.equalsIgnoreCase("jpeg")) {
                intent.setDataAndType(path, "image/jpeg");
            } else {
                String type = getMimeType(file.getPath());
                intent.setDataAndType(path, type != null ? type : "*/*");
            }
            PackageManager pm = getPackageManager();
            // When no installed app handles the type, nothing is started and the tap has no
            // visible effect.
            if (intent.resolveActivity(pm) != null) {
                startActivity(intent);
            }
        } else {
            openFileMain(dir_path, nama_file, file_type);
        }
    }

    /**
     * Binds one attachment row per listData entry and inflates list_detail_lampiran only when no
     * recycled view is passed in.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> results;

        /**
         * results refers to the same list object that loadData passes in, which is listData.
         */
        public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String from[], int to[]) {
            super(context, data, resource, from, to);
            results = data;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            View v = view;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_detail_lampiran, null);
            }

            final TextView txtFielename = (TextView) v.findViewById(R.id.txtFilename);
            final TextView txtTanggal = (TextView) v.findViewById(R.id.txtTanggal);
            final TextView txtUploded = (TextView) v.findViewById(R.id.txtUploded);
            final ImageView imgFile = (ImageView) v.findViewById(R.id.imgFile);

            String s = results.get(i).get("key_id");
            String filesize = results.get(i).get("filesize");
            String filename = results.get(i).get("filename");
            String filetype = results.get(i).get("filetype");
            String uploaddate = results.get(i).get("uploaddate");
            String full_name = results.get(i).get("full_name");

            // Shows the size as the server sent it, so filesize "120" and file "a.pdf" display as
            // "[120kB] a.pdf".
            txtFielename.setText("[" + filesize + "kB] " + filename);
            txtTanggal.setText(uploaddate);
            txtUploded.setText(full_name);

            // The icon is chosen by a case-insensitive filetype match, with jpg and jpeg sharing
            // one icon; unknown types and failed loads show the app icon. filetype must be
            // non-null, which holds for rows built in getLampiranFile.
            if (filetype.equalsIgnoreCase("app")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("doc")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.doc)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("docx")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.docx)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("exe")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.exe)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("gif")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.gif)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("jpg") || filetype.equalsIgnoreCase("jpeg")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.jpg)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("mp3")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.mp3)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("pdf")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.pdf)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("png")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.png)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("ppt")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.ppt)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("rar")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.rar)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("txt")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.txt)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xls")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.xls)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xlsx")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.xlsx)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xml")) {
                Picasso.with(DetailSuratNew.this).load(R.drawable.xml)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("zip")) {

                Picasso.with(DetailSuratNew.this).load(R.drawable.zip)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else {
                Picasso.with(DetailSuratNew.this).load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            }

            return v;
        }
    }

    public void openFileMain(String dir_path, String nama_file, String file_type) {
        File file = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + dir_path + "/" + nama_file);
        if (!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "EOFFICE"), file)) {
            return;
        }
        Uri path = Uri.fromFile(file);
        Intent openFile = new Intent(Intent.ACTION_VIEW);
        openFile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (file_type.equalsIgnoreCase("pdf")) {
            openFile.setDataAndType(path, "application/pdf");
        } else if (file_type.equalsIgnoreCase("txt")) {
            openFile.setDataAndType(path, "text/plain");
        } else if (file_type.equalsIgnoreCase("docx")) {
            openFile.setDataAndType(path, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        } else if (file_type.equalsIgnoreCase("doc")) {
            openFile.setDataAndType(path, "application/msword");
        } else if (file_type.equalsIgnoreCase("xlsx")) {
            openFile.setDataAndType(path, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        } else if (file_type.equalsIgnoreCase("xls")) {
            openFile.setDataAndType(path, "application/vnd.ms-excel");
        } else if (file_type.equalsIgnoreCase("zip")) {
            openFile.setDataAndType(path, "application/zip");
        } else if (file_type.equalsIgnoreCase("csv")) {
            openFile.setDataAndType(path, "text/comma-separated-values");
        } else if (file_type.equalsIgnoreCase("png")) {
            openFile.setDataAndType(path, "image/png");
        } else if (file_type.equalsIgnoreCase("rar")) {
            openFile.setDataAndType(path, "application/rar");
        } else if (file_type.equalsIgnoreCase("jpg")) {
            openFile.setDataAndType(path, "image/jpeg");
        } else if (file_type.equalsIgnoreCase("jpeg")) {
            openFile.setDataAndType(path, "image/jpeg");
        } else {
            String type = getMimeType(file.getPath());
            openFile.setDataAndType(path, type != null ? type : "*/*");
        }
        try {
            startActivity(openFile);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Opens BalasSurat with this letter's fields; lampiran goes as an int extra, unlike the String
     * it arrived as, so the receiving screen must read it as an int.
     */
    private void balasSurat() {
        Intent myIntent = new Intent(DetailSuratNew.this, BalasSurat.class);

        myIntent.putExtra("key_id", key_id);
        myIntent.putExtra("username", username);
        myIntent.putExtra("full_name", full_name);
        myIntent.putExtra("position_code_desc", position_code_desc);
        myIntent.putExtra("tanggal", tanggal);
        myIntent.putExtra("jenis", jenis);
        myIntent.putExtra("nomor", nomor);
        myIntent.putExtra("perihal", perihal);
        myIntent.putExtra("isi", isi);
        myIntent.putExtra("memo", memo);
        myIntent.putExtra("lampiran", lampiran);
        startActivity(myIntent);
    }

    private void teruskanSurat() {
        Intent myIntent = new Intent(DetailSuratNew.this, TeruskanSurat.class);

        // The new key is the current time in milliseconds with the user's nip appended as text;
        // for example 1500 and "123" give "1500123".
        String new_key_id = System.currentTimeMillis() + nip;

        myIntent.putExtra("new_key_id", new_key_id);
        myIntent.putExtra("key_id", key_id);
        myIntent.putExtra("username", username);
        myIntent.putExtra("full_name", full_name);
        myIntent.putExtra("position_code_desc", position_code_desc);
        myIntent.putExtra("tanggal", tanggal);
        myIntent.putExtra("jenis", jenis);
        myIntent.putExtra("nomor", nomor);
        myIntent.putExtra("perihal", perihal);
        myIntent.putExtra("isi", isi);
        myIntent.putExtra("memo", memo);
        myIntent.putExtra("lampiran", lampiran);
        startActivity(myIntent);
    }

    /**
     * Shows a wait dialog, then posts nip and key_id to tandaiTerbaca; every response path
     * dismisses the dialog. A success value of "1" sets the refresh flag, stores the current day
     * locally through updateStatusInbox and closes the screen. Any other value, malformed JSON or
     * a network error shows a snackbar and keeps the screen open.
     */
    public void TandaiTerbaca() {
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(DetailSuratNew.this);
                progressDialog.setMessage("Mohon Tunggu");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("nip", nip);
                postParams.put("key_id", key_id);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "tandaiTerbaca", postParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("HASIL OK ", response.toString());

                        try {
                            // The response is expected to contain a "response" object holding
                            // "success"; a missing key throws JSONException, which the catch below
                            // turns into the same snackbar as a failure.
                            String hasil = response.getJSONObject("response").getString("success");

                            if (hasil.equalsIgnoreCase("1")) {
                                PDAMHelpers.SF_SetValue(DetailSuratNew.this, PDAMConstants.REFRESH_STATUS, "1");
                                // The local status stores the date as year-month-day text, without
                                // a time part.
                                String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                                eoModel.updateStatusInbox(key_id, nip, date);
                                progressDialog.dismiss();
                                DetailSuratNew.this.finish();
                            } else {
                                progressDialog.dismiss();
                                Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads the refresh flag, which this screen already set to "1" in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        String pref = PDAMHelpers.SF_GetValue(DetailSuratNew.this, PDAMConstants.REFRESH_STATUS);

        if (pref.equalsIgnoreCase("1")) {

        }
    }
}
