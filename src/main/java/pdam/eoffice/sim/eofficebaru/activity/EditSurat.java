/*
 * Edits an existing draft letter identified by key_id: the letter fields arrive through the
 * launching Intent, while its attachment and recipient lists, passed as JSON strings, are copied
 * into the local EofficeModel database and shown in two ListViews. Recipients are added from an
 * employee autocomplete and attachments from the system file picker; both write rows under key_id
 * and then rerun a LoadData task that rebuilds that list's cursor adapter and resizes its
 * container. Saving and sending both post to the same editEoffice endpoint, differing only in the
 * kirim flag, and on success clear the local recipient rows and call the attachment methods before
 * finishing. A separate hapusDraft request deletes the draft, and both the back key and the Up
 * button go through an exit dialog. eoModel must be opened before any of this runs, which is why
 * onCreate opens it first.
 */
package pdam.eoffice.sim.eofficebaru.activity;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.aitorvs.android.allowme.AllowMeActivity;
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

import org.json.JSONArray;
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
 * Screen for a single draft; key_id from the Intent is the key under which most local attachment
 * and recipient rows are written, read and deleted, so nearly every method below depends on it
 * being set in onCreate.
 */
public class EditSurat extends AllowMeActivity {

    /**
     * Employee rows (nip, nama, bagian) that back the autocomplete adapter; getAllKaryawan clears
     * and refills it, and the click handler reads nip from the chosen map.
     */
    List<HashMap<String, String>> aList;
    /**
     * Local database wrapper opened in onCreate and shared by the JSON sync helpers, the upload
     * path, both LoadData tasks, the adapters' delete buttons and the server callbacks.
     */
    EofficeModel eoModel;
    /**
     * Shared by KirimEoffice and SimpanEoffice, each of which assigns a new dialog in
     * onPreExecute; dismissFialog closes whichever one is held at the time.
     */
    ProgressDialog progressDialog;
    ArrayList<String> jenisSurat;
    PDAMCustomAutoComplete autoComplete;
    ListView listPenerima,myList;
    EditText edPerihal,edIsi,edMemo;
    TextView txtNomor;
    /**
     * Letter fields as received in the Intent; perihal, isi and memo only seed the EditTexts, and
     * what is posted is read back from the views. nip here is the signed-in user from shared
     * preferences, not a recipient.
     */
    String nip,tanggal,nomor,perihal,isi,memo,jsonLampiran,jsonPenerima;
    /**
     * Draft key from the Intent that ties local attachment and recipient rows to this letter and
     * is posted with every request.
     */
    String key_id;
    /**
     * jumlahPenerima is rewritten by LoadDataPenerima and drives the recipient area's height;
     * lampiran is read from the Intent with 0 as the default when the extra is missing.
     */
    int jumlahPenerima,lampiran;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mail_contex);
        // The model is opened before the JSON sync below because saveLampiranLocal and
        // savePenerima write through it straight away.
        eoModel = new EofficeModel(this);
        eoModel.open();
        Intent in = getIntent();
        key_id = in.getStringExtra("key_id");
        tanggal = in.getStringExtra("tanggal");
        nomor = in.getStringExtra("nomor");
        perihal = in.getStringExtra("perihal");
        isi = in.getStringExtra("isi");
        memo = in.getStringExtra("memo");
        jsonLampiran = in.getStringExtra("jsonLampiran");
        jsonPenerima = in.getStringExtra("jsonPenerima");
        lampiran = in.getIntExtra("lampiran",0);
        // A parse failure lands in the catch, so a malformed jsonLampiran skips saveLampiranLocal
        // entirely: no local rows are removed or added and no attachment list is loaded.
        try {
            JSONArray arrayLampiran = new JSONArray(jsonLampiran);
            saveLampiranLocal(arrayLampiran);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Recipients are synced the same way; a parse failure here leaves the recipient list
        // unloaded until a later pick or delete starts LoadDataPenerima.
        try {
            JSONArray arrayPenerima = new JSONArray(jsonPenerima);
            savePenerima(arrayPenerima);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        nip = PDAMHelpers.SF_GetValue(this, "NIP");
        // Both sync calls above already started LoadData tasks that use listPenerima and myList;
        // their onPostExecute runs on the main thread only after onCreate returns, so these
        // lookups are in place by then.
        listPenerima = (ListView)findViewById(R.id.listPenerima);
        edPerihal  = (EditText)findViewById(R.id.edPerihal);
        edPerihal.setText(perihal);
        edIsi   = (EditText)findViewById(R.id.edIsi);
        edIsi.setText(isi);
        edMemo = (EditText)findViewById(R.id.edMemo);
        edMemo.setText(memo);
        txtNomor = (TextView)findViewById(R.id.txtNomor);
        txtNomor.setText(nomor);
        jumlahPenerima = 0;
        // The Up button enabled here reaches onOptionsItemSelected as android.R.id.home and leads
        // to the same exit dialog as the back key.
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        jenisSurat = new ArrayList<String>();
        aList = new ArrayList<HashMap<String, String>>();
        // Looked up before getAllKaryawan, which sets an adapter and an item click listener on
        // this view.
        autoComplete = (PDAMCustomAutoComplete) findViewById(R.id.txtBarang);
        myList = (ListView) findViewById(R.id.lvLampiran);
        // Called once with an empty keyword to fill the autocomplete's adapter; nothing else in
        // this class calls it again.
        getAllKaryawan("");
        // The floating button only opens the send confirmation; nothing is posted until the user
        // presses Kirim in that dialog.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kirimSurat();
            }
        });
    }
    /**
     * Rebuilds the local attachment rows for key_id from the server's list; deleteFILEAll is
     * called with key_id before any insert for that key.
     */
    private void saveLampiranLocal(JSONArray jsonArray) throws JSONException {
        eoModel.deleteFILEAll(key_id);
        try {
            // Every object must carry filename, filetype, filesize (an int), uploaddate and
            // full_name; a missing key throws inside the loop, so with three entries where the
            // second lacks filesize only the first is inserted and LoadDataLampiran is never
            // started.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject list_spk = (JSONObject) jsonArray.get(i);
                String filename = list_spk.getString("filename");
                String filetype = list_spk.getString("filetype");
                int filesize = list_spk.getInt("filesize");
                String uploaddate = list_spk.getString("uploaddate");
                String full_name = list_spk.getString("full_name");
                Log.d("HASIL_LAMPIRAN", full_name);
                // Rows from the server go in with status "5", full_name as uploader and an empty
                // local path, whereas files picked on the device are inserted by
                // saveLampiranToDatabase with "0" and their real path.
                eoModel.insertLampiranMail(filename,filesize,filetype,"5",uploaddate,full_name,key_id,"");
            }
            // Started once after the whole loop, so the list is rebuilt a single time whatever the
            // array length; an empty array still starts it and yields an empty, zero-height list.
            new LoadDataLampiran().execute();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Errornya Lampiran : ", e.getMessage());
        }
    }
    /**
     * Copies the server's recipient list into the local mail log; unlike the attachment sync,
     * nothing is deleted first.
     */
    private void savePenerima(JSONArray jsonArray) throws JSONException {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject list_spk = (JSONObject) jsonArray.get(i);
                // These locals shadow the key_id and nip fields, so insertMailLog gets each
                // entry's own key_id and nip rather than the draft key or the signed-in user.
                String key_id = list_spk.getString("key_id");
                String nip = list_spk.getString("nip");
                eoModel.insertMailLog(key_id,nip);

            }
            // As with attachments, a JSON error partway through leaves earlier rows inserted and
            // skips this reload.
            new LoadDataPenerima().execute();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Errornya Lampiran : ", e.getMessage());
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_surat_baru, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each recognised id triggers its action and returns true; any other id is passed to the
        // superclass. The Up arrow (android.R.id.home) goes to the same exit dialog as the back
        // key.
        int id = item.getItemId();

        if (id == R.id.ic_attachment) {
            // Any openable file type is offered; the allowed extensions and the size limit are
            // enforced later in saveLampiranToDatabase.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                // Request code 1 is passed, but onActivityResult does not check it, so it acts on
                // any successful result that carries data.
                startActivityForResult(
                        Intent.createChooser(intent, "PILIH FILE YANG AKAN DIUPLOAD"),
                        1);
            } catch (ActivityNotFoundException ex) {
                // Thrown when no app can handle the chooser intent; the user is asked to install a
                // file manager instead.
                Toast.makeText(this, "MOHON INSTALL FILE MANAGER.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.ic_save_surat) {
            simpanSurat();
        } else if (id == android.R.id.home) {
            tutupHalaman();
        } else if (id == R.id.ic_delete) {
            deleteSurat();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Turns the picked URI into a filesystem path and stores it as an attachment; a cancelled
        // pick (resCode other than RESULT_OK) or a null Intent does nothing.
        String realPath;
        if (resCode == RESULT_OK) {

            if (data != null) {
                // Below KitKat both branches use the URI's path component as it is; from KitKat
                // on, PDAMGetrealpath.getPathFromURI is given this context and the URI to produce
                // the path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    realPath = data.getData().getPath();
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    realPath = data.getData().getPath();
                else
                    realPath = PDAMGetrealpath.getPathFromURI(this, data.getData());
                saveLampiranToDatabase(realPath);
            }
        }
    }
    /**
     * Validates a picked file and, if accepted, inserts it under key_id and reloads the attachment
     * list. Size is tested first: a GetFileSize result of 5120 passes, 5121 is refused with a
     * toast and the type is never looked at.
     */
    void saveLampiranToDatabase(String realPath) {
        if (PDAMHelpers.GetFileSize(realPath) <=5120)
        {
            // Upload timestamp in the device's default time zone with the pattern yyyy-MM-dd
            // HH:mm:ss, stored with the row.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // getMimeType's result is compared against file extensions, ignoring case: eleven
            // values pass (jpg, jpeg, png, doc, docx, xls, xlsx, pdf, zip, txt, rar), so "PDF" is
            // accepted while "exe" or "gif" is refused with a toast naming the value.
            String jenis = PDAMHelpers.getMimeType(realPath);
            if (!jenis.equalsIgnoreCase("jpg") && !jenis.equalsIgnoreCase("jpeg") && !jenis.equalsIgnoreCase("png") && !jenis.equalsIgnoreCase("doc") && !jenis.equalsIgnoreCase("docx") && !jenis.equalsIgnoreCase("xls") && !jenis.equalsIgnoreCase("xlsx") && !jenis.equalsIgnoreCase("pdf") && !jenis.equalsIgnoreCase("zip") && !jenis.equalsIgnoreCase("txt") && !jenis.equalsIgnoreCase("rar"))
            {
                Toast.makeText(this, "Jenis file *." + jenis + " tidak dijinkan untuk di upload", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Local picks are inserted with status "0", the signed-in nip as uploader and the
                // full path; file name, size and type are all computed again from realPath here.
                eoModel.insertLampiranMail(PDAMHelpers.getFileName(realPath), PDAMHelpers.GetFileSize(realPath), PDAMHelpers.getMimeType(realPath),"0",date,nip,key_id,realPath);
                Log.d("KIRIM_LAMPIRAN : ",realPath);
                // Reloading rebuilds the whole attachment adapter, so both the new row and the
                // container's height update.
                new LoadDataLampiran().execute();
            }
        }
        else
        {
            Toast.makeText(this, "Mohon maaf file yang di upload tidak leboh dari 5 Mb", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Confirmation before sending; only the positive button calls KirimEoffice, which returns as
     * soon as its task starts, so the dialog closes while the send is still running.
     */
    private void kirimSurat() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        // custom_dialog supplies a title, a message and two buttons; every confirmation in this
        // class inflates the same layout and sets its own texts and listeners.
        final View dialogView = inflater.inflate(R.layout.custom_dialog, null);

        // set the custom dialog components - text and button

        builder.setView(dialogView);

        final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);

        final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);

        final TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);


        // create alert dialog

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan mengirim pesan ?");

        txtTitle.setText("Konfirmasi");

        btn_positive.setText("Kirim");

        btn_negative.setText("Tidak");

        // The dialog is cancelled right after the send starts; validation results and server
        // replies appear later as toasts or snackbars.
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
     * Same dialog pattern as kirimSurat, but the positive button saves the draft through
     * SimpanEoffice, which posts kirim=0.
     */
    private void simpanSurat() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.custom_dialog, null);

        // set the custom dialog components - text and button

        builder.setView(dialogView);

        final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);

        final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);

        final TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);


        // create alert dialog

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan menyimpan pesan ?");

        txtTitle.setText("Konfirmasi");

        btn_positive.setText("Simpan");

        btn_negative.setText("Batal");

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpanEoffice();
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
     * Exit confirmation used by both back and Up: saving keeps the screen open until the server
     * answers, since SimpanEoffice finishes only on success, while declining drops local recipient
     * rows and closes at once.
     */
    private void tutupHalaman() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.custom_dialog, null);

        // set the custom dialog components - text and button

        builder.setView(dialogView);

        final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);

        final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);

        final TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);


        // create alert dialog

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan menyimpan pesan ?");

        txtTitle.setText("Keluar");

        btn_positive.setText("SIMPAN");

        btn_negative.setText("TIDAK");

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpanEoffice();

                dialog.cancel();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining clears the local recipient rows for key_id and closes without sending
                // anything to the server.
                eoModel.deleteMailLog(key_id);
                dialog.cancel();
                finish();
            }
        });

        dialog.show();

    }
    /**
     * Confirmation before deleting the draft on the server through deleteMailDraft; declining just
     * closes the dialog.
     */
    private void deleteSurat() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.custom_dialog, null);

        // set the custom dialog components - text and button

        builder.setView(dialogView);

        final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);

        final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);

        final TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);


        // create alert dialog

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan menghapus pesan ?");

        txtTitle.setText("Hapus Surat");

        btn_positive.setText("Hapus");

        btn_negative.setText("Batal");

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMailDraft();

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
     * Asks the server to delete the draft via hapusDraft with nip and key_id. The AsyncTask only
     * builds and queues the Volley request; doInBackground returns immediately and the empty
     * onPostExecute does not wait for the reply.
     */
    public void deleteMailDraft()
    {
        new AsyncTask<Void, Integer, Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("nip", nip);
                postParams.put("key_id",key_id);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "hapusDraft", postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL_HAPUS_DRAFT", response.toString());
                                try {
                                    JSONObject jsonRespon = response.getJSONObject("response");
                                    // Only a success value of "1" sets the refresh flag and closes
                                    // the screen; any other value leaves the user here with
                                    // nothing shown, and JSON or network errors are only logged.
                                    if (jsonRespon.getString("success").equalsIgnoreCase("1"))
                                    {
                                        // Sets REFRESH_STATUS to "1" in shared preferences before
                                        // finishing; the send and save success paths set the same
                                        // flag.
                                        PDAMHelpers.SF_SetValue(EditSurat.this, PDAMConstants.REFRESH_STATUS, "1");
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }
                });
                // The request is handed to the queue held by PDAMAppController; the worker thread
                // does nothing beyond this call.
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();
    }
    @Override
    public void onBackPressed() {
        // Back never finishes directly; it always opens the exit dialog, where the user saves or
        // discards.
        tutupHalaman();
    }

    /**
     * Fills aList from eoModel.getKaryawan(keyWord) and attaches a fresh SimpleAdapter and click
     * listener to the autocomplete.
     */
    public void getAllKaryawan(String keyWord)
    {
        Cursor cursor = eoModel.getKaryawan(keyWord);
        // With an empty cursor moveToFirst returns false and isAfterLast is already true, so the
        // loop is skipped and the adapter gets an empty list.
        cursor.moveToFirst();
        // Cleared before filling, so a second call with another keyword replaces the entries
        // instead of appending to them.
        aList.clear();
        while(!cursor.isAfterLast()) {
            String nip = cursor.getString(cursor.getColumnIndex("nip"));
            String nama = cursor.getString(cursor.getColumnIndex("nama"));
            String bagian = cursor.getString(cursor.getColumnIndex("bagian"));
            HashMap<String,String> hm = new HashMap<String,String>();
            hm.put("nip",nip);
            hm.put("nama",nama);
            hm.put("bagian",bagian);
            aList.add(hm);
            cursor.moveToNext();
        }
        cursor.close();

        // Only nama and bagian are displayed (in txtNama and txtBagian); nip stays in each map so
        // the click handler can read it.
        String[] from = { "nama","bagian" };
        SimpleAdapter adapter = new SimpleAdapter(this.getBaseContext(), aList, R.layout.custom_autocomplate, from, new int[]{R.id.txtNama,R.id.txtBagian});
        autoComplete.setAdapter(adapter);
        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> hm = (HashMap<String, String>) parent.getAdapter().getItem(position);
                // The text is cleared, the chosen nip is inserted as a recipient under key_id and
                // the list is reloaded; picking the same person twice calls insertMailLog twice.
                autoComplete.setText("");
                eoModel.insertMailLog(key_id,hm.get("nip"));
                new LoadDataPenerima().execute();
            }
        });
    }
    /**
     * Sends the letter: validates the fields and recipient JSON, then posts to editEoffice with
     * kirim=1. st carries the outcome from doInBackground to onPostExecute: "0" request queued,
     * "1" empty perihal, "2" empty isi, "3" empty memo, "4" no recipients.
     */
    public void KirimEoffice()
    {
        new AsyncTask<Void, Integer, Void>(){
            String perihal,isi,memo,st;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The EditTexts are read here on the main thread; doInBackground works only on
                // these copies.
                perihal = edPerihal.getText().toString();
                isi = edIsi.getText().toString();
                memo = edMemo.getText().toString();
                // Not cancelable, so the user cannot dismiss it; each exit path below, validation
                // failures included, calls dismissFialog.
                progressDialog = new ProgressDialog(EditSurat.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Reset at the start of each run; it stays "0" when the request is queued or the
                // recipient JSON is null, and onPostExecute then shows no toast.
                st = "0";
                String jsonData = null;
                try {
                    // Recipients for key_id as a JSON string; a JSONException or
                    // FileNotFoundException leaves jsonData null.
                    jsonData = eoModel.getJsonPenerimaSurat(key_id);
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
                Log.d("PENERIMA_SURAT : ", jsonData);
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("username", nip);
                postParams.put("key_id",key_id);
                postParams.put("penerima",jsonData);
                postParams.put("perihal",perihal);
                postParams.put("isi",isi);
                postParams.put("memo",memo);
                postParams.put("kirim","1");
                // Checks run in this order and stop at the first failure: with perihal filled and
                // both isi and memo empty, only st "2" is set and the toast reports isi.
                if (perihal.equalsIgnoreCase(""))
                {
                    st = "1";
                    dismissFialog();
                }
                else if (isi.equalsIgnoreCase(""))
                {
                    st = "2";
                    dismissFialog();
                }
                else if (memo.equalsIgnoreCase(""))
                {
                    st = "3";
                    dismissFialog();
                }
                else if (jsonData.equalsIgnoreCase("0"))
                {
                    st = "4";
                    dismissFialog();
                }
                else {
                    // doInBackground returns right after queueing this request, so onPostExecute
                    // does not wait for these callbacks.
                    PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                            PDAMConstants.URL_PUBLIC + "editEoffice", postParams,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("HASIL KIRIM EOFFICE ", response.toString());
                                    try {
                                        JSONObject jsonRespon = response.getJSONObject("response");
                                        // On success the local recipient log for key_id is cleared
                                        // and the attachment rows are updated; the count is taken
                                        // after updateFileLampiran, and kirimFileLampiran runs
                                        // only when it is above zero, so with no attachments it is
                                        // never called.
                                        if (jsonRespon.getString("success").equalsIgnoreCase("1"))
                                        {
                                            eoModel.deleteMailLog(key_id);
                                            eoModel.updateFileLampiran(key_id);
                                            int jumlah = eoModel.cekJumlahLampiran(key_id);
                                            Log.d("KIRIM_LAMPIRAN",""+jumlah);
                                            if ( jumlah > 0 )
                                            {
                                                eoModel.kirimFileLampiran(key_id);
                                            }
                                            // Refresh flag, snackbar, dialog dismissal and finish
                                            // happen in that order, so the screen closes right
                                            // after the message is posted.
                                            PDAMHelpers.SF_SetValue(EditSurat.this, PDAMConstants.REFRESH_STATUS, "1");
                                            Snackbar.make(getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                            dismissFialog();
                                            finish();
                                        }
                                        else {
                                            // Any success value other than "1" keeps the draft and
                                            // its local rows, so the user can try again.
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
                            // Network or HTTP errors only end the progress dialog here; local rows
                            // stay untouched.
                            Snackbar.make(getWindow().getDecorView(), "", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            dismissFialog();
                        }
                    });

                    PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                }
                return null;
            }
            @Override
            protected void onProgressUpdate(Integer... progress) {

            }

            @Override
            protected void onPostExecute(Void result) {
                // Shows a centred custom toast for codes 1 to 4; code "0" shows nothing here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater dinflater = getLayoutInflater();
                        // custom_toast is inflated with custom_toast_layout as its root, and its
                        // message TextView receives the text chosen for the code.
                        View toastLayout = dinflater.inflate(R.layout.custom_toast,
                                (ViewGroup) findViewById(R.id.custom_toast_layout));
                        TextView txt = (TextView) toastLayout.findViewById(R.id.custom_toast_message);
                        Toast toast = new Toast(getApplicationContext());
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(toastLayout);
                        toast.setGravity(Gravity.CENTER,0,0);
                        if (st.equalsIgnoreCase("1"))
                        {
                            txt.setText("Perihal tidak boleh kosong");
                            toast.show();
                        }
                        else if (st.equalsIgnoreCase("2"))
                        {
                            txt.setText("Isi tidak boleh kosong");
                            toast.show();
                        }
                        else if (st.equalsIgnoreCase("3"))
                        {
                            txt.setText("Catatan tidak boleh kosong");
                            toast.show();
                        }
                        else if (st.equalsIgnoreCase("4"))
                        {
                            txt.setText("Mohon tambahkan penerima surat");
                            toast.show();
                        }
                    }
                });
            }
        }.execute();
    }
    /**
     * Saves the draft: same steps and endpoint as KirimEoffice, but validation results are shown
     * as snackbars straight from doInBackground instead of through a status code.
     */
    public void SimpanEoffice()
    {
        new AsyncTask<Void, Integer, Void>(){
            String perihal,isi,memo;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                perihal = edPerihal.getText().toString();
                isi = edIsi.getText().toString();
                memo = edMemo.getText().toString();
                progressDialog = new ProgressDialog(EditSurat.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                String jsonData = null;
                try {
                    jsonData = eoModel.getJsonPenerimaSurat(key_id);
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
                Log.d("PENERIMA_SURAT : ", jsonData);
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("username", nip);
                postParams.put("key_id",key_id);
                postParams.put("penerima",jsonData);
                postParams.put("perihal",perihal);
                postParams.put("isi",isi);
                postParams.put("memo",memo);
                // kirim=0 is the only posted value that differs from a send.
                postParams.put("kirim","0");
                Log.d("HASL_QUERY",jsonData);
                // Unlike KirimEoffice there is no check for a recipient JSON of "0", so a draft
                // with no recipients is still posted.
                if (perihal.equalsIgnoreCase(""))
                {
                    Snackbar.make(getWindow().getDecorView(), "Perihal tidak boleh kosong", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    dismissFialog();
                }
                else if (isi.equalsIgnoreCase(""))
                {
                    Snackbar.make(getWindow().getDecorView(), "Isi tidak boleh kosong", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    dismissFialog();
                }
                else if (memo.equalsIgnoreCase(""))
                {
                    Snackbar.make(getWindow().getDecorView(), "Memo tidak boleh kosong", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    dismissFialog();
                }
                else {
                    PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                            PDAMConstants.URL_PUBLIC + "editEoffice", postParams,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("HASIL KIRIM EOFFICE ", response.toString());
                                    try {
                                        JSONObject jsonRespon = response.getJSONObject("response");
                                        if (jsonRespon.getString("success").equalsIgnoreCase("1"))
                                        {
                                            // Success handling matches a send: recipient log
                                            // cleared, attachment rows updated and, when any are
                                            // counted, passed to kirimFileLampiran, then the
                                            // refresh flag is set and the screen finishes.
                                            eoModel.deleteMailLog(key_id);
                                            eoModel.updateFileLampiran(key_id);
                                            int jumlah = eoModel.cekJumlahLampiran(key_id);
                                            Log.d("KIRIM_LAMPIRAN",""+jumlah);
                                            if ( jumlah > 0 )
                                            {
                                                eoModel.kirimFileLampiran(key_id);
                                            }
                                            PDAMHelpers.SF_SetValue(EditSurat.this, PDAMConstants.REFRESH_STATUS, "1");
                                            Snackbar.make(getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                            dismissFialog();
                                            finish();
                                        }
                                        else {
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
                            // Here the error listener shows a server-problem snackbar before
                            // ending the progress dialog.
                            Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada Server", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            dismissFialog();
                        }
                    });

                    PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                }
                return null;
            }
            @Override
            protected void onProgressUpdate(Integer... progress) {

            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.execute();
    }
    /**
     * Called from validation failures, early returns and every Volley callback; the null and
     * isShowing checks let it run when no dialog was created yet or the dialog is already closed.
     */
    void dismissFialog() {
        //closing progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    // ADAPTER KONTAK ******************************************************************************************
    class AdapterPenerima extends SimpleCursorAdapter {
        /**
         * Cursor adapter for recipient rows; besides the nama and bagian text bound by the
         * superclass, bindView loads an avatar and wires a per-row delete button.
         */
        public AdapterPenerima(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
        }


        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);
            // nip and _id are read while the cursor sits on this row; rowId is final, so each
            // button's listener deletes the row it was bound with even after the cursor moves on.
            final String nip = c.getString(c.getColumnIndexOrThrow("nip"));
            final int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));
            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);
            // The avatar URL is URL_FILE + nip + ".jpg"; Picasso crops it with PDAMCircleImage and
            // falls back to the launcher icon when loading fails.
            Picasso.with(EditSurat.this)
                    .load(PDAMConstants.URL_FILE + nip + ".jpg")
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);

            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDeletePenerima);
            // A new listener is set on each bind, replacing the one a recycled view carried from
            // its previous row.
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditSurat.this);

                    LayoutInflater inflater = getLayoutInflater();

                    final View dialogView = inflater.inflate(R.layout.custom_dialog, null);

                    // set the custom dialog components - text and button

                    builder.setView(dialogView);

                    final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);

                    final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

                    final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);

                    final TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);


                    // create alert dialog

                    final AlertDialog dialog = builder.create();

                    txtMessage.setText("Apakah anda akan menghapus ?");

                    txtTitle.setText("Konfirmasi Delete");

                    btn_positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes by the row's _id, then reloads so the list and its container
                            // height show one fewer recipient.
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
     * Rebuilds the recipient list: the cursor and adapter are created on the worker thread, and
     * the list, item listener and container height are set in onPostExecute on the main thread.
     */
    public class LoadDataPenerima extends AsyncTask<String, String, String> {
        AdapterPenerima mySimpleCursorAdapter;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        /**
         * Mengambil semua dari SQlite baru ditampilan
         **/
        protected String doInBackground(String... args) {
            // jumlahPenerima is set here from the cursor's row count and read in onPostExecute to
            // size the container.
            Cursor cursor = eoModel.fetchAllMaillog(key_id);
            jumlahPenerima   = cursor.getCount();

            // mapping ke obyek listview
            String[] fromFieldNames = new String[] {"nama","bagian"};
            mySimpleCursorAdapter = new AdapterPenerima(EditSurat.this,R.layout.list_penerima_fix, cursor, fromFieldNames,new int[] { R.id.txtNama,R.id.txtBagian},0);
            return null;
        }

        /**
         * Setelah proses Background beres maka ditamilkan hasilnya pada obyek listview.
         * Tetapi harus dimasukkan pada proses do UI thread.
         **/
        @Override
        protected void onPostExecute(String file_url) {

            // The previous cursor of the list is closed before the new one replaces it.
            if (listPenerima.getAdapter() != null) {
                ((AdapterPenerima) listPenerima.getAdapter()).getCursor().close();
            }
            listPenerima.setAdapter(mySimpleCursorAdapter);
            listPenerima.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // mengambil textvie dengan nilai dari listview ketika di klik
                    Cursor cursor = (Cursor) listPenerima.getItemAtPosition(position);
                    cursor.getString(cursor.getColumnIndexOrThrow("nip"));
                }
            });
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPenerima);
            android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) layout.getLayoutParams();
            int hLayout;
            // Container height: no recipients collapses it to 0; one uses layout_penerima plus
            // layout_penerima_tambah; two or more use the count times layout_penerima, so three
            // recipients take 3 × layout_penerima pixels.
            if( jumlahPenerima == 0)
            {
                hLayout = 0;
            }
            else if (jumlahPenerima == 1)
            {
                hLayout =  getResources().getDimensionPixelSize(R.dimen.layout_penerima) +  getResources().getDimensionPixelSize(R.dimen.layout_penerima_tambah);
            }
            else
            {
                hLayout =  getResources().getDimensionPixelSize(R.dimen.layout_penerima) *  jumlahPenerima;
            }
            // The height is written into the existing LinearLayout params and reapplied, so the
            // parent lays the block out again.
            params.height = hLayout;
            layout.setLayoutParams(params);

        }
    }
    // ADAPTER LAMPIRAN ****************************************************************************************
    class MyAdapter extends SimpleCursorAdapter{
        /**
         * Attachment row adapter: the superclass binds filename, uploaddate and uploadby, and
         * bindView adds a delete button and a file-type icon.
         */
        public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
        }
        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);
            // filetype chooses the icon further down; all comparisons ignore case.
            String filetype = c.getString(c.getColumnIndexOrThrow("filetype"));
            c.getString(c.getColumnIndexOrThrow("filename"));
            c.getString(c.getColumnIndexOrThrow("status"));
            // Captured as final so the delete dialog removes the row this view was bound with.
            final int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));
            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDelete);
            TextView view = (TextView)v.findViewById(R.id.txtFilename);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditSurat.this);

                    LayoutInflater inflater = getLayoutInflater();

                    final View dialogView = inflater.inflate(R.layout.custom_dialog, null);

                    // set the custom dialog components - text and button

                    builder.setView(dialogView);

                    final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);

                    final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

                    final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);

                    final TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);


                    // create alert dialog

                    final AlertDialog dialog = builder.create();

                    txtMessage.setText("Apakah anda akan menghapus ?");

                    txtTitle.setText("Konfirmasi Delete");

                    btn_positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Deletes the single attachment row by _id and reloads the list, which
                            // also resizes its container.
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
            ImageView imgFile = (ImageView)v.findViewById(R.id.imgFile);

            // Sixteen branches map known file types to matching drawables, with jpg and jpeg
            // sharing one; any other type, and any load failure, shows the app drawable.
            if (filetype.equalsIgnoreCase("app"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("doc"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.doc)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("docx"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.docx)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("exe"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.exe)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("gif"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.gif)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("jpg") || filetype.equalsIgnoreCase("jpeg"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.jpg)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("mp3"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.mp3)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("pdf"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.pdf)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("png"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.png)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("ppt"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.ppt)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("rar"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.rar)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("txt"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.txt)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("xls"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.xls)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("xlsx"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.xlsx)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("xml"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.xml)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else if (filetype.equalsIgnoreCase("zip"))
            {
                Picasso.with(EditSurat.this)
                        .load(R.drawable.zip)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
            else
            {
                // Fallback for any filetype not listed above, such as "mp4".
                Picasso.with(EditSurat.this)
                        .load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
        }
    }
    /**
     * Rebuilds the attachment list for key_id like LoadDataPenerima, but shows a progress dialog
     * from onPreExecute to the end of onPostExecute and sizes its container with fixed pixel
     * values.
     */
    public class LoadDataLampiran extends AsyncTask<String, String, String> {
        private MyAdapter mySimpleCursorAdapter;
        private ProgressDialog pDialog;
        /**
         * Row count from the background query, kept in the task so onPostExecute can size the
         * container.
         */
        private int jumlah = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(EditSurat.this);
            pDialog.setMessage("Ambil data");
            // Cancelable, unlike the send and save dialogs; cancelling only hides it and the task
            // still runs through onPostExecute.
            pDialog.setCancelable(true);
            pDialog.show();

        }
        /**
         * Mengambil semua dari SQlite baru ditampilan
         **/
        protected String doInBackground(String... args) {
            Cursor cursor = eoModel.fetchAllFile(key_id);
            jumlah   = cursor.getCount();
            Log.d("HASIL_ATTACHMENT : ",String.valueOf(jumlah));
            // filename, uploaddate and uploadby feed txtFilename, txtTanggal and txtUploded, in
            // that order.
            String[] fromFieldNames = new String[]{
                    "filename",
                    "uploaddate",
                    "uploadby"
            };
            mySimpleCursorAdapter = new MyAdapter(EditSurat.this,R.layout.list_detail_lampiran_draft, cursor, fromFieldNames,new int[]{
                    R.id.txtFilename,
                    R.id.txtTanggal,
                    R.id.txtUploded,},0);
            return null;
        }

        /**
         * Setelah proses Background beres maka ditamilkan hasilnya pada obyek listview.
         * Tetapi harus dimasukkan pada proses do UI thread.
         **/
        @Override
        protected void onPostExecute(String file_url) {

            // The previous cursor of the list is closed before the new one replaces it.
            if (myList.getAdapter() != null) {
                ((MyAdapter) myList.getAdapter()).getCursor().close();
            }
            myList.setAdapter(mySimpleCursorAdapter);
            myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // mengambil textvie dengan nilai dari listview ketika di klik
                    Cursor cursor = (Cursor) myList.getItemAtPosition(position);
                    cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                }
            });
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutLampiran);
            android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) layout.getLayoutParams();
            int hLayout;
            // Heights are raw pixels: no rows give 0, one row gives 130 and n rows give n × 110,
            // so three attachments give 330.
            if (jumlah == 0)
            {
                hLayout = 0;
            }
            else if ( jumlah == 1 )
            {
                hLayout = 130;
            }
            else
            {
                hLayout = jumlah * 110;
            }
            params.height = hLayout;
            layout.setLayoutParams(params);
            // Dismissed last, after the new adapter and height are in place.
            pDialog.dismiss();

        }

    }
}
