/*
 * Shows one KPI report or KPI task whose fields arrive as Intent extras, lists its attachments,
 * and lets the user open or download them or verify the KPI. onCreate fills the header views from
 * the extras, then getLampiranFile posts key_id to the server; each returned attachment row is
 * appended to listData, and loadData binds that list to the ListView through MySimpleAdapter.
 * Tapping a row asks for storage permission, then opens the file under EOFFICE/<dir>/<filename> on
 * external storage through openFile, or fetches it with allowDownload and DownloadFile, which
 * opens it once the download finishes. The floating button confirms and calls verifikasiKPI; on
 * success it updates the local inbox through eoModel and closes the screen. listData is shared
 * state that every loader appends to, so callers clear it before each reload.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.android.volley.DefaultRetryPolicy;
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

/**
 * Extends AllowMeActivity so the AllowMe builders below can request runtime permissions and get
 * their results back through AllowMeCallback.
 */
public class DetailSuratKPI extends AllowMeActivity {

    /**
     * NIP of the signed-in user, read from shared preferences in onCreate; verifikasiKPI sends it
     * as the "username" parameter.
     */
    String nip;
    /**
     * Copied from Intent extras of the same names in onCreate; key_id identifies the letter in
     * both the attachment request and the verification request.
     */
    String kpi, key_id,username, nip_pengirim, full_name, position_code_desc, tanggal,
            jenis, nomor, perihal, isi, memo,activity;
    /**
     * Attachment count parsed from the "lampiran" extra; it sets the attachment area's height
     * before the list has loaded.
     */
    int lampiran;

    AlertDialog dialogLoading;

    /**
     * Local database access object; onCreate opens it so that verifikasiKPI can mark the inbox
     * entry as verified.
     */
    EofficeModel eoModel;

    /**
     * Backing list of attachment rows, one map per attachment with keys id, filesize, filename,
     * filetype, uploaddate, full_name and dir. getLampiranFile only appends to it.
     */
    ArrayList<HashMap<String, String>> listData;
    ListView lView;

    /**
     * Id used with showDialog, onCreateDialog and dismissDialog to manage the download progress
     * dialog.
     */
    private static final int progress_bar_type = 0;

    public static NotificationManagerCompat notificationManager;

    /**
     * Read permission is checked before a tapped attachment is opened; write permission is checked
     * in allowDownload before a download starts.
     */
    private String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
    private String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Created in onCreateDialog and updated by DownloadFile.onProgressUpdate, so it must exist
     * before the first progress value arrives.
     */
    private ProgressDialog pDialog;

    /**
     * Builds the screen from the Intent extras, starts the first attachment load, and wires the
     * row tap, reload icon and verify button. The extras "kpi" and "lampiran" must be present: a
     * missing "kpi" fails on equalsIgnoreCase, and a missing or non-numeric "lampiran" fails in
     * Integer.parseInt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_surat_kpi);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Opened here and kept for the whole activity, because the verification callback writes
        // through it later.
        eoModel = new EofficeModel(this);
        eoModel.open();

        nip = PDAMHelpers.SF_GetValue(this, "NIP");
        // Sets the shared refresh flag to "1" whenever this screen opens; the verification
        // callback sets it again after a successful verification.
        PDAMHelpers.SF_SetValue(this, PDAMConstants.REFRESH_STATUS, "1");

        final Intent in = getIntent();
        kpi = in.getStringExtra("kpi");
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
        activity = in.getStringExtra("activity");

        // The "kpi" extra selects the subtitle: "lap" in any letter case shows a report, and any
        // other value shows a task.
        if(kpi.equalsIgnoreCase("lap")) {
            toolbar.setSubtitle("LAPORAN KPI");
        } else {
            toolbar.setSubtitle("TUGAS KPI");
        }

        // The link section of this layout is never used on this screen, so it is hidden from the
        // start.
        LinearLayout layoutLink = (LinearLayout) findViewById(R.id.layoutLink);
        layoutLink.setVisibility(View.GONE);

        lampiran = Integer.parseInt(in.getStringExtra("lampiran"));

        lView = (ListView) findViewById(R.id.listView);

        listData = new ArrayList<>();

        // Shows the layout's empty view whenever the adapter has no rows, for example before the
        // attachment request returns.
        LinearLayout linearEmpty = (LinearLayout) findViewById(android.R.id.empty);
        lView.setEmptyView(linearEmpty);

        // Opening an attachment needs the read permission. Both branches below then do the same
        // thing: if EOFFICE/<dir>/<filename> already exists, a dialog offers BUKA (open) or
        // DOWNLOAD ULANG (download again); otherwise the download starts at once.
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from listData, so each item is a map holding the keys filled in
                // getLampiranFile.
                HashMap<String, String> map = (HashMap<String, String>) lView.getItemAtPosition(position);

                final String fileName = map.get("filename");
                final String fileDir = map.get("dir");
                final String filetype = map.get("filetype");

                // When the permission is missing, the file check runs only inside the callback,
                // and only if the user grants it; a refusal ends the tap with no effect.
                if (!AllowMe.isPermissionGranted(permission)) {
                    new AllowMe.Builder()
                            .setPermissions(permission)
                            .setRationale("I need read access to contacts for the demo")
                            .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                            .setCallback(new AllowMeCallback() {
                                @Override
                                public void onPermissionResult(int requestCode, PermissionResultSet result) {
                                    if (result.isGranted(permission)) {

                                        // Same local path that DownloadFile writes to and openFile
                                        // reads from, so an existing file here is one that was
                                        // downloaded earlier.
                                        File file = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/" + fileName);

                                        if (file.exists()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratKPI.this);
                                            View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                                            builder.setView(dialogView);

                                            final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                                            btn_positive.setText("BUKA");

                                            Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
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
                                                    // The download URL is URL_ATTACHMENT followed by
                                                    // dir/filename, which mirrors the local folder
                                                    // layout; allowDownload still checks the write
                                                    // permission before fetching.
                                                    allowDownload( PDAMConstants.URL_ATTACHMENT + fileDir + "/" + fileName, fileDir, fileName, filetype);
                                                    dialog.cancel();
                                                }
                                            });
                                            dialog.show();
                                        } else {
                                            allowDownload( PDAMConstants.URL_ATTACHMENT + fileDir + "/" + fileName, fileDir, fileName, filetype);
                                        }
                                    }
                                }
                            })
                            .request(69);
                } else {
                    // Permission already granted: runs the same existence check and
                    // open-or-redownload choice as the callback branch above.
                    File file = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/" + fileName);

                    if (file.exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratKPI.this);
                        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                        builder.setView(dialogView);

                        final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                        btn_positive.setText("BUKA");

                        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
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
                                allowDownload( PDAMConstants.URL_ATTACHMENT + fileDir + "/" + fileName, fileDir, fileName, filetype);
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    } else {
                        allowDownload( PDAMConstants.URL_ATTACHMENT + fileDir + "/" + fileName, fileDir, fileName, filetype);
                    }
                }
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
        int hLayout;

        // Sizes the attachment area as one fixed row height times the attachment count. With a row
        // dimension of 60 px and lampiran 3, the area is 180 px tall; with 0 attachments it
        // collapses to height 0.
        if(lampiran == 0) {
            hLayout = 0;
        } else {
            hLayout = (getResources().getDimensionPixelSize(R.dimen.size_layout_attachment) * lampiran);
        }


        params.height = hLayout;
        layout.setLayoutParams(params);

        // Loads the sender's photo from URL_FILE plus nip_pengirim plus ".jpg", cropped to a
        // circle; the launcher icon shows while loading and on failure.
        Picasso.with(DetailSuratKPI.this).load(PDAMConstants.URL_FILE + nip_pengirim + ".jpg")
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

        // The list is cleared before each load because getLampiranFile appends rows; without the
        // clear, a reload would show every attachment twice.
        listData.clear();

        getLampiranFile(key_id);

        ImageView imgLoadLampiran = (ImageView) findViewById(R.id.imgLoadLampiran);
        // Reload icon: clears and refetches the attachment list with the same key_id as the first
        // load.
        imgLoadLampiran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listData.clear();
                getLampiranFile(key_id);
            }
        });

        // Verify button: a confirmation dialog where the positive button calls verifikasiKPI and
        // the negative button only closes the dialog.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratKPI.this);
                View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                builder.setView(dialogView);

                final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

                TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                txtMessage.setText("Apakah anda akan memverifikasi KPI ?");

                TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
                txtTitle.setText("Konfirmasi Dialog");

                final AlertDialog dialog = builder.create();

                btn_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // verifikasiKPI only queues a request, so the dialog closes right away
                        // while the server call continues in the background.
                        verifikasiKPI();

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

    }

    /**
     * Shows a non-cancelable loading popup, centred and tinted with the primary colour, and keeps
     * it in dialogLoading so it can be dismissed later.
     */
    private void loadingImage() {

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratKPI.this, R.style.dialog_theme);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_loading, null);

        LinearLayout layoutPopUp = (LinearLayout) dialogView.findViewById(R.id.layoutPopUp);
        layoutPopUp.setBackgroundResource(R.color.colorPrimary);

        dialogLoading = builder.create();

        dialogLoading.setCancelable(false);

        builder.setView(dialogView);
        // The view is attached to the created dialog with zero spacing; the builder.setView call
        // above comes after builder.create(), so it does not change this dialog.
        dialogLoading.setView(dialogView, 0, 0, 0, 0);
        dialogLoading.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialogLoading.show();
    }

    /**
     * Sends the verification for key_id as the current user. A progress dialog covers the screen
     * until the Volley response or error arrives, and success closes the activity.
     */
    public void verifikasiKPI() {
        new AsyncTask<Void, Integer, Void>() {

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(DetailSuratKPI.this);
                progressDialog.setMessage("Mohon Tunggu");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // doInBackground only builds and queues the Volley request; Volley performs the
                // network call and runs the listeners below on the main thread, which lets them
                // touch views and dialogs.
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("username",nip);
                postParams.put("id", key_id);
                // Posts username=nip and id=key_id to the "verifikasiSuratKPINew" endpoint and
                // expects an object whose "response" member holds "status" and "message".
                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "verifikasiSuratKPINew", postParams,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("VERIFIKASI_KPI",response.toString());

                                try {

                                    JSONObject respon = response.getJSONObject("response");

                                    String status = respon.getString("status");
                                    String message = respon.getString("message");

                                    // Status "1" means verified: the user sees the server message,
                                    // the refresh flag is set, and the local inbox row for key_id
                                    // and this user is stamped with today's date before the screen
                                    // closes. Any other status only shows the message and leaves
                                    // the screen open.
                                    if(status.equalsIgnoreCase("1")) {
                                        Toast.makeText(DetailSuratKPI.this, message, Toast.LENGTH_SHORT).show();
                                        PDAMHelpers.SF_SetValue(DetailSuratKPI.this, PDAMConstants.REFRESH_STATUS, "1");
                                        // The date is formatted as year-month-day, for example
                                        // 2024-03-05, before it is passed to updateStatusInbox.
                                        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                                        eoModel.updateStatusInbox(key_id, nip, date);
                                        // The dialog is dismissed before finish() so it is not
                                        // left attached to a closing activity.
                                        progressDialog.dismiss();
                                        finish();
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(DetailSuratKPI.this, message, Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    // A response without "response", "status" or "message" lands
                                    // here; the dialog is closed but the user gets no message.
                                    e.printStackTrace();
                                    Log.d("VERIFIKASI_KPI A : ", e.getMessage());
                                    progressDialog.dismiss();
                                }
                            }

                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network or server failures are only logged; the dialog is closed so the
                        // screen becomes usable again.
                        Log.d("VERIFIKASI_KPI B : ", volleyError.toString());
                        progressDialog.dismiss();
                    }

                });

                // Allows 50000 ms per attempt, one retry, and a backoff multiplier of 1.0, so the
                // retry also gets 50000 ms.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(50000,
                        1,
                        1.0f));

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

    /**
     * Looks up a MIME type from the extension at the end of the given path using Android's
     * MimeTypeMap; returns null when the map knows no type for it. For "/x/report.pdf" the
     * extension is "pdf" and the result is "application/pdf".
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Runs the default back handling and then calls finish() as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Fetches the attachments of the letter identified by keyword and appends them to listData.
     * Callers must clear listData first, because nothing here removes earlier rows.
     */
    public void getLampiranFile(final String keyword) {
        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            // Like verifikasiKPI, this only queues a Volley request; the response listener runs
            // later on the main thread.
            @Override
            protected Void doInBackground(Void... arg0) {
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("key_id", keyword);
                PDAMRequestArray latestRequest = new PDAMRequestArray(
                        Request.Method.POST, PDAMConstants.URL_PUBLIC+"getLampiranMail", postParams,
                        new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {

                                Log.d("HASIL DARI PENCARIAN : ", String.valueOf(response));

                                try {

                                    // Each array element must carry all seven string fields; the
                                    // first missing field throws, which skips the rest of the rows
                                    // but keeps those already added.
                                    for(int i=0;i<response.length();i++) {
                                        JSONObject list_spk = (JSONObject) response.get(i);

                                        String id = list_spk.getString("id");
                                        String filesize = list_spk.getString("filesize");
                                        String filename = list_spk.getString("filename");
                                        String filetype = list_spk.getString("filetype");
                                        String uploaddate = list_spk.getString("uploaddate");
                                        String full_name = list_spk.getString("full_name");
                                        String dir = list_spk.getString("dir");

                                        HashMap<String, String> map = new HashMap<String, String>();

                                        // adding each child node to HashMap key => value
                                        map.put("id", id);
                                        map.put("filesize", filesize);
                                        map.put("filename", filename);
                                        map.put("filetype", filetype);
                                        map.put("uploaddate", uploaddate);
                                        map.put("full_name", full_name);
                                        map.put("dir", dir);

                                        // Appends to the shared list; the row tap handler reads
                                        // filename, dir and filetype from these maps.
                                        listData.add(map);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                }

                                // Runs after the loop even when parsing failed part way, so the
                                // list shows every row that was parsed before the error.
                                loadData();

                            }

                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a request error the adapter is not rebuilt, and the list keeps
                        // whatever it was already showing.
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }

                });

                PDAMAppController.getInstance().addToRequestQueue(latestRequest);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            // Runs as soon as the request has been queued, not when the response arrives, so
            // nothing here may depend on listData.
            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });

            }
        }.execute();
    }

    /**
     * Builds a new MySimpleAdapter over listData and sets it on the list; it is called after each
     * response, so the list always shows the current contents of listData.
     */
    private void loadData() {
        MySimpleAdapter adapter = new MySimpleAdapter(
                this,
                listData,
                R.layout.list_detail_lampiran, new String[]{
                "filename" }, new int[]{R.id.txtFilename });

        lView.setAdapter(adapter);

    }

    /**
     * Creates the managed download dialog for progress_bar_type: a horizontal bar from 0 to 100
     * that the user cannot cancel, matching the percentage values published by DownloadFile.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                // The new dialog is stored in pDialog so that DownloadFile.onProgressUpdate can
                // move its bar.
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

    // Async Task to download file
    class DownloadFile extends AsyncTask<String, String, String> {

        /**
         * Copied from the execute arguments in doInBackground so that onPostExecute can open the
         * same file after the download.
         */
        String fileUrl, fileDir, fileName, filetype;

        /**
         * Shows the managed progress dialog on the main thread before the background transfer
         * starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show Progress Bar Dialog
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Declared outside the try so the catch block can disconnect the connection and close
            // and delete a partly written file.
            HttpURLConnection c = null;
            FileOutputStream output = null;
            try {

                // Arguments are positional: URL, directory, file name and file type, in the order
                // allowDownload passes them.
                fileUrl = f_url[0];
                fileDir = f_url[1];
                fileName = f_url[2];
                filetype = f_url[3];

                URL url = new URL(fileUrl);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                // The file goes to EOFFICE/<dir>/<filename> under external storage, the same path
                // that openFile and the row tap handler use.
                String PATH = Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/";
                File file = new File(PATH);
                File outputFile = new File(file, fileName);
                // Resolves the target file and refuses it unless its canonical path lies inside
                // EOFFICE. For example a dir of "../x" resolves outside the folder, so an
                // IOException is thrown before any folder is created or any byte is written.
                File baseDir = new File(Environment.getExternalStorageDirectory(), "EOFFICE");
                if (!isInsideFolder(baseDir, outputFile)) {
                    c.disconnect();
                    throw new IOException("Invalid file path: " + fileDir + "/" + fileName);
                }
                // Creates the per-attachment folder only after the path check has passed.
                file.mkdirs();

                output = new FileOutputStream(outputFile);
                InputStream input = c.getInputStream();

                // Total size reported by the server, used as the divisor for the progress
                // percentage.
                int lenghtOfFile = c.getContentLength();

                byte[] data = new byte[1024];
                long total = 0;
                int count;

                // Copies the stream 1024 bytes at a time and publishes the percentage after each
                // read. total is a long, so total * 100 cannot overflow: with a 524288-byte file,
                // 262144 bytes read gives 50.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                // Flushing and closing the output completes the file before onPostExecute opens
                // it.
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Any failure, including the path check, lands here and is logged with its
                // message.
                Log.e("Error: ", String.valueOf(e.getMessage()));
                if (c != null) c.disconnect();
                if (output != null) {
                    try { output.close(); } catch (IOException ignored) { }
                    // Deletes the partly written file so that a later tap does not find an
                    // incomplete copy and offer to open it.
                    new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/", fileName).delete();
                }
                // A non-null result tells onPostExecute that the download failed.
                return String.valueOf(e);
            }

            // A null result means success and lets onPostExecute open the file.
            return null;
        }

        /**
         * Runs on the main thread with the percentage string published in doInBackground and moves
         * the bar in pDialog.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Always removes the progress dialog first; on failure it shows a slow-connection message
         * and stops, otherwise it opens the downloaded file.
         */
        @Override
        protected void onPostExecute(String error) {

            dismissDialog(progress_bar_type);
            if (error != null) {
                Toast.makeText(DetailSuratKPI.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                return;
            }

            openFile(fileDir, fileName, filetype);

            // The looked-up MIME type is only logged; openFile chooses the type it actually uses
            // by itself.
            String hasil = getMimeType(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/" + fileName);
            Log.d("MIME_TYPE : ", String.valueOf(hasil));
        }

    }

    /**
     * Starts DownloadFile with the four arguments in the order doInBackground reads them, but only
     * once write permission is held; if the user refuses in the prompt, nothing happens.
     */
    void allowDownload( final String sFilePath, final String sFileDir, final String sFileName, final String sFiletype) {
        if (!AllowMe.isPermissionGranted(writePermission)) {
            new AllowMe.Builder()
                    .setPermissions(writePermission)
                    .setRationale("I need read access to contacts for the demo")
                    .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                    .setCallback(new AllowMeCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, PermissionResultSet result) {
                            // The download starts inside the callback so that it runs only after
                            // the permission has been granted.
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
     * Returns true only when the canonical target path starts with the canonical base path plus a
     * separator. The added separator means a sibling such as EOFFICE2 does not count as inside
     * EOFFICE. If a canonical path cannot be resolved, it returns false.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public void openFile(String dir_path, String nama_file, String file_type) {
        File file = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + dir_path + "/" + nama_file);
        // Same containment check as the download, so a crafted dir or file name cannot open a file
        // outside the EOFFICE folder.
        if (!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "EOFFICE"), file)) {
            return;
        }
        Uri path = Uri.fromFile(file);

        Intent openFile = new Intent(Intent.ACTION_VIEW);
        openFile.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Known types are mapped by hand and compared without regard to letter case, so "PDF" and
        // "pdf" both become application/pdf.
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

        // If no installed app can handle the intent, the exception is caught and the tap has no
        // visible effect.
        try {
            startActivity(openFile);
        } catch (ActivityNotFoundException e) {

        }
    }



    /**
     * SimpleAdapter over listData that fills its own row views: a "[size kB] name" label, the
     * upload date, the uploader name, and an icon chosen from the file type.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            // Keeps a reference to the same list so getView can read the fields that the from/to
            // mapping does not bind.
            results = data;
        }

        /**
         * Reuses the recycled row view when one is given and inflates list_detail_lampiran only
         * when there is none.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_detail_lampiran, null);
            }


            TextView txtFielename = (TextView) v.findViewById(R.id.txtFilename);
            TextView txtTanggal = (TextView) v.findViewById(R.id.txtTanggal);
            TextView txtUploded = (TextView) v.findViewById(R.id.txtUploded);
            ImageView imgFile = (ImageView) v.findViewById(R.id.imgFile);

            // Each value is read from the row map at this position; keys that are missing from the
            // map come back as null.
            String id = results.get(position).get("key_id");
            String filesize = results.get(position).get("filesize");
            String filename = results.get(position).get("filename");
            String filetype = results.get(position).get("filetype");
            String uploaddate = results.get(position).get("uploaddate");
            String full_name = results.get(position).get("full_name");

            // Shows the size in brackets before the name, for example "[120kB] laporan.pdf" for
            // filesize 120.
            txtFielename.setText("["+filesize+"kB] "+filename);
            txtTanggal.setText(uploaddate);
            txtUploded.setText(full_name);

            // Chooses a bundled icon per file type without regard to letter case, with jpg and
            // jpeg sharing one icon; filetype must not be null here.
            if(filetype.equalsIgnoreCase("app")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("doc")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.doc)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("docx")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.docx)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("exe")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.exe)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("gif")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.gif)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("jpg") || filetype.equalsIgnoreCase("jpeg")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.jpg)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("mp3")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.mp3)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("pdf")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.pdf)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("png")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.png)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("ppt")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.ppt)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("rar")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.rar)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("txt")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.txt)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("xls")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.xls)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("xlsx")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.xlsx)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("xml")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.xml)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if(filetype.equalsIgnoreCase("zip")) {
                Picasso.with(DetailSuratKPI.this).load(R.drawable.zip)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else {
                // Any type not listed above gets the generic app icon, which is also the error
                // fallback for every branch.
                Picasso.with(DetailSuratKPI.this).load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            }

            return v;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads the shared refresh flag every time the screen comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(PDAMHelpers.SF_GetValue(this, PDAMConstants.REFRESH_STATUS).equalsIgnoreCase("1")) {
        }
    }

    /**
     * Builds and posts a grouped summary notification: tapping it opens DetailSuratNew, and the
     * expanded inbox view shows the six lines added below.
     */
    public void sendNotification(Context context) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Intent IntentDetail = new Intent(this, DetailSuratNew.class);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses this PendingIntent and
        // replaces its extras.
        PendingIntent openDetail = PendingIntent.getActivity(context, 0, IntentDetail, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        String[] events = new String[6];
        events[0] = "line 1";
        events[1] = "line 2";
        events[2] = "line 3";
        events[3] = "line 4";
        events[4] = "line 5";
        events[5] = "line 6";
        // Sets a title for the Inbox in expanded layout

        inboxStyle.setBigContentTitle("3 Pesan Baru");

        //Moves events into the expanded layout
        for(int i=0;i<events.length; i++) {
            inboxStyle.addLine(events[i]);
        }
        // Set a title for the Inbox in expanded layout

        inboxStyle.setBigContentTitle("3 Surat Belum Terbaca");

        // The second setBigContentTitle call above replaced the first, so the expanded title shown
        // is "3 Surat Belum Terbaca", with this summary line beneath it.
        inboxStyle.setSummaryText("Notifikasi Eoffice");

        // setGroupSummary(true) makes this notification the summary of the "GET_LOCATION" group.
        Notification summaryNotification = new NotificationCompat.Builder(context)
                //set content title
                .setContentTitle("3 Surat Belum Terbaca")
                .setSmallIcon(R.drawable.ic_notif_mail)
                .setLargeIcon(largeIcon)
                .setTicker("Eoffice")
                .setContentIntent(openDetail)
                .setStyle(inboxStyle)
                .setGroup("GET_LOCATION")
                .setGroupSummary(true)
                .build();

        // Auto-cancel removes the notification when it is tapped; the defaults add the system
        // vibration and sound when it is posted.
        summaryNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        summaryNotification.defaults |= Notification.DEFAULT_VIBRATE;

        summaryNotification.defaults |= Notification.DEFAULT_SOUND;

        // Gets an instance of the NotificationManager service
        notificationManager = NotificationManagerCompat.from(this);

        // Issues the notification.
        notificationManager.notify(1111111, summaryNotification);

    }

}
