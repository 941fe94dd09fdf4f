/*
 * Shows one letter whose sender, date, subject, body and memo arrive as Intent extras, and lets
 * the user fetch and open the letter's attachments. onCreate fills the views, then getLampiranFile
 * posts key_id to the server. Each row of the JSON reply is appended to listData, which loadData
 * binds through MySimpleAdapter. Tapping a row asks for read permission, then either offers to
 * open or re-download a copy already stored under EOFFICE/dir/filename in external storage, or
 * goes straight to allowDownload. allowDownload asks for write permission and runs DownloadFile,
 * which streams the file while driving the shared pDialog progress bar and then calls openFile,
 * which uses a content URI on Android N and later and a file URI through openFileMain before that.
 */
package pdam.eoffice.sim.eofficebaru.activity;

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
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import java.util.ArrayList;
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
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequestArray;

/**
 * Extends AllowMeActivity so the AllowMe builders used below can request runtime permissions from
 * this screen and receive the results in their callbacks.
 */
public class DetailSuratPolos extends AllowMeActivity {
    /**
     * Letter fields copied from the launching Intent in onCreate; activity selects the toolbar
     * subtitle and nip_pengirim builds the sender's photo URL.
     */
    String key_id,username,nip_pengirim,full_name,position_code_desc,tanggal,jenis,nomor,
            perihal,isi,memo, activity, nip;
    /**
     * Opened in onCreate; no other method here reads it.
     */
    EofficeModel eoModel;
    ListView lView;
    /**
     * Attachment rows, one map per file keyed by id, filesize, filename, filetype, uploaddate,
     * full_name and dir. The same list object is handed to MySimpleAdapter, so rows added here are
     * the rows the adapter shows.
     */
    ArrayList<HashMap<String, String>> listData;
    /**
     * Attachment count from the "lampiran" extra; it only sizes the attachment area, while the
     * list itself is filled from the server reply.
     */
    int lampiran=0;
    // Progress Dialog
    private ProgressDialog pDialog;

    //Permission
    private String permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Checked in allowDownload, separately from the read permission checked on a row tap, because
     * a download writes into external storage.
     */
    private String writePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // Progress dialog type (0 - for Horizontal progress bar)
    private static final int progress_bar_type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_surat_polos);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The model is opened before the views are set up, and REFRESH_STATUS is stored as "1" in
        // the shared values; onResume reads the same key.
        eoModel = new EofficeModel(this);
        eoModel.open();
        nip = PDAMHelpers.SF_GetValue(this, "NIP");
        PDAMHelpers.SF_SetValue(this,PDAMConstants.REFRESH_STATUS, "1");

        // All extras are read as strings. activity and lampiran must be present: activity is
        // compared with equalsIgnoreCase and lampiran goes to Integer.parseInt, so a missing or
        // non-numeric value throws during onCreate.
        Intent in = getIntent();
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

        // The subtitle depends on the caller: "outbox" and "inbox" (in any letter case) each get
        // their own prefix, and every other value falls to the sent-letter wording, each followed
        // by the letter number.
        if (activity.equalsIgnoreCase("outbox")) toolbar.setSubtitle("Surat Keluar Nomor : "+ nomor);
        else if (activity.equalsIgnoreCase("inbox")) toolbar.setSubtitle("Notifikasi Nomor : "+ nomor);
        else toolbar.setSubtitle("Surat Terkirim Nomor : "+ nomor);

        LinearLayout layoutLink = (LinearLayout) findViewById(R.id.layoutLink);
        // The link area is always hidden on this screen.
        layoutLink.setVisibility(View.GONE);

        // For example, the extra "3" gives 3, which later sets the height of the attachment area.
        lampiran = Integer.parseInt(in.getStringExtra("lampiran"));
        lView = (ListView) findViewById(R.id.listView);
        listData = new ArrayList<HashMap<String, String>>();

        // With the empty view set, the list shows the empty layout until loadData binds a listData
        // that has rows.
        LinearLayout linearEmpty = (LinearLayout) findViewById(android.R.id.empty);
        lView.setEmptyView(linearEmpty);

        // Each tap reads that row's map, so filename, dir and filetype come straight from the
        // server reply for that attachment.
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                 HashMap<String,String> map = (HashMap<String,String>) lView.getItemAtPosition(i);
                final String fileName =  map.get("filename");
                final String fileDir =  map.get("dir");
                final String filetype =  map.get("filetype");

                // Request code 69 is also used in allowDownload. If the read permission is
                // refused, the callback does nothing and the tap has no effect.
                if(!AllowMe.isPermissionGranted(permission)) {
                    new AllowMe.Builder()
                            .setPermissions(permission)
                            .setRationale("I need read access to contacts for the demo")
                            .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                            .setCallback(new AllowMeCallback() {
                                @Override
                                public void onPermissionResult(int requestCode, PermissionResultSet result) {
                                    if (result.isGranted(permission)) {
                                        // Local copies live at external
                                        // storage/EOFFICE/dir/filename, the same path DownloadFile
                                        // writes and openFile reads, so the three must change
                                        // together.
                                        File file = new File(Environment.getExternalStorageDirectory()+"/EOFFICE/"+fileDir+"/"+fileName);
                                        if (file.exists())
                                            {
                                                // An existing copy gets a two-button dialog: BUKA
                                                // opens it without network access, and DOWNLOAD
                                                // ULANG fetches it again, overwriting the stored
                                                // copy. Each button cancels the dialog after
                                                // starting its action.
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratPolos.this);
                                                View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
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
                                                    public void onClick(View view) {
                                                        openFile(fileDir, fileName, filetype);
                                                        dialog.cancel();
                                                    }
                                                });
                                                btn_negative.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // The download URL is URL_ATTACHMENT followed by
                                                        // dir, a slash and the file name; for example, dir
                                                        // "surat" and name "memo.pdf" give URL_ATTACHMENT +
                                                        // "surat/memo.pdf".
                                                        allowDownload(PDAMConstants.URL_ATTACHMENT+fileDir+"/"+fileName, fileDir, fileName, filetype);
                                                        dialog.cancel();
                                                    }
                                                });
                                                dialog.show();

                                            }
                                        else
                                            allowDownload(PDAMConstants.URL_ATTACHMENT+fileDir+"/"+fileName, fileDir, fileName, filetype);
                                    }
                                }
                            })
                            .request(69);
                } else {
                    // Same handling as in the permission callback above, taken when read
                    // permission was already granted; both branches must stay identical.
                    File file = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/"+fileDir+"/"+fileName);
                    if (file.exists())
                    {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratPolos.this);
                        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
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
                            public void onClick(View view) {
                                openFile(fileDir, fileName, filetype);
                                dialog.cancel();
                            }
                        });
                        btn_negative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                allowDownload(PDAMConstants.URL_ATTACHMENT+fileDir+"/"+fileName, fileDir, fileName, filetype);
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    }
                    else
                        allowDownload(PDAMConstants.URL_ATTACHMENT+fileDir+"/"+fileName, fileDir, fileName, filetype);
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
        LinearLayout layout = (LinearLayout)findViewById(R.id.layoutLampiran);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
        // The height is the attachment count times one row's dimension; for example, 3 attachments
        // with a 60px dimension give 180px, and 0 attachments collapse the area to 0px.
        int hLayout;
        if (lampiran==0) hLayout=0;
        else hLayout = lampiran*getResources().getDimensionPixelSize(R.dimen.size_layout_attachment);

        params.height = hLayout;
        layout.setLayoutParams(params);

        // The sender photo is fetched from URL_FILE + nip_pengirim + ".jpg" and cropped by
        // PDAMCircleImage; the launcher icon shows while it loads and replaces it if the load
        // fails.
        Picasso.with(DetailSuratPolos.this)
                .load(PDAMConstants.URL_FILE+nip_pengirim+".jpg")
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

        // listData is cleared before the first load and before each reload from imgLoadLampiran,
        // because getLampiranFile appends the returned rows to those already present.
        listData.clear();
        getLampiranFile(key_id);
        ImageView imgLoadLampiran = (ImageView) findViewById(R.id.imgLoadLampiran);
        // The reload icon fetches the attachment list again for the same key_id.
        imgLoadLampiran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        finish();
    }


    /**
     * Posts keyword as "key_id" to the getLampiranMail endpoint. The AsyncTask only builds and
     * queues the Volley request; the network call and the reply happen on Volley's side, so
     * onPostExecute runs once the request is queued, before any reply arrives.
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
                PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST, PDAMConstants.URL_PUBLIC+"getLampiranMail",
                        postParams, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // Logs the response string.
                        Log.d("HASIL DARI PENCARIAN : ", String.valueOf(response));
                        try {
                            // Each element must be an object holding all seven fields. getString
                            // throws JSONException on a missing key, which ends the loop, so rows
                            // parsed before the bad one are kept and later ones are dropped.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject list_spk = (JSONObject) response.get(i);
                                String id         = list_spk.getString("id");
                                String filesize        = list_spk.getString("filesize");
                                String filename = list_spk.getString("filename");
                                String filetype      = list_spk.getString("filetype");
                                String uploaddate      = list_spk.getString("uploaddate");
                                String full_name        = list_spk.getString("full_name");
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


                        // loadData runs even after a parse error, so whatever rows were added are
                        // shown. An error response never reaches this line, which leaves the list
                        // as it was (empty after a clear).
                        loadData();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network or server failures are only logged, and the user sees no
                        // message.
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }
                });
                // Queued on the app-wide queue from PDAMAppController. Volley delivers responses
                // on the main thread by default, which is why onResponse can touch listData and
                // the ListView directly.
                PDAMAppController.getInstance().addToRequestQueue(latestRequest);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }

        }.execute();
    }

    /**
     * A new adapter is created on each reply and bound to listData. Only filename is mapped
     * through the from/to arrays; the rest of each row is filled in MySimpleAdapter.getView.
     */
    private void loadData() {
        MySimpleAdapter adapter = new MySimpleAdapter(this, listData, R.layout.list_detail_lampiran,
                new String[]{"filename"}, new int[]{R.id.txtFilename});
        lView.setAdapter(adapter);
    }

    /**
     * Keeps a reference to the list it was built with, so getView reads the current rows of
     * listData.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.results = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when the list supplies one; a new row is inflated from
            // list_detail_lampiran only when it does not.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_detail_lampiran, null);
            }

            TextView txtFielename = (TextView) v.findViewById(R.id.txtFilename);
            TextView txtTanggal    = (TextView) v.findViewById(R.id.txtTanggal);
            TextView txtUploded       = (TextView) v.findViewById(R.id.txtUploded);
            ImageView imgFile = (ImageView) v.findViewById(R.id.imgFile);

            String s=results.get(position).get("key_id");
            String filesize = results.get(position).get("filesize");
            String filename = results.get(position).get("filename");
            String filetype = results.get(position).get("filetype");
            String uploaddate = results.get(position).get("uploaddate");
            String full_name = results.get(position).get("full_name");

            // The size is shown as the server sent it, followed by "kB"; for example, filesize
            // "120" and filename "memo.pdf" display "[120kB] memo.pdf".
            txtFielename.setText("["+filesize+"kB]"+" "+filename);
            txtTanggal.setText(uploaddate);
            txtUploded.setText(full_name);

            // The icon is chosen by filetype, ignoring case. jpg and jpeg share one icon, any
            // other type such as csv gets the generic app icon, and that same icon stands in if a
            // drawable fails to load.
            if (filetype.equalsIgnoreCase("app")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.app).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("doc")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.doc).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("docx")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.docx).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("exe")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.exe).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("gif")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.gif).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("jpg") || filetype.equalsIgnoreCase("jpeg")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.jpg).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("mp3")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.mp3).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("pdf")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.pdf).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("png")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.png).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("ppt")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.ppt).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("rar")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.rar).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("txt")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.txt).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("xls")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.xls).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("xlsx")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.xlsx).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("xml")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.xml).error(R.drawable.app).into(imgFile);}
            else if (filetype.equalsIgnoreCase("zip")) {Picasso.with(DetailSuratPolos.this).load(R.drawable.zip).error(R.drawable.app).into(imgFile);}
            else{Picasso.with(DetailSuratPolos.this).load(R.drawable.app).error(R.drawable.app).into(imgFile);}

            return v;
        }
    }

    /**
     * Builds the managed download dialog for progress_bar_type: a horizontal bar from 0 to 100
     * that the user cannot cancel. It is stored in pDialog, which DownloadFile updates and
     * dismisses by the same id. Any other id yields no dialog.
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
     * Runs DownloadFile at once when write permission is already held. Otherwise it asks for the
     * permission and starts the download only if it is granted, so a refusal leaves no dialog and
     * no file.
     */
    void allowDownload(final String sFilePath, final String sFileDir, final String sFileName, final String sFiletype){
        if(!AllowMe.isPermissionGranted(writePermission)) {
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
     * Takes four strings in order: URL, dir, file name and file type. They are kept in fields so
     * onPostExecute can open the same file.
     */
    class DownloadFile extends AsyncTask<String, String, String> {
        String fileUrl, fileDir,  fileName, filetype;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog with progress_bar_type makes onCreateDialog supply pDialog before any
            // progress update arrives.
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            HttpURLConnection c = null;
            FileOutputStream output = null;
            try {

                fileUrl = f_url[0]; fileDir=f_url[1]; fileName=f_url[2]; filetype=f_url[3];

                // The path check runs before any connection is opened or folder created, so a dir
                // or file name that resolves outside EOFFICE never touches the network or the
                // disk. The thrown IOException lands in the catch below, which reports the failure.
                File baseDir = new File(Environment.getExternalStorageDirectory() + "/EOFFICE");
                // For example, dir "../x" with any file name resolves to a folder beside EOFFICE,
                // fails the check and is never fetched.
                File targetFile = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/"+fileDir+"/", fileName);
                if (!isInsideFolder(baseDir, targetFile)) {
                    throw new IOException("Invalid attachment path: " + fileDir + "/" + fileName);
                }

                URL url = new URL(fileUrl);

                // setDoOutput(false) keeps the request a plain GET with no body.
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                // mkdirs creates EOFFICE and the dir folder if they are absent; the
                // FileOutputStream then truncates and replaces any earlier copy with the same
                // name.
                String PATH = Environment.getExternalStorageDirectory() + "/EOFFICE/"+fileDir+"/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, fileName);
                output = new FileOutputStream(outputFile);

                InputStream input = c.getInputStream();

                // The content length is in bytes. Each block read updates the bar with
                // total*100/length; for example, a 10240-byte file read in full 1024-byte blocks
                // reports 10, 20 and so on up to 100.
                int lenghtOfFile = c.getContentLength();

                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                    output.write(data, 0, count);
                }

                // The success path ends by returning null below, which is the signal onPostExecute
                // uses to open the file.
                output.flush();
                output.close();
                input.close();
            }  catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                // On any failure the connection is dropped and, if writing had begun, the stream
                // is closed and the partial file deleted, so a later tap does not find an
                // incomplete copy and offer to open it.
                if (c != null) c.disconnect();
                if (output != null) {
                    try { output.close(); } catch (IOException ignored) { }
                    new File(Environment.getExternalStorageDirectory() + "/EOFFICE/" + fileDir + "/", fileName).delete();
                }
                // Only whether the returned text is null is checked; its content is logged above
                // and is not shown to the user.
                return String.valueOf(e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress arrives as text from publishProgress and is parsed back to an int for the
            // bar.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String error) {
            // The dialog is dismissed for both outcomes, before the result is checked.
            dismissDialog(progress_bar_type);
            // doInBackground returns null only when the whole file was written; a failed attempt
            // returns its error, which gets the notice and leaves the file unopened.
            if (error != null) {
                Toast.makeText(DetailSuratPolos.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                return;
            }
            openFile(fileDir, fileName, filetype);

            // The MIME type is looked up here only for logging; openFile does its own mapping.
            String mimetype = getMimeType(Environment.getExternalStorageDirectory() + "/EOFFICE/"+fileDir+"/"+fileName);
            Log.d("MIME_TYPE : ", String.valueOf(mimetype));
        }
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, so "EOFFICE/../other"
     * is caught. The trailing separator stops a sibling such as EOFFICE2 from matching, and the
     * base folder itself also fails because its canonical path lacks that separator.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    public void openFile(String dir_path, String nama_file, String file_type) {
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String localUri = Environment.getExternalStorageDirectory() + "/EOFFICE/"+dir_path+"/"+nama_file;
            if (localUri.substring(0, 7).matches("file://")) {
                localUri = localUri.substring(7); // Remove "file://" segment of the string
            }
            File file = new File(localUri);
            Log.d("OPPEN_FILE", localUri + " - "+ Environment.getExternalStorageDirectory());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // "EOFFICE" is the FileProvider authority and must match the provider declared for the
            // app. getUriForFile throws IllegalArgumentException for a file outside that
            // provider's configured paths.
            Uri path = FileProvider.getUriForFile(DetailSuratPolos.this, "EOFFICE", file);
            // A file type not listed here gets the MIME type of the file's extension, or */* when
            // none is known. The mapping must stay in step with openFileMain.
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

// le lancement du viewer se fait ici (s'il existe)
            PackageManager pm = getPackageManager();
            // If no installed app can view the type, nothing is started and the user gets no
            // message.
            if (intent.resolveActivity(pm) != null) {
                startActivity(intent);
            }

        } else {
            openFileMain(dir_path, nama_file, file_type);
        }
    }
    public void openFileMain(String dir_path, String nama_file, String file_type){
        File file = new File(Environment.getExternalStorageDirectory() + "/EOFFICE/"+dir_path+"/"+nama_file);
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

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PDAMHelpers.SF_GetValue(this,PDAMConstants.REFRESH_STATUS).equalsIgnoreCase("1")){
        }
    }

}
