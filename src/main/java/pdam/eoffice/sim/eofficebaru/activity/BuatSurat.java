/*
 * Runs the screen for composing a letter (surat): it collects recipients, attachments, a type and
 * kind, and three text fields, then posts them to the server either to send or to save as a draft.
 * Recipients and attachments are kept in local tables through eoModel, grouped under the key_id
 * passed in the intent, and each change reloads the matching list through LoadDataPenerima or
 * LoadDataLampiran. Choosing a type in spType refills jenisSurat and rebuilds spJenis, so spJenis
 * depends on the first spinner's selection. KirimEoffice and SimpanEoffice share progressDialog,
 * which dismissDialog-style helper dismissFialog closes from validation paths and from the Volley
 * callbacks. On a successful post the local recipient rows for key_id are deleted and the
 * attachment rows are handed to eoModel before the activity finishes.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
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
 * Extends AllowMeActivity so the AllowMe permission request made in allowUpload can deliver its
 * result back through the callback registered there.
 */
public class BuatSurat extends AllowMeActivity {

    /**
     * Local database model, opened once in onCreate and used for the employee list, letter kinds,
     * recipient rows and attachment rows for the rest of the activity's life.
     */
    EofficeModel eoModel;
    /**
     * nip comes from the stored preference NIP and is posted as username and uploader; key_id
     * comes from the launching intent and tags every local recipient and attachment row of this
     * draft as well as the server posts.
     */
    String nip, key_id;
    ListView listPenerima;
    PDAMCustomAutoComplete autoComplete;
    /**
     * Backing data for the autocomplete suggestions, one map per employee with the keys nip, nama
     * and bagian; getAllKaryawan clears and refills it.
     */
    List<HashMap<String, String>> aList;
    Spinner spType, spJenis;
    /**
     * Names of letter kinds for the currently selected type; the same list object is given to the
     * spJenis adapter, so it is cleared and refilled whenever spType changes and then a new
     * adapter is built over it.
     */
    ArrayList<String> jenisSurat;

    /**
     * Shared by KirimEoffice and SimpanEoffice: each replaces it in onPreExecute, and
     * dismissFialog closes whichever one is current.
     */
    ProgressDialog progressDialog;
    ListView myList;
    EditText edPerihal, edMemo, edIsi;
    /**
     * Recipient count written by LoadDataPenerima in the background and read in its onPostExecute
     * to size the recipient area.
     */
    int jumlahPenerima;
    ImageView img1, img2, img3, imgDari;
    LinearLayout btnUpload;

    /**
     * Read access to storage is checked before the file chooser is opened.
     */
    private String permission = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mail_contex);

        nip = PDAMHelpers.SF_GetValue(this, "NIP");

        listPenerima = (ListView) findViewById(R.id.listPenerima);
        edPerihal = (EditText) findViewById(R.id.edPerihal);
        edIsi = (EditText) findViewById(R.id.edIsi);
        edMemo = (EditText) findViewById(R.id.edMemo);

        jumlahPenerima = 0;
        eoModel = new EofficeModel(this);
        eoModel.open();

        getSupportActionBar().setTitle("Buat Surat Baru");
        getSupportActionBar().setSubtitle("Mohon periksa sebelu mengirim");
        jenisSurat = new ArrayList<>();

        aList = new ArrayList<>();

        autoComplete = (PDAMCustomAutoComplete) findViewById(R.id.txtBarang);
        myList = (ListView) findViewById(R.id.lvLampiran);

        // The draft key from the launching intent; recipients, attachments and both server posts
        // are tied to this value.
        key_id = getIntent().getStringExtra("key_id");

        Log.d("HASIL_KIRIM : ", key_id);

        spType = (Spinner) findViewById(R.id.spType);
        spJenis = (Spinner) findViewById(R.id.spJenis);

        btnUpload = (LinearLayout) findViewById(R.id.btnLampiran);

        // The attachment button and the attachment menu item both go through allowUpload, so the
        // permission check runs before either opens the chooser.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowUpload();
            }
        });


        // Loads the employee suggestions with an empty keyword into the autocomplete view and
        // installs its click handler that adds recipients.
        getAllKaryawan("");
        // Spinner sets its first item as selected when laid out, so the type listener fires once
        // on start and fills spJenis for the first type.
        initSpinnerType();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending goes through a confirmation dialog first; nothing is posted until its
                // positive button is pressed.
                kirimSurat();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_surat_baru, menu);
        return true;
    }


    /**
     * If the permission is already granted the chooser opens at once; otherwise AllowMe asks with
     * request code 69 and the chooser opens only when the callback reports the permission granted,
     * so a denial leaves the screen unchanged.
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
     * Opens a system chooser for any openable file type; the picked file comes back in
     * onActivityResult, which turns it into a path and stores it.
     */
    public void uploadLampiran() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // When no app can handle the content request, ActivityNotFoundException is caught and
            // a toast asks for a file manager instead of the activity crashing.
            startActivityForResult(Intent.createChooser(intent, "PILIH FILE YANG AKAN DIUPLOAD"), 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "MOHON INSTALL FILE MANAGER.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.ic_attachment) {
            allowUpload();
        } else if (id == R.id.ic_save_surat) {
            simpanSurat();
        } else if (id == android.R.id.home) {
            tutupHalaman();
        } else if (id == R.id.ic_delete) {
            tutupHalaman();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // A cancelled pick stores nothing.
        if (resCode == RESULT_OK) {
            if (data != null) {
                String realPath;
                // Below KitKat the URI's own path is used directly; from KitKat on the URI is
                // resolved to a file path by getPathFromURI before saving.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    realPath = data.getData().getPath();
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    realPath = data.getData().getPath();
                else {
                    realPath = PDAMGetrealpath.getPathFromURI(this, data.getData());
                }

                saveLampiranToDatabase(realPath);
            }
        }
    }

    /**
     * Checks the picked file in two steps, size first and then its type against a list of allowed
     * extensions, and only if both pass inserts a row for this draft and reloads the attachment
     * list; either failure shows a long toast and stores nothing.
     */
    void saveLampiranToDatabase(String realPath) {

        long size = PDAMHelpers.GetFileSize(realPath);
        // The value from GetFileSize must be at most 5120 to pass: 5120 is accepted, 5121 is
        // rejected.
        if (size <= 5120) {
            // Upload time stamp in year-month-day hour:minute:second form with a 24-hour clock,
            // stored with the row and shown in the attachment list.
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String format = s.format(new Date());

            String jenis = PDAMHelpers.getMimeType(realPath);

            // Comparisons ignore case, so a type value of PDF passes as well as pdf; anything
            // outside these eleven values is rejected with the type named in the toast.
            if (jenis.equalsIgnoreCase("jpg") || jenis.equalsIgnoreCase("jpeg") || jenis.equalsIgnoreCase("png")
                    || jenis.equalsIgnoreCase("doc") || jenis.equalsIgnoreCase("docx") || jenis.equalsIgnoreCase("xls")
                    || jenis.equalsIgnoreCase("xlsx") || jenis.equalsIgnoreCase("pdf") || jenis.equalsIgnoreCase("zip")
                    || jenis.equalsIgnoreCase("txt") || jenis.equalsIgnoreCase("rar")) {
                // The row stores name, size, type, the flag "0", the time stamp, the uploader's
                // nip, the draft key_id and the local path that the upload later reads from.
                eoModel.insertLampiranMail(PDAMHelpers.getFileName(realPath), PDAMHelpers.GetFileSize(realPath), PDAMHelpers.getMimeType(realPath), "0", format, nip, key_id, realPath);
                // A fresh load replaces the list adapter, closes the old cursor and resizes the
                // attachment area for the new count.
                new LoadDataLampiran().execute();

            } else {
                Toast.makeText(this, "Jenis file *." + jenis + " tidak dijinkan untuk di upload", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, "Mohon maaf file yang di upload tidak leboh dari 5 Mb", Toast.LENGTH_LONG).show();
        }


    }


    /**
     * Uploads one file: the dialog is shown on the UI thread, the background step converts the
     * file to a string and enqueues a POST to uploadFileToFolder, and the dialog is closed only in
     * the Volley listeners, because doInBackground returns as soon as the request is queued.
     */
    public void KirimFileEoffice(final String path, final String name, final String jenis) {
        AsyncTask<Void, Integer, Void> sendPostReqAsyncTask = new AsyncTask<Void, Integer, Void>() {
            ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(BuatSurat.this);
                pDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                String file = PDAMHelpers.convertFileToByteArray(path);


                File fileSize = new File(path);

                // Integer division truncates toward zero: a 2047-byte file is sent as 1 and a
                // 1023-byte file as 0.
                long fileSizeInKB = fileSize.length() / 1024;

                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("images", file);
                postParams.put("namaFile", name);
                postParams.put("typeFile", jenis);
                postParams.put("nip", nip);
                postParams.put("key_id", key_id);
                postParams.put("fileSize", String.valueOf(fileSizeInKB));

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "uploadFileToFolder", postParams,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());
                                try {
                                    // The server reply is expected to hold a response object with
                                    // a success field; a missing field throws JSONException and
                                    // lands in the catch below.
                                    JSONObject responseObj = response.getJSONObject("response");
                                    String success = responseObj.getString("success");

                                    if (success.equalsIgnoreCase("1")) {
                                        pDialog.dismiss();
                                    } else {
                                        pDialog.dismiss();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    pDialog.dismiss();
                                    Snackbar.make(getWindow().getDecorView(), "Error : " + e.toString(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network or server error the dialog is closed first so the
                                // screen is usable again, then the error is shown and logged.
                                pDialog.dismiss();
                                Snackbar.make(getWindow().getDecorView(), "Error : " + error.toString(), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                                Log.d("ERROR : ", error.toString());
                            }

                        });


                // Adding request to request queue
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };

        sendPostReqAsyncTask.execute();
    }

    /**
     * Shows the shared custom dialog; its positive button reads both spinners, resolves the kind's
     * code from the local table with getKodeJenis using kind name and type, and starts
     * KirimEoffice, which posts with kirim set to "1".
     */
    private void kirimSurat() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);

        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan mengirim pesan ?");
        txtTitle.setText("Konfirmasi");

        btn_positive.setText("Kirim");
        btn_negative.setText("Tidak");

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txtSpType = spType.getSelectedItem().toString();
                String txtSpJenis = spJenis.getSelectedItem().toString();
                String jenis = eoModel.getKodeJenis(txtSpJenis, txtSpType);

                KirimEoffice(txtSpType, jenis);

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
     * Same confirmation flow as kirimSurat, but the positive button calls SimpanEoffice, which
     * posts the same fields with kirim set to "0".
     */
    private void simpanSurat() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);

        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan menyimpan pesan ?");
        txtTitle.setText("Konfirmasi");

        btn_positive.setText("Simpan");
        btn_negative.setText("Batal");

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txtSpType = spType.getSelectedItem().toString();
                String txtSpJenis = spJenis.getSelectedItem().toString();
                String jenis = eoModel.getKodeJenis(txtSpJenis, txtSpType);

                SimpanEoffice(txtSpType, jenis);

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
     * Exit confirmation: the positive button saves the draft exactly like simpanSurat, while the
     * negative button deletes this draft's recipient rows, closes the dialog and finishes the
     * activity.
     */
    private void tutupHalaman() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);

        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

        final AlertDialog dialog = builder.create();

        txtMessage.setText("Apakah anda akan menyimpan pesan ?");
        txtTitle.setText("Keluar");

        btn_positive.setText("Simpan");
        btn_negative.setText("Tidak");

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txtSpType = spType.getSelectedItem().toString();
                String txtSpJenis = spJenis.getSelectedItem().toString();
                String jenis = eoModel.getKodeJenis(txtSpJenis, txtSpType);

                SimpanEoffice(txtSpType, jenis);

                dialog.cancel();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eoModel.deleteMailLog(key_id);
                dialog.cancel();
                finish();
            }
        });

        dialog.show();
    }


    @Override
    public void onBackPressed() {
        tutupHalaman();
    }

    /**
     * Fills spType with three fixed types and, on each selection, reloads the kinds for that type
     * and rebuilds spJenis.
     */
    private void initSpinnerType() {
        ArrayList<String> languages;
        languages = new ArrayList<>();

        languages.add("Internal");
        languages.add("Keluar");
        languages.add("Masuk");

        // Initializing a CustomSpinnerAdapter
        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(BuatSurat.this, languages);

        spType.setAdapter(customSpinnerAdapter);
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();


                // The cursor is walked from its first row until it is past the last; an empty
                // result leaves jenisSurat empty and spJenis with no items.
                Cursor c = eoModel.getJenisSurat(item);
                c.moveToFirst();
                // Cleared before refilling so kinds of the previously selected type do not remain
                // in the list.
                jenisSurat.clear();

                while (c.isAfterLast() == false) {
                    String nama = c.getString(c.getColumnIndex("nama"));
                    String kode = c.getString(c.getColumnIndex("kode"));
                    jenisSurat.add(nama);
                    c.moveToNext();
                }
                c.close();

                // spJenis gets a new adapter after every type change, which also resets its
                // selection to the first kind.
                initSpinnerJenis();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });

    }

    /**
     * Builds the kind spinner over jenisSurat; selecting a kind only shows its name in a short
     * toast.
     */
    private void initSpinnerJenis() {

        // Initializing a CustomSpinnerAdapter
        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(BuatSurat.this, jenisSurat);

        spJenis.setAdapter(customSpinnerAdapter);
        spJenis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();

                Toast.makeText(BuatSurat.this, item, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });

    }


    /**
     * Reads matching employees into aList, binds nama and bagian to the two text views of the
     * suggestion row, and sets the click handler that turns a chosen suggestion into a recipient
     * row.
     */
    public void getAllKaryawan(String keyWord) {

        Cursor c = eoModel.getKaryawan(keyWord);
        c.moveToFirst();
        aList.clear();
        while (c.isAfterLast() == false) {
            String nip = c.getString(c.getColumnIndex("nip"));
            String nama = c.getString(c.getColumnIndex("nama"));
            String bagian = c.getString(c.getColumnIndex("bagian"));


            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("nip", nip);
            hm.put("nama", nama);
            hm.put("bagian", bagian);
            aList.add(hm);
            c.moveToNext();
        }
        c.close();

        String[] from = {"nama", "bagian"};

        int[] to = {R.id.txtNama, R.id.txtBagian};


        // SimpleAdapter maps the from keys to the to ids in order, so nama lands in txtNama and
        // bagian in txtBagian.
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.custom_autocomplate, from, to);
        autoComplete.setAdapter(adapter);

        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // SimpleAdapter returns the row's map from aList, so the chosen employee's nip can
                // be read directly from it.
                HashMap<String, String> hm = (HashMap<String, String>) arg0.getAdapter().getItem(position);
                // The text is cleared so another name can be typed right after a recipient is
                // added.
                autoComplete.setText("");
                // A recipient is stored as a mail log row pairing this draft's key_id with the
                // chosen nip, then the recipient list is reloaded from the database.
                eoModel.insertMailLog(key_id, hm.get("nip"));
                new LoadDataPenerima().execute();
            }
        });


    }


    /**
     * Sends the letter: onPreExecute reads the three fields on the UI thread and shows the dialog,
     * doInBackground builds the post and either records a validation code in st or enqueues the
     * request, and onPostExecute turns that code into a toast.
     */
    public void KirimEoffice(final String type, final String jenis) {
        AsyncTask<Void, Integer, Void> sendPostReqAsyncTask = new AsyncTask<Void, Integer, Void>() {
            String perihal, isi, memo;
            // Result code for onPostExecute: "0" means the request was queued, "1" to "3" mark the
            // first empty field (perihal, isi, memo), and "4" marks a recipient value of "0".
            String st;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                perihal = edPerihal.getText().toString();
                isi = edIsi.getText().toString();
                memo = edMemo.getText().toString();

                progressDialog = new ProgressDialog(BuatSurat.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // Reset to "0" so that when validation passes no toast is shown and the outcome
                // comes only from the Volley listeners.
                st = "0";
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
                postParams.put("key_id", key_id);
                postParams.put("penerima", jsonData);
                postParams.put("type", type);
                postParams.put("jenis", jenis);
                postParams.put("perihal", perihal);
                postParams.put("isi", isi);
                postParams.put("memo", memo);
                // kirim set to "1" is what separates sending from saving; SimpanEoffice posts the
                // same keys with "0".
                postParams.put("kirim", "1");

                // A recipient value of "0" is handled as having no recipients, which leads to the
                // message asking to add one.
                if (!jsonData.equalsIgnoreCase("0")) {

                    // Fields are checked in a fixed order and the first empty one decides the
                    // code: perihal "A", isi empty and memo empty gives "2", not "3".
                    if (perihal.equalsIgnoreCase("")) {
                        st = "1";
                        dismissFialog();

                    } else if (isi.equalsIgnoreCase("")) {
                        st = "2";
                        dismissFialog();

                    } else if (memo.equalsIgnoreCase("")) {
                        st = "3";
                        dismissFialog();

                    } else {

                        PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                                PDAMConstants.URL_PUBLIC + "kirimEoffice", postParams,
                                new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d("HASIL KIRIM EOFFICE ", response.toString());
                                        try {
                                            JSONObject responseObj = response.getJSONObject("response");
                                            String success = responseObj.getString("success");

                                            // On success the recipient rows for key_id are
                                            // deleted, updateFileLampiran is called for the draft,
                                            // and the attachment hand-off runs only when
                                            // cekJumlahLampiran reports more than zero rows.
                                            if (success.equalsIgnoreCase("1")) {
                                                eoModel.deleteMailLog(key_id);
                                                eoModel.updateFileLampiran(key_id);
                                                int jumlah = eoModel.cekJumlahLampiran(key_id);
                                                if (jumlah > 0) {
                                                    eoModel.kirimFileLampiran(key_id);
                                                }

                                                Snackbar.make(getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();


                                                dismissFialog();
                                                // The activity closes only after a successful reply;
                                                // a failed reply or error leaves the draft open so
                                                // it can be sent again.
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
                                },
                                new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada Server", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();

                                        dismissFialog();
                                    }

                                });


                        // Adding request to request queue
                        PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                    }

                } else {

                    st = "4";
                    dismissFialog();

                }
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

                        LayoutInflater dinflater = getLayoutInflater();
                        // Inflates the custom toast layout and writes the message into its text
                        // view; the toast is centered and long.
                        View toastLayout = dinflater.inflate(R.layout.custom_toast, (ViewGroup)findViewById(R.id.custom_toast_layout));
                        TextView txt = (TextView)toastLayout.findViewById(R.id.custom_toast_message);
                        Toast toast = new Toast(getApplicationContext());
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(toastLayout);
                        toast.setGravity(Gravity.CENTER, 0, 0);


                        // Code "0" matches none of these branches, so a queued request shows no
                        // toast here.
                        if (st.equalsIgnoreCase("1")) {
                            txt.setText("Perihal tidak boleh kosong");
                            toast.show();

                        } else if (st.equalsIgnoreCase("2")) {
                            txt.setText("Isi tidak boleh kosong");
                            toast.show();

                        } else if (st.equalsIgnoreCase("3")) {
                            txt.setText("Catatan tidak boleh kosong");
                            toast.show();


                        } else if (st.equalsIgnoreCase("4")) {
                            txt.setText("Mohon tambahkan penerima surat");
                            toast.show();


                        }

                    }
                });
            }
        };

        sendPostReqAsyncTask.execute();
    }


    /**
     * Saves the letter with kirim set to "0": it validates the same three fields in the same order
     * but reports empty fields through snackbars, and, unlike KirimEoffice, it posts a recipient
     * value of "0" as it is.
     */
    public void SimpanEoffice(final String type, final String jenis) {
        AsyncTask<Void, Integer, Void> sendPostReqAsyncTask = new AsyncTask<Void, Integer, Void>() {
            String perihal, isi, memo;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                perihal = edPerihal.getText().toString();
                isi = edIsi.getText().toString();
                memo = edMemo.getText().toString();

                progressDialog = new ProgressDialog(BuatSurat.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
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
                postParams.put("key_id", key_id);
                postParams.put("penerima", jsonData);
                postParams.put("type", type);
                postParams.put("jenis", jenis);
                postParams.put("perihal", perihal);
                postParams.put("isi", isi);
                postParams.put("memo", memo);
                postParams.put("kirim", "0");

                if (perihal.equalsIgnoreCase("")) {
                    Snackbar.make(getWindow().getDecorView(), "Perihal tidak boleh kosong", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    dismissFialog();

                } else if (isi.equalsIgnoreCase("")) {
                    Snackbar.make(getWindow().getDecorView(), "Isi tidak boleh kosong", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    dismissFialog();

                } else if (memo.equalsIgnoreCase("")) {
                    Snackbar.make(getWindow().getDecorView(), "Memo tidak boleh kosong", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    dismissFialog();

                } else {

                    PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                            PDAMConstants.URL_PUBLIC + "kirimEoffice", postParams,
                            new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("HASIL KIRIM EOFFICE ", response.toString());
                                    try {
                                        JSONObject responseObj = response.getJSONObject("response");
                                        String success = responseObj.getString("success");

                                        // Success handling is the same as for sending: recipient
                                        // rows are removed, attachments are processed if any
                                        // exist, and the activity finishes.
                                        if (success.equalsIgnoreCase("1")) {
                                            eoModel.deleteMailLog(key_id);
                                            eoModel.updateFileLampiran(key_id);
                                            int jumlah = eoModel.cekJumlahLampiran(key_id);
                                            if (jumlah > 0) {
                                                eoModel.kirimFileLampiran(key_id);
                                            }

                                            Snackbar.make(getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();

                                            dismissFialog();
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
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada Server", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();

                                    dismissFialog();
                                }

                            });


                    // Adding request to request queue
                    PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };

        sendPostReqAsyncTask.execute();
    }

    /**
     * Closes the shared dialog only when one exists and is still showing, so it can be called from
     * a validation branch and later from a listener without failing.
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
     * Spinner adapter over a list of strings that keeps the given list itself, so later changes to
     * that list are what it shows. getItemId returns the position. Each call builds a new
     * TextView: the closed spinner shows a down-arrow drawable on the right, and the drop-down
     * rows use wider padding without the arrow.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements
            SpinnerAdapter {
        private final Context activity;
        private ArrayList<String> asr;

        public CustomSpinnerAdapter(Context context, ArrayList<String> asr) {
            this.asr = asr;
            activity = context;
        }

        @Override
        public int getCount() {
            return asr.size();
        }

        @Override
        public Object getItem(int i) {
            return asr.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            TextView txt = new TextView(BuatSurat.this);
            txt.setPadding(12, 12, 12, 12);
            txt.setTextSize(14);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setText(asr.get(position));

            txt.setTextColor(Color.parseColor("#444444"));


            return txt;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            TextView txt = new TextView(BuatSurat.this);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setPadding(10, 2, 2, 2);
            txt.setTextSize(14);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_down, 0);
            txt.setText(asr.get(i));
            txt.setTextColor(Color.parseColor("#444444"));

            return txt;
        }
    }


    /**
     * Binds a recipient row: the name and department come from the cursor columns, the photo is
     * loaded by Picasso from URL_FILE plus nip plus .jpg with a circular transform and the
     * launcher icon on error, and the delete icon asks for confirmation before removing the row.
     */
    class AdapterPenerima extends SimpleCursorAdapter {
        public AdapterPenerima(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);

            String nip = c.getString(c.getColumnIndexOrThrow("nip"));
            // Cursors without a nip or _id column make getColumnIndexOrThrow throw
            // IllegalArgumentException; rowId is final so each row's click listener deletes its
            // own row.
            final int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));


            ImageView icon = (ImageView) v.findViewById(R.id.imgProfil);
            Picasso.with(BuatSurat.this)
                    .load(PDAMConstants.URL_FILE + nip + ".jpg")
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(icon);


            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDeletePenerima);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuatSurat.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                    builder.setView(dialogView);

                    Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                    Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                    final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                    TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

                    final AlertDialog dialog = builder.create();

                    txtMessage.setText("Apakah anda akan menghapus ?");
                    txtTitle.setText("Konfirmasi Delete");

                    btn_positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // After deleting by row id the recipient list is reloaded, which also
                            // shrinks the recipient area to the new count.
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
     * Queries this draft's recipient rows in the background, records the count and builds the
     * adapter; onPostExecute swaps the adapter in and sizes the recipient area.
     */
    public class LoadDataPenerima extends AsyncTask<String, String, String> {
        AdapterPenerima mySimpleCursorAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... args) {


            Cursor c = eoModel.fetchAllMaillog(key_id);

            jumlahPenerima = c.getCount();

            String[] fromFieldNames = new String[]{"nama", "bagian"};

            mySimpleCursorAdapter = new AdapterPenerima(BuatSurat.this, R.layout.list_penerima_fix,
                    c, fromFieldNames, new int[]{R.id.txtNama,
                    R.id.txtBagian}, 0);


            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The previous cursor of the list is closed before the new one replaces it.
            if (listPenerima.getAdapter() != null) {
                ((AdapterPenerima) listPenerima.getAdapter()).getCursor().close();
            }
            listPenerima.setAdapter(mySimpleCursorAdapter);

            listPenerima.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Cursor listCursor = (Cursor) listPenerima.getItemAtPosition(arg2);
                    String nip = listCursor.getString(listCursor.getColumnIndexOrThrow("nip"));

                }
            });

            // Resize the recipient area to fit the number of recipients
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPenerima);
            // Height in pixels from the count: 0 recipients gives 0, 1 gives layout_penerima plus
            // layout_penerima_tambah, and n of 2 or more gives layout_penerima times n, for
            // example 3 × layout_penerima.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            int hLayout = 0;
            if (jumlahPenerima == 0) {
                hLayout = 0;
            } else if (jumlahPenerima == 1) {
                hLayout = getResources().getDimensionPixelSize(R.dimen.layout_penerima) + getResources().getDimensionPixelSize(R.dimen.layout_penerima_tambah);
            } else {
                hLayout = getResources().getDimensionPixelSize(R.dimen.layout_penerima) * jumlahPenerima;
            }


            params.height = hLayout;
            layout.setLayoutParams(params);

        }
    }


    /**
     * Binds an attachment row: the delete icon asks for confirmation and then removes the row by
     * id and reloads the list, and the file icon is chosen from the filetype column, ignoring
     * case.
     */
    class MyAdapter extends SimpleCursorAdapter {
        public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);
            String filetype = c.getString(c.getColumnIndexOrThrow("filetype"));
            final int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));

            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDelete);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuatSurat.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                    builder.setView(dialogView);

                    Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                    Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                    final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                    TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

                    final AlertDialog dialog = builder.create();

                    txtMessage.setText("Apakah anda akan menghapus ?");
                    txtTitle.setText("Konfirmasi Delete");

                    btn_positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
            // jpg and jpeg share one icon; any type not listed falls through to the app icon,
            // which is also the error image for every branch.
            if (filetype.equalsIgnoreCase("app")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("doc")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.doc)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("docx")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.docx)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("exe")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.exe)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("gif")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.gif)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("jpg") || filetype.equalsIgnoreCase("jpeg")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.jpg)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("mp3")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.mp3)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("pdf")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.pdf)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("png")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.png)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("ppt")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.ppt)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("rar")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.rar)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("txt")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.txt)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xls")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.xls)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xlsx")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.xlsx)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("xml")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.xml)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else if (filetype.equalsIgnoreCase("zip")) {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.zip)
                        .error(R.drawable.app)
                        .into(imgFile);
            } else {
                Picasso.with(BuatSurat.this)
                        .load(R.drawable.app)
                        .error(R.drawable.app)
                        .into(imgFile);
            }
        }
    }

    /**
     * Queries this draft's attachment rows in the background behind a cancelable progress dialog,
     * then swaps in the new adapter, sizes the attachment area and closes the dialog.
     */
    public class LoadDataLampiran extends AsyncTask<String, String, String> {
        private MyAdapter mySimpleCursorAdapter;
        private ProgressDialog pDialog;
        private int jumlah = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(BuatSurat.this);
            pDialog.setMessage("Ambil data");
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {


            Cursor c = eoModel.fetchAllFile(key_id);

            jumlah = c.getCount();
            Log.d("HASIL_ATTACHMENT : ", String.valueOf(jumlah));

            // filename, uploaddate and uploadby are shown in txtFilename, txtTanggal and
            // txtUploded, in that order.
            String[] fromFieldNames = new String[]{"filename", "uploaddate", "uploadby"};

            mySimpleCursorAdapter = new MyAdapter(BuatSurat.this, R.layout.list_detail_lampiran_draft,
                    c, fromFieldNames, new int[]{R.id.txtFilename,
                    R.id.txtTanggal, R.id.txtUploded}, 0);


            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The previous cursor of the list is closed before the new one replaces it.
            if (myList.getAdapter() != null) {
                ((MyAdapter) myList.getAdapter()).getCursor().close();
            }
            myList.setAdapter(mySimpleCursorAdapter);

            myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Cursor listCursor = (Cursor) myList.getItemAtPosition(arg2);
                    String s = listCursor.getString(listCursor.getColumnIndexOrThrow("_id"));


                }
            });

            // Resize the attachment area to fit the number of attachments
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutLampiran);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            // These are raw pixel heights, not dimension resources: 0 attachments gives 0, 1 gives
            // 130, and n of 2 or more gives n times 110, for example 3 gives 330.
            int hLayout = 0;
            if (jumlah == 0) {
                hLayout = 0;
            } else if (jumlah == 1) {
                hLayout = 130;
            } else {
                hLayout = jumlah * 110;
            }


            params.height = hLayout;
            layout.setLayoutParams(params);
            // The dialog is closed last, after the list and layout have been updated.
            pDialog.dismiss();
        }
    }
}
