/*
 * Shows a letter passed in the launching Intent so it can be forwarded, and posts the forward to
 * the server. Recipients picked from the employee autocomplete and files picked through the system
 * chooser are written to the local EofficeModel under a fresh new_key_id. After each change, the
 * LoadDataPenerima and LoadDataLampiran tasks re-query those rows and rebind the two lists.
 * Sending reads the staged recipients as JSON and posts them with the original key_id and the
 * typed note; on success it updates the local rows and closes. The REFRESH_STATUS preference is
 * reset to "0" when the screen opens and set to "1" only after a successful send.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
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

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCustomAutoComplete;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMGetrealpath;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

/**
 * The AllowMeActivity base supplies the runtime-permission flow used by allowUpload before the
 * file chooser opens.
 */
public class TeruskanSurat extends AllowMeActivity {

    String edMemo;
    TextView txtPerihal, txtNomor, txtTanggal, txtLengkap,
            txtIsi, txtCatatan;
    EditText edCatatan;
    ListView myList, listPenerima;
    PDAMCustomAutoComplete autoComplete;
    EofficeModel eoModel;
    ArrayList<String> jenisSurat;
    /**
     * Rows for the recipient autocomplete, one map per employee with keys nip, nama and bagian;
     * getAllKaryawan clears and refills it.
     */
    List<HashMap<String, String>> aList;
    CheckBox salin;
    ProgressDialog progressDialog;
    /**
     * key_id identifies the letter being forwarded and is sent to the server as-is. new_key_id is
     * generated in onCreate and ties together the mail log rows and attachment rows staged on this
     * screen.
     */
    String key_id, nomor, perihal, isi, memo, tanggal, full_name, username, jenis, nip
            , position_code_desc, new_key_id;
    /**
     * Recipient count written by LoadDataPenerima.doInBackground and read in its onPostExecute to
     * size the recipient panel.
     */
    int jumlahPenerima;
    LinearLayout layoutHidden;
    /**
     * READ_EXTERNAL_STORAGE is checked and, if needed, requested before the file chooser is
     * opened.
     */
    private String permission = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teruskan_surat_contex);

        // The current user's NIP comes from the shared-preference store and is used as uploader,
        // sender and suffix of new_key_id.
        nip = PDAMHelpers.SF_GetValue(TeruskanSurat.this, "NIP");
        listPenerima = (ListView) findViewById(R.id.listPenerima);
        layoutHidden = (LinearLayout) findViewById(R.id.layoutHidden);
        jumlahPenerima = 0;

        eoModel = new EofficeModel(this);
        // The model is opened before any query, because getAllKaryawan and LoadDataLampiran below
        // both read from it.
        eoModel.open();
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        jenisSurat = new ArrayList<String>();
        aList = new ArrayList<HashMap<String, String>>();
        // autoComplete and aList must exist before getAllKaryawan runs, since that method fills
        // aList and attaches the adapter and click listener to autoComplete.
        autoComplete = (PDAMCustomAutoComplete) findViewById(R.id.txtBarang);
        myList = (ListView) findViewById(R.id.lvLampiran);
        // An empty keyword loads the employee list for the autocomplete once; typing does not
        // re-query here.
        getAllKaryawan("");

        salin = (CheckBox) findViewById(R.id.chCatatan);
        txtPerihal = (TextView) findViewById(R.id.txtPerihal);
        txtNomor = (TextView) findViewById(R.id.txtNomor);
        txtTanggal = (TextView) findViewById(R.id.txtTanggal);
        txtLengkap = (TextView) findViewById(R.id.txtLengkap);
        txtIsi = (TextView) findViewById(R.id.txtIsi);
        txtCatatan = (TextView) findViewById(R.id.txtCatatan);
        edCatatan = (EditText) findViewById(R.id.edCatatan);
        myList = (ListView) findViewById(R.id.lvLampiran);


        // Every displayed and sent value of the original letter comes from Intent extras; any
        // missing extra is null and shows as the text "null" where it is concatenated below.
        Intent in = getIntent();
        key_id = in.getStringExtra("key_id");
        username = in.getStringExtra("username");
        full_name = in.getStringExtra("full_name");
        position_code_desc = in.getStringExtra("position_code_desc");
        tanggal = in.getStringExtra("tanggal");
        jenis = in.getStringExtra("jenis");
        nomor = in.getStringExtra("nomor");
        perihal = in.getStringExtra("perihal");
        isi = in.getStringExtra("isi");
        memo = in.getStringExtra("memo");
        // Concatenating the millisecond clock with the NIP string gives a per-session key; for
        // example, clock 1000 and NIP "42" give "100042".
        new_key_id = System.currentTimeMillis() + nip;

        // The subject is shown with a "Fw : " prefix, and the number line joins letter type and
        // number with a space.
        txtPerihal.setText("Fw : " + perihal);
        txtNomor.setText(jenis + " " + nomor);
        txtTanggal.setText(tanggal);
        txtIsi.setText(isi);
        txtCatatan.setText(memo);

        // Ticking the checkbox copies the original memo into the editable note; unticking clears
        // the note, including anything typed by hand.
        salin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edCatatan.setText(memo);
                } else {
                    edCatatan.setText("");
                }
            }
        });

        // Toggles the full body and the hidden section together and swaps the link label, so both
        // views are always shown or hidden as a pair.
        txtLengkap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (txtIsi.getVisibility() == View.VISIBLE) {
                    txtIsi.setVisibility(View.GONE);
                    layoutHidden.setVisibility(View.GONE);
                    txtLengkap.setText("Lebih Lengkap");
                } else {
                    txtIsi.setVisibility(View.VISIBLE);
                    layoutHidden.setVisibility(View.VISIBLE);
                    txtLengkap.setText("Tutup");
                }
            }
        });
        // The body and extra section start collapsed, matching the "Lebih Lengkap" label the
        // toggle expects when they are hidden.
        txtIsi.setVisibility(View.GONE);
        layoutHidden.setVisibility(View.GONE);

        // Binds the attachment list for the new new_key_id and sizes its panel to the row count.
        new LoadDataLampiran().execute();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button only opens the confirmation dialog; the actual send starts from that
        // dialog's positive button.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kirimSurat();
            }
        });

        // Resets the refresh flag, so it reads "1" only if a send from this screen succeeds.
        PDAMHelpers.SF_SetValue(TeruskanSurat.this, PDAMConstants.REFRESH_STATUS, "0");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_teruskan_surat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            tutupHalaman();
        } else if (id == R.id.ic_attachment) {
            allowUpload();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * If storage read permission is already granted, the picker opens at once. Otherwise AllowMe
     * requests it with code 69 and opens the picker only when the result grants it; a denial does
     * nothing further.
     */
    void allowUpload() {

        if (!AllowMe.isPermissionGranted(permission)) {
            new AllowMe.Builder()
                    .setPermissions(permission)
                    .setRationale("I need read access to contacts for the demo")
                    .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                    .setCallback(new AllowMeCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, PermissionResultSet result) {
                            if (result.isGranted(permission)) {
                                uploadLampiran();
                            }
                        }
                    })
                    .request(69);
        } else {
            uploadLampiran();
        }
    }

    /**
     * Opens a chooser for any openable content of any MIME type with request code 1; if no app can
     * handle it, a toast asks the user to install a file manager.
     */
    public void uploadLampiran() {
        Intent fileExploreIntent = new Intent(
                Intent.ACTION_GET_CONTENT);
        fileExploreIntent.setType("*/*");
        fileExploreIntent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(fileExploreIntent, "PILIH FILE YANG AKAN DIUPLOAD"), 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(TeruskanSurat.this, "MOHON INSTALL FILE MANAGER.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        if (resCode == Activity.RESULT_OK) {

            if (data != null) {
                String realPath;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    realPath = data.getData().getPath();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    realPath = data.getData().getPath();
                } else {
                    realPath = PDAMGetrealpath.getPathFromURI(TeruskanSurat.this, data.getData());
                }
                saveLampiranToDatabase(realPath);
            }
        }
    }

    /**
     * Accepts a file only if GetFileSize returns at most 5120 and getMimeType returns one of
     * eleven listed extensions. An accepted file is stored as an attachment row under new_key_id
     * with the current timestamp and the user's NIP, then the attachment list is reloaded.
     */
    void saveLampiranToDatabase(String realPath) {

        if (PDAMHelpers.GetFileSize(realPath) <= 5120) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The upload timestamp uses the format yyyy-MM-dd HH:mm:ss; for example, a file added
            // at 9:05:07 is stored with time part 09:05:07.
            String date = simpleDateFormat.format(new Date());
            String jenis = PDAMHelpers.getMimeType(realPath);

            if (jenis.equalsIgnoreCase("jpg") || jenis.equalsIgnoreCase("jpeg") ||
                    jenis.equalsIgnoreCase("png") ||
                    jenis.equalsIgnoreCase("doc") ||
                    jenis.equalsIgnoreCase("docx") ||
                    jenis.equalsIgnoreCase("xls") ||
                    jenis.equalsIgnoreCase("xlsx") ||
                    jenis.equalsIgnoreCase("pdf") ||
                    jenis.equalsIgnoreCase("zip") ||
                    jenis.equalsIgnoreCase("txt") ||
                    jenis.equalsIgnoreCase("rar")) {
                // The row stores file name, size, type, a "0" value, upload date, uploader NIP,
                // new_key_id and the resolved path.
                eoModel.insertLampiranMail(PDAMHelpers.getFileName(realPath),
                        PDAMHelpers.GetFileSize(realPath), PDAMHelpers.getMimeType(realPath), "0", date, nip, new_key_id, realPath);
                new LoadDataLampiran().execute();
            } else {
                Toast.makeText(TeruskanSurat.this, "Jenis file *." + jenis + " tidak dijinkan untuk di upload", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(TeruskanSurat.this, "Mohon maaf file yang di upload tidak leboh dari 5 Mb", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Confirmation dialog built from custom_dialog; only the "Kirim" button calls KirimEoffice,
     * and both buttons close the dialog.
     */
    private void kirimSurat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TeruskanSurat.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);
        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan mengirim pesan ?");
        txtTitle.setText("Konfirmasi");
        btn_positive.setText("Kirim");
        btn_negative.setText("Tidak");
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KirimEoffice();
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

    /**
     * Exit dialog. Both buttons run the same steps: delete the mail log rows for new_key_id, then
     * close the screen.
     */
    private void tutupHalaman() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TeruskanSurat.this);
        final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);
        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan menyimpan pesan ?");
        txtTitle.setText("Keluar");
        btn_positive.setText("Simpan");
        btn_negative.setText("Hapus");
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The staged recipients are removed before finish(); the rows written by
                // saveLampiranToDatabase are not touched here.
                eoModel.deleteMailLog(new_key_id);
                finish();
                dialog.cancel();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eoModel.deleteMailLog(new_key_id);
                finish();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        tutupHalaman();
    }

    /**
     * Queries employees matching keyWord and copies each cursor row into aList before closing the
     * cursor, so the adapter holds plain maps rather than a live cursor. The cursor must expose
     * nip, nama and bagian columns.
     */
    public void getAllKaryawan(String keyWord) {
        Cursor cursor = eoModel.getKaryawan(keyWord);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and aList stays empty.
        cursor.moveToFirst();
        String nip, nama, bagian;
        aList.clear();

        while (!cursor.isAfterLast()) {
            nip = cursor.getString(cursor.getColumnIndex("nip"));
            nama = cursor.getString(cursor.getColumnIndex("nama"));
            bagian = cursor.getString(cursor.getColumnIndex("bagian"));

            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("nip", nip);
            hm.put("nama", nama);
            hm.put("bagian", bagian);
            aList.add(hm);
            cursor.moveToNext();
        }
        cursor.close();

        // Keys used in Hashmap
        String[] from = {"nama", "bagian"};

        // Ids of views in the item layout
        int[] to = {R.id.txtNama, R.id.txtBagian};

        // R.layout.custom_autocomplate defines the layout of each item
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.custom_autocomplate, from, to);

        // Setting the adapter data into the AutoCompleteTextView
        autoComplete.setAdapter(adapter);


        // Picking a suggestion clears the text field, stages that employee's NIP under new_key_id
        // in the mail log, and reloads the recipient list from the database.
        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is one of the HashMaps in aList, because the adapter was built over
                // that list.
                HashMap<String, String> hm = (HashMap<String, String>) parent.getAdapter().getItem(position);
                autoComplete.setText("");
                eoModel.insertMailLog(new_key_id, hm.get("nip"));
                new LoadDataPenerima().execute();
            }
        });
    }

    /**
     * Sends the forward in three stages: the note is read on the UI thread, the recipient JSON is
     * built in the background and a POST is queued, and Volley callbacks handle the reply. The
     * progress dialog created here is closed by dismissFialog on every exit path.
     */
    public void KirimEoffice() {
        AsyncTask<Void, Integer, Void> sendFile = new AsyncTask<Void, Integer, Void>() {
            String memo;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The note is read from the EditText in onPreExecute because it runs on the UI
                // thread before the background work starts.
                memo = edCatatan.getText().toString();
                progressDialog = new ProgressDialog(TeruskanSurat.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                // The progress dialog cannot be cancelled by the user; it stays up until one of
                // the result branches calls dismissFialog.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                String jsonData = null;

                try {
                    // The model builds the recipient JSON for new_key_id; either caught exception
                    // leaves jsonData null, and that case is handled just below.
                    jsonData = eoModel.getJsonPenerimaSurat(new_key_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Without the recipients nothing is sent; the screen says so instead of crashing.
                if (jsonData == null) {
                    Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada App", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    dismissFialog();
                    return null;
                }

                // The form fields are the sender NIP, the original key_id, the recipient JSON, the
                // new key and the note; the server endpoint is URL_PUBLIC plus "teruskanSurat".
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("nip", nip);
                postParams.put("key_id", key_id);
                postParams.put("penerima", jsonData);
                postParams.put("new_key_id", new_key_id);
                postParams.put("catatan", memo);

                Log.d("nip : ", nip);
                Log.d("key_id : ", key_id);
                Log.d("jsonData : ", jsonData);
                Log.d("new_key_id : ", new_key_id);
                Log.d("catatan : ", memo);

                // A model result of "0" is treated as "no recipients staged": nothing is sent, and
                // the user is told to add a recipient.
                if (!jsonData.equalsIgnoreCase("0")) {
                    PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                            PDAMConstants.URL_PUBLIC + "teruskanSurat", postParams,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("HASIL KIRIM EOFFICE ", response.toString());

                                    try {
                                        // The reply must contain a "response" object whose
                                        // "success" string equals "1", in any letter case, to
                                        // count as success. A missing key raises JSONException and
                                        // takes the "Masalah Pada App 2" branch.
                                        JSONObject jResponse = response.getJSONObject("response");
                                        if (jResponse.getString("success").equalsIgnoreCase("1")) {
                                            // The steps after success run in this order. Set the
                                            // refresh flag, then drop the staged recipients for
                                            // new_key_id and update its attachment rows. Next,
                                            // mark the inbox entry for key_id with today's date,
                                            // and finally send the attachments for new_key_id if
                                            // there are any.
                                            PDAMHelpers.SF_SetValue(TeruskanSurat.this, PDAMConstants.REFRESH_STATUS, "1");
                                            eoModel.deleteMailLog(new_key_id);
                                            eoModel.updateFileLampiran(new_key_id);
                                            // Only the date part, yyyy-MM-dd, is passed to
                                            // updateStatusInbox.
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                            String date = simpleDateFormat.format(new Date());
                                            eoModel.updateStatusInbox(key_id, nip, date);
                                            // Attachments are sent only when the count for
                                            // new_key_id is positive, so a forward without files
                                            // skips kirimFileLampiran.
                                            int jumlah = eoModel.cekJumlahLampiran(new_key_id);

                                            if (jumlah > 0) {
                                                eoModel.kirimFileLampiran(new_key_id);
                                            }
                                            Snackbar.make(getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                            dismissFialog();
                                            // finish() runs right after the Snackbar is shown, so
                                            // the activity closes on success.
                                            finish();
                                        } else {
                                            Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada App", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                            dismissFialog();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada App 2", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        dismissFialog();
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Any network or HTTP failure shows the Volley error text to the user
                            // and closes the progress dialog; the staged rows are kept, so the
                            // user can retry.
                            Log.d("ERRORNYA : ", volleyError.toString());
                            Snackbar.make(getWindow().getDecorView(), volleyError.toString(), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            dismissFialog();
                        }
                    });
                    // The request runs on the app-wide Volley queue from PDAMAppController, so
                    // doInBackground returns before the reply arrives.
                    PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                } else {
                    Snackbar.make(getWindow().getDecorView(), "Anda belum menambahkan penerima surat", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    dismissFialog();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        };
        sendFile.execute();
    }

    /**
     * The null check matters because progressDialog is only created in KirimEoffice; callers may
     * reach this before it exists or after it has already been dismissed.
     */
    void dismissFialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Recipient row adapter: the base class binds nama and bagian. This subclass adds a round
     * profile photo and a delete button that removes that mail log row by _id.
     */
    class AdapterPenerima extends SimpleCursorAdapter {


        public AdapterPenerima(Context context, int layout, Cursor c,
                               String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);

            // The cursor must contain nip and _id columns; getColumnIndexOrThrow throws if either
            // is missing.
            String nip = c.getString(
                    c.getColumnIndexOrThrow("nip"));
            final int rowId = c.getInt(
                    c.getColumnIndexOrThrow("_id"));

            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);

            // The profile image URL is URL_FILE followed by the NIP and ".jpg"; if it fails to
            // load, the launcher icon is shown, and every image is cropped by PDAMCircleImage.
            String url = PDAMConstants.URL_FILE + nip + ".jpg";
            Picasso.with(TeruskanSurat.this)
                    .load(url)
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);

            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDeletePenerima);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // custom dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(TeruskanSurat.this);
                    final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                    builder.setView(dialogView);
                    Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                    Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                    TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                    TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

                    final AlertDialog dialog = builder.create();

                    txtMessage.setText("Apakah anda akan menghapus ?");
                    txtTitle.setText("Konfirmasi Delete");
                    btn_positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes by the row's _id, captured at bind time, then re-queries so
                            // the list and panel height reflect the removal.
                            eoModel.deletePenerima(rowId);
                            new LoadDataPenerima().execute();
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
    }

    /**
     * Re-queries the staged recipients for new_key_id off the UI thread, then swaps the list
     * adapter and resizes the recipient panel on the UI thread.
     */
    public class LoadDataPenerima extends AsyncTask<String, String, String> {

        AdapterPenerima mySimpleCursorAdapter;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            // The cursor stays open after this method returns, because the adapter reads from it;
            // it is closed on the next reload, in onPostExecute.
            Cursor cursor = eoModel.fetchAllMaillog(new_key_id);
            jumlahPenerima = cursor.getCount();

            String[] fromFieldNames = new String[]{"nama", "bagian"};
            mySimpleCursorAdapter =
                    new AdapterPenerima(TeruskanSurat.this, R.layout.list_penerima_fix, cursor,
                            fromFieldNames, new int[]{R.id.txtNama, R.id.txtBagian}, 0);
            return null;
        }

        protected void onPostExecute(final String file_url) {
            // The previous cursor of the list is closed before the new one replaces it.
            if (listPenerima.getAdapter() != null) {
                ((AdapterPenerima) listPenerima.getAdapter()).getCursor().close();
            }
            listPenerima.setAdapter(mySimpleCursorAdapter);
            // Tapping a recipient row only reads its NIP from the cursor; no further action
            // follows.
            listPenerima.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Cursor cursor = (Cursor) listPenerima.getItemAtPosition(position);
                    String nip = cursor.getString(cursor.getColumnIndexOrThrow("nip"));
                }
            });

            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPenerima);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            int hLayout;
            // The panel height is one row dimension per recipient and 0 when there are none; for
            // example, with layout_penerima at 60 px, three recipients give 180 px.
            if (jumlahPenerima == 0) {
                hLayout = 0;
            } else if (jumlahPenerima == 1) {
                hLayout = getResources().getDimensionPixelSize(R.dimen.layout_penerima);
            } else {
                hLayout = getResources().getDimensionPixelSize(R.dimen.layout_penerima) * jumlahPenerima;
            }
            params.height = hLayout;
            layout.setLayoutParams(params);
        }
    }

    /**
     * Attachment row adapter: the base class binds filename, upload date and uploader. This
     * subclass adds a delete button and picks a type icon from the filetype column.
     */
    class MyAdapter extends SimpleCursorAdapter {


        public MyAdapter(Context context, int layout, Cursor c,
                         String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);

            String filetype = c.getString(
                    c.getColumnIndexOrThrow("filetype"));
            final int rowId = c.getInt(
                    c.getColumnIndexOrThrow("_id"));

            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDelete);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // custom dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(TeruskanSurat.this);
                    final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                    builder.setView(dialogView);
                    Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                    Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                    TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                    TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

                    final AlertDialog dialog = builder.create();

                    txtMessage.setText("Apakah anda akan menghapus ?");
                    txtTitle.setText("Konfirmasi Delete");
                    btn_positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the attachment row by its _id, then reloads the list so the
                            // removed file disappears and the panel shrinks.
                            eoModel.deleteFILE(rowId);
                            new LoadDataLampiran().execute();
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

            ImageView imgFile = (ImageView) v.findViewById(R.id.imgFile);
            // Maps the stored file type, ignoring case, to a bundled icon; jpg and jpeg share one
            // icon, and any unlisted type falls to the generic app icon, which is also every
            // branch's error image.
            if (filetype.equalsIgnoreCase("app")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("doc")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.doc)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("docx")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.docx)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("exe")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.exe)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("gif")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.gif)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("jpg") || filetype.equalsIgnoreCase("jpeg")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.jpg)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("mp3")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.mp3)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("pdf")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.pdf)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("png")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.png)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("ppt")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.ppt)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("rar")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.rar)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("txt")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.txt)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xls")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.xls)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xlsx")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.xlsx)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xml")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.xml)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("zip")) {
                Picasso.with(TeruskanSurat.this).load(R.drawable.zip)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else {
                Picasso.with(TeruskanSurat.this).load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
        }
    }

    /**
     * Re-queries the attachments for new_key_id in the background, then swaps the list adapter and
     * resizes the attachment panel. A cancelable "Ambil data" progress dialog is shown while this
     * runs.
     */
    public class LoadDataLampiran extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private MyAdapter mySimpleCursorAdapter;
        private int jumlah = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(TeruskanSurat.this);
            pDialog.setMessage("Ambil data");
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            // The cursor must hold filename, uploaddate, uploadby, filetype and _id; the first
            // three are bound to the row text views.
            Cursor cursor = eoModel.fetchAllFile(new_key_id);
            jumlah = cursor.getCount();
            String[] fromFieldNames = new String[]{"filename",
                    "uploaddate", "uploadby"};

            // The adapter holds the open cursor; it is closed when the next load replaces this
            // adapter in onPostExecute.
            mySimpleCursorAdapter =
                    new MyAdapter(TeruskanSurat.this, R.layout.list_detail_lampiran_draft, cursor,
                            fromFieldNames, new int[]{R.id.txtFilename, R.id.txtTanggal, R.id.txtUploded}, 0);
            return null;
        }

        @Override
        protected void onPostExecute(final String file_url) {

            // The previous cursor of the list is closed before the new one replaces it.
            if (myList.getAdapter() != null) {
                ((MyAdapter) myList.getAdapter()).getCursor().close();
            }
            myList.setAdapter(mySimpleCursorAdapter);
            // Tapping an attachment row only reads its _id; nothing is opened.
            myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Cursor cursor = (Cursor) myList.getItemAtPosition(position);
                    String cekStatus =
                            cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                }
            });
            // adjust the list height to the number of attachments
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutLampiran);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            int hLayout;
            // With no files the panel collapses to 0. One file adds size_zero to a single row
            // height. More files use row height times count; for example, with 50 px rows, four
            // files give 200 px.
            if (jumlah == 0) {
                hLayout = 0;
            } else if (jumlah == 1) {
                hLayout = getResources().getDimensionPixelSize(R.dimen.size_layout_attachment) + getResources().getDimensionPixelSize(R.dimen.size_zero);
            } else {
                hLayout = getResources().getDimensionPixelSize(R.dimen.size_layout_attachment) * jumlah;
            }
            params.height = hLayout;
            layout.setLayoutParams(params);

            // The progress dialog is closed only after the list and height have been updated.
            pDialog.dismiss();
        }
    }
}
