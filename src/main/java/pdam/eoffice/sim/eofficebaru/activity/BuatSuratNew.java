/*
 * Runs the screen for composing one letter, identified by the key_id passed in the Intent and sent
 * as the logged-in user's NIP read from shared preferences. Recipients chosen from an autocomplete
 * of local employee rows are stored as mail-log rows, and attachments picked through the system
 * file chooser are stored as file rows. Both are kept in the local database that EofficeModel
 * opens in onCreate, and LoadDataPenerima and LoadDataLampiran reload them into their lists.
 * Sending (kirim "1") or saving (kirim "0") reads the recipients back as JSON and posts everything
 * with Volley to kirimEoffice. On success the draft's local rows are cleared, its attachments are
 * handed on, and the activity finishes.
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
import android.support.v7.widget.Toolbar;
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
 * AllowMeActivity is the base class, so the AllowMe permission requests made in allowUpload can
 * deliver their results back to this activity.
 */
public class BuatSuratNew extends AllowMeActivity {

    /**
     * Rows behind the recipient autocomplete, each a map with keys nip, nama and bagian;
     * getAllKaryawan clears and refills it in place, so the adapter built over it sees the new
     * rows.
     */
    List<HashMap<String, String>> aList;
    PDAMCustomAutoComplete autoComplete;
    EofficeModel eoModel;
    ListView myList;
    /**
     * Recipient count from the latest LoadDataPenerima run; onPostExecute uses it to size the
     * recipient container.
     */
    int jumlahPenerima;
    /**
     * nip is the sender, sent as "username" and "nip". key_id ties every mail-log row, file row
     * and POST to this one draft.
     */
    String nip, key_id;
    Spinner spJenis, spType;
    /**
     * Names for the second spinner; it is refilled whenever the type spinner changes, and the same
     * list object is handed to CustomSpinnerAdapter.
     */
    ArrayList<String> jenisSurat;
    EditText edPerihal, edIsi, edMemo;
    ListView listPenerima;
    /**
     * Shared by KirimEoffice and SimpanEoffice: each run replaces it with a new dialog, and
     * dismissFialog closes whichever one is current.
     */
    ProgressDialog progressDialog;
    ImageView imgDari;
    ImageView img1, img2, img3;

    LinearLayout btnUpload;
    /**
     * Storage read permission, checked before the file chooser is opened so that the chosen path
     * can be read afterwards.
     */
    private String permission = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buat_surat_new);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Reads the logged-in user's NIP from shared preferences; it is used as the sender and as
        // the uploader of attachments.
        nip = PDAMHelpers.SF_GetValue(this, "NIP");
        listPenerima = (ListView) findViewById(R.id.listPenerima);
        edPerihal = (EditText) findViewById(R.id.edPerihal);
        edIsi = (EditText) findViewById(R.id.edIsi);
        edMemo = (EditText) findViewById(R.id.edMemo);
        jumlahPenerima = 0;

        // The model must be opened before getAllKaryawan and the spinner listeners run, because
        // both query it straight away.
        eoModel = new EofficeModel(this);
        eoModel.open();

        jenisSurat = new ArrayList<>();
        aList = new ArrayList<>();

        autoComplete = (PDAMCustomAutoComplete) findViewById(R.id.txtBarang);
        myList = (ListView) findViewById(R.id.lvLampiran);

        // The draft key comes from the caller; the recipient and attachment queries, the deletes
        // and the server posts all filter on it.
        key_id = getIntent().getStringExtra("key_id");
        Log.d("HASIL_KIRIM : ", key_id);

        spType = (Spinner) findViewById(R.id.spType);
        spJenis = (Spinner) findViewById(R.id.spJenis);

        btnUpload =(LinearLayout) findViewById(R.id.btnLampiran);

        // The attachment button and the attachment menu item share allowUpload, so both go through
        // the same permission check.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowUpload();
            }
        });
        toolbar.setTitle("Compose");
        toolbar.setSubtitle("Buat Surat Baru");

        // Loads the autocomplete with an empty keyword, whatever the model returns for that, and
        // wires the handler that adds the picked employee as a recipient.
        getAllKaryawan("");
        // Once the type spinner reports its first selection, its listener fills jenisSurat and
        // builds the jenis spinner. The send and save dialogs read the selected items of both
        // spinners.
        initSpinnerType();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * When the permission is already granted, the picker opens at once. Otherwise AllowMe asks
     * with request code 69, and the picker opens only if the result grants it. A denial does
     * nothing.
     */
    void allowUpload() {
        if (!AllowMe.isPermissionGranted(permission)) {
            new AllowMe.Builder()
                    .setPermissions(permission)
                    .setRationale("I need read access to contacts for the demo")
                    .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                    .setCallback(new AllowMeCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, PermissionResultSet resultSet) {
                            if (resultSet.isGranted(permission)) {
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
     * Both the toolbar home button and the delete item go to the same leave-or-save confirmation
     * as the back key; only unrecognised items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.ic_attachment) {
            allowUpload();
        } else if (id == R.id.ic_save_surat) {
            simpanSurat();
        } else if (id == android.R.id.home) {
            tutupHalaman();
        } else if (id == R.id.ic_delete) {
            tutupHalaman();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Asks for any openable content of any MIME type through a chooser; if no app can handle it, a
     * toast asks the user to install a file manager.
     */
    public void uploadLampiran() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "PILIH FILE YANG AKAN DIUPLOAD"), 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "MOHON INSTALL FILE MANAGER.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onActivityResult does not check the request code; every OK result that has data is treated
     * as a picked attachment.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        if (resCode == RESULT_OK && null != data) {
            String realPath;
            // SDK < API11
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                realPath = data.getData().getPath();

                // SDK >= 11 && SDK < 19
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                realPath = data.getData().getPath();

                // SDK >= 19 (Android 4.4)
            else
                realPath = PDAMGetrealpath.getPathFromURI(this, data.getData());

            // SAVE FILE DAN SIMPAN KE DATABASE
            saveLampiranToDatabase(realPath);
        }

    }

    /**
     * Accepts a file only if GetFileSize returns at most 5120 (5 × 1024, matching the 5 Mb
     * message), so a value of 5121 is refused. It also needs getMimeType to return one of the
     * eleven listed extensions. A passing file is inserted with status "0", the current timestamp,
     * the uploader NIP and its local path, and then the attachment list reloads.
     */
    void saveLampiranToDatabase(String realPath) {
        // VALIDASI UKURAN FILE MAX 5Mb
        long ukuran = PDAMHelpers.GetFileSize(realPath);
        if (ukuran <= 5120) {
            // SIMPAN LAMPIRAN KE DATABASE

            String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String jenis = PDAMHelpers.getMimeType(realPath);
            // The comparison ignores case, so "PDF" and "pdf" both pass. For a 200-unit
            // "setup.exe", getMimeType's result is not in the list, so the toast names the
            // rejected type as *.exe.
            if (jenis.equalsIgnoreCase("jpg") || jenis.equalsIgnoreCase("jpeg") || jenis.equalsIgnoreCase("png") || jenis.equalsIgnoreCase("doc") || jenis.equalsIgnoreCase("docx") || jenis.equalsIgnoreCase("xls") || jenis.equalsIgnoreCase("xlsx") || jenis.equalsIgnoreCase("pdf") || jenis.equalsIgnoreCase("zip") || jenis.equalsIgnoreCase("txt") || jenis.equalsIgnoreCase("rar")) {
                eoModel.insertLampiranMail(PDAMHelpers.getFileName(realPath), PDAMHelpers.GetFileSize(realPath), PDAMHelpers.getMimeType(realPath), "0", nowTime, nip, key_id, realPath);
                // load data lampiran
                LoadDataLampiran loadDataLampiran = new LoadDataLampiran();
                loadDataLampiran.execute();
            } else {
                Toast.makeText(this, "Jenis file *." + jenis + " tidak dijinkan untuk di upload", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Mohon maaf file yang di upload tidak leboh dari 5 Mb", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads one file: its contents are converted to a string by convertFileToByteArray and
     * posted with the name, type, sender, draft key and size to uploadFileToFolder.
     */
    public void KirimFileEoffice(final String path, final String name, final String jenis) {
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog cannot be cancelled by the user; only the Volley success, parse-error
                // or network-error callbacks dismiss it.
                pDialog = new ProgressDialog(BuatSuratNew.this);
                pDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                String file = PDAMHelpers.convertFileToByteArray(path);
                File fileSize = new File(path);
                // The size is whole kilobytes rounded down, so a 2560-byte file is sent as "2" and
                // a 900-byte file as "0".
                final long fileSizeInKB = fileSize.length() / 1024;
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("images", file);
                postParams.put("namaFile", name);
                postParams.put("typeFile", jenis);
                postParams.put("nip", nip);
                postParams.put("key_id", key_id);
                postParams.put("fileSize", String.valueOf(fileSizeInKB));

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "uploadFileToFolder", postParams, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("HASIL OK ", response.toString());
                        try {
                            // A "success" value of "1" and any other value both just close the
                            // dialog; only a malformed response or a network error shows a
                            // Snackbar.
                            if (response.getJSONObject("response").getString("success").equalsIgnoreCase("1")) {
                                pDialog.dismiss();
                            } else {
                                pDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                            Snackbar.make(getWindow().getDecorView(), "Error : " + e.toString(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        pDialog.dismiss();
                        Snackbar.make(getWindow().getDecorView(), "Error : " + volleyError.toString(), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        Log.d("ERROR : ", volleyError.toString());

                    }
                });

                // doInBackground only queues the request and returns. The reply arrives later
                // through Volley's listeners, which is why onPostExecute does nothing.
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
     * Asks for confirmation, then turns the two spinner names into a jenis code through
     * getKodeJenis(name, type) and starts KirimEoffice. The type name is sent unchanged as "type".
     */
    private void kirimSurat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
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
     * Same confirmation flow as kirimSurat, but the confirm button starts SimpanEoffice, which
     * posts with kirim "0".
     */
    private void simpanSurat() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);
        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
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
     * Confirmation shown when leaving. Saving runs SimpanEoffice and leaves the screen open until
     * that call succeeds. Declining deletes this draft's mail-log rows and finishes at once; the
     * file rows are left as they are.
     */
    private void tutupHalaman() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);
        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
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

    /**
     * Back goes through the same confirmation, so the screen never closes without the user
     * choosing to save or to discard.
     */
    @Override
    public void onBackPressed(){
        tutupHalaman();
    }

    /**
     * The three type names are fixed here, and each one is also the value passed to getJenisSurat.
     * Selecting a type reloads the jenis names from the model and rebuilds the second spinner.
     */
    private void initSpinnerType() {
        ArrayList<String> languages = new ArrayList<String>();
        languages.add("Internal");
        languages.add("Keluar");
        languages.add("Masuk");

        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(this, languages);
        spType.setAdapter(customSpinnerAdapter);
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                Cursor cursor = eoModel.getJenisSurat(item);
                // For an empty cursor, moveToFirst leaves it after the last row, so the loop is
                // skipped and the jenis spinner ends up with no items.
                cursor.moveToFirst();
                jenisSurat.clear();
                while (!cursor.isAfterLast()) {
                    String nama = cursor.getString(cursor.getColumnIndex("nama"));
                    String kode = cursor.getString(cursor.getColumnIndex("kode"));
                    jenisSurat.add(nama);
                    cursor.moveToNext();
                }
                cursor.close();
                initSpinnerJenis();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * A new adapter is built over the shared jenisSurat list each time the type changes; choosing
     * a jenis only shows its name in a toast.
     */
    private void initSpinnerJenis() {

        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(this, jenisSurat);
        spJenis.setAdapter(customSpinnerAdapter);
        spJenis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                // Showing selected spinner item
                Toast.makeText(BuatSuratNew.this, item, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Copies each employee row into a map. SimpleAdapter then shows nama and bagian in the custom
     * row layout, while nip is kept in the map for the click handler.
     */
    public void getAllKaryawan(String keyWord) {
        Cursor cursor = eoModel.getKaryawan(keyWord);
        cursor.moveToFirst();
        aList.clear();
        while (!cursor.isAfterLast()) {
            String nip = cursor.getString(cursor.getColumnIndex("nip"));
            String nama = cursor.getString(cursor.getColumnIndex("nama"));
            String bagian = cursor.getString(cursor.getColumnIndex("bagian"));
            HashMap<String, String> hm = new HashMap<>();
            hm.put("nip", nip);
            hm.put("nama", nama);
            hm.put("bagian", bagian);
            aList.add(hm);
            cursor.moveToNext();
        }
        cursor.close();

        String[] from = {"nama", "bagian"};
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.custom_autocomplate, from, new int[]{R.id.txtNama, R.id.txtBagian});
        autoComplete.setAdapter(adapter);
        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The clicked item is the whole map, so the nip can be taken from it. The text is
                // cleared, the employee is added to this draft's mail log, and the recipient list
                // reloads.
                HashMap<String, String> hm = (HashMap<String, String>) arg0.getAdapter().getItem(position);
                autoComplete.setText("");
                eoModel.insertMailLog(key_id, hm.get("nip"));
                LoadDataPenerima loadDataPenerima = new LoadDataPenerima();
                loadDataPenerima.execute();
            }
        });
    }


    /**
     * Sends the letter. The fields are read in onPreExecute because views must be read on the UI
     * thread. doInBackground validates them and queues the POST, and onPostExecute reports the
     * outcome through st.
     */
    public void KirimEoffice(final String type, final String jenis) {
        new AsyncTask<Void, Integer, Void>() {
            String perihal, isi, memo;
            // Result code for onPostExecute: "0" means queued or nothing to report, "1" empty
            // subject, "2" empty body, "3" empty memo, "4" no recipients.
            String st;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                perihal = edPerihal.getText().toString();
                isi = edIsi.getText().toString();
                memo = edMemo.getText().toString();
                progressDialog = new ProgressDialog(BuatSuratNew.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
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
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("username", nip);
                postParams.put("key_id", key_id);
                postParams.put("penerima", jsonData);
                postParams.put("type", type);
                postParams.put("jenis", jenis);
                postParams.put("perihal", perihal);
                postParams.put("isi", isi);
                postParams.put("memo", memo);
                postParams.put("kirim", "1");

                // The recipient check comes first. A JSON of "0" gives st "4" even when every
                // field is empty. With recipients present, the first empty field wins: an empty
                // subject and an empty body give "1".
                if (!jsonData.equalsIgnoreCase("0")) {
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
                                PDAMConstants.URL_PUBLIC + "kirimEoffice", postParams, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL KIRIM EOFFICE ", response.toString());
                                try {
                                    // On success the order matters. The draft's mail log is
                                    // deleted, its attachment rows are updated, and the
                                    // attachments are sent only when cekJumlahLampiran reports
                                    // more than zero. After that the activity finishes.
                                    if (response.getJSONObject("response").getString("success").equalsIgnoreCase("1")) {
                                        eoModel.deleteMailLog(key_id);
                                        eoModel.updateFileLampiran(key_id);
                                        int jumlah = eoModel.cekJumlahLampiran(key_id);
                                        if (jumlah > 0) {
                                            eoModel.kirimFileLampiran(key_id);
                                        }
                                        Snackbar.make(getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                        dismissFialog();
                                        finish();
                                    } else {
                                        Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada App", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                        dismissFialog();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada App 2", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    dismissFialog();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada Server", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                dismissFialog();
                            }
                        });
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
                // This runs right after the request is queued, not after the server replies, so
                // with st "0" no toast is shown and the Snackbars in the listeners report the
                // result.
                runOnUiThread(new Runnable() {
                    public void run() {
                        LayoutInflater dinflater = getLayoutInflater();
                        // Inflates the custom centred toast once and sets only its message text,
                        // according to st; any other value of st leaves the toast unshown.
                        View toastLayout = dinflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout));
                        TextView txt = (TextView) toastLayout.findViewById(R.id.custom_toast_message);

                        Toast toast = new Toast(getApplicationContext());
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(toastLayout);
                        toast.setGravity(Gravity.CENTER, 0, 0);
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
        }.execute();
    }

    /**
     * Saves the letter as a draft by posting to the same endpoint with kirim "0". Unlike
     * KirimEoffice it does not refuse a recipient JSON of "0". Validation is reported by Snackbars
     * instead of st.
     */
    public void SimpanEoffice(final String type, final String jenis) {
        new AsyncTask<Void, Integer, Void>() {
            String perihal, isi, memo;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                perihal = edPerihal.getText().toString();
                isi = edIsi.getText().toString();
                memo = edMemo.getText().toString();
                progressDialog = new ProgressDialog(BuatSuratNew.this);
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
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("username", nip);
                postParams.put("key_id", key_id);
                postParams.put("penerima", jsonData);
                postParams.put("type", type);
                postParams.put("jenis", jenis);
                postParams.put("perihal", perihal);
                postParams.put("isi", isi);
                postParams.put("memo", memo);
                postParams.put("kirim", "0");

                // cek perihal
                if (perihal.equalsIgnoreCase("")) {
                    Snackbar.make(getWindow().getDecorView(), "Perihal tidak boleh kosong", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    dismissFialog();
                } else if (isi.equalsIgnoreCase("")) {
                    Snackbar.make(getWindow().getDecorView(), "Isi tidak boleh kosong", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    dismissFialog();
                } else if (memo.equalsIgnoreCase("")) {
                    Snackbar.make(getWindow().getDecorView(), "Memo tidak boleh kosong", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    dismissFialog();
                } else {
                    PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                            PDAMConstants.URL_PUBLIC + "kirimEoffice", postParams, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("HASIL KIRIM EOFFICE ", response.toString());
                            try {
                                // On success this does the same local cleanup as sending: mail log
                                // deleted, attachments updated and, if any exist, sent, and then
                                // the activity finishes.
                                if (response.getJSONObject("response").getString("success").equalsIgnoreCase("1")) {
                                    eoModel.deleteMailLog(key_id);
                                    eoModel.updateFileLampiran(key_id);
                                    int jumlah = eoModel.cekJumlahLampiran(key_id);
                                    if (jumlah > 0) {
                                        eoModel.kirimFileLampiran(key_id);
                                    }
                                    Snackbar.make(getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    dismissFialog();
                                    finish();
                                } else {
                                    Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada App", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    dismissFialog();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada App 2", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                dismissFialog();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Pada Server", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            dismissFialog();
                        }
                    });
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
        }.execute();
    }

    /**
     * Closes the shared progress dialog only if one exists and is showing, so a second call or a
     * call before any send does nothing.
     */
    void dismissFialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The super call binds the nama and bagian columns. This subclass adds the recipient's photo
     * and a delete button, and needs the nip and _id columns in the cursor.
     */
    class AdapterPenerima extends SimpleCursorAdapter {

        public AdapterPenerima(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);
            String nip = c.getString(c.getColumnIndexOrThrow("nip"));
            // The row id is captured when the row is bound, so the delete handler removes that
            // exact mail-log row through deletePenerima and then reloads the list.
            final int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));

            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);
            // The photo URL is URL_FILE followed by the recipient's nip and ".jpg", cropped round
            // by PDAMCircleImage; the launcher icon is shown if loading fails.
            Picasso.with(BuatSuratNew.this).load(PDAMConstants.URL_FILE + nip + ".jpg")
                    .error(R.mipmap.ic_launcher).transform(new PDAMCircleImage()).into(imgProfil);

            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDeletePenerima);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuatSuratNew.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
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
                            eoModel.deletePenerima(rowId);
                            LoadDataPenerima loadData = new LoadDataPenerima();
                            loadData.execute();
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
     * Queries this draft's mail log and builds the adapter in the background. onPostExecute then
     * swaps it in on the UI thread and resizes the recipient container to fit the rows.
     */
    public class LoadDataPenerima extends AsyncTask<String, String, String> {

        AdapterPenerima mySimpleCursorAdapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            Cursor cursor = eoModel.fetchAllMaillog(key_id);
            // The count is stored in the activity field rather than in the task, so the height
            // calculation in onPostExecute reads the value from this run.
            jumlahPenerima = cursor.getCount();
            String[] fromFieldNames = new String[]{"nama", "bagian"};

            mySimpleCursorAdapter = new AdapterPenerima(BuatSuratNew.this, R.layout.list_penerima_fix, cursor, fromFieldNames, new int[]{R.id.txtNama, R.id.txtBagian}, 0);

            return null;
        }

        protected void onPostExecute(String file_url) {
            // The previous cursor of the list is closed before the new one replaces it.
            if (listPenerima.getAdapter() != null) {
                ((AdapterPenerima) listPenerima.getAdapter()).getCursor().close();
            }
            listPenerima.setAdapter(mySimpleCursorAdapter);
            listPenerima.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Cursor cursor = (Cursor) listPenerima.getItemAtPosition(arg2);
                    String nip = cursor.getString(cursor.getColumnIndexOrThrow("nip"));

                }
            });

            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPenerima);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            int hLayout;
            // Height rule: no rows gives 0. One row gets the base dimension plus the extra
            // dimension. n rows get base × n, so 3 recipients with a 60 px base give 180 px.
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
     * Adapter for the attachment list. The super call binds filename, upload date and uploader.
     * This subclass adds the delete button and picks an icon from the filetype column.
     */
    class MyAdapter extends SimpleCursorAdapter {

        public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);
            String filetype = c.getString(c.getColumnIndexOrThrow("filetype"));
            // The row id captured here is what deleteFILE removes; the attachment list then
            // reloads with a new LoadDataLampiran.
            final int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));
            ImageView imgDelete = (ImageView) v.findViewById(R.id.imgDelete);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BuatSuratNew.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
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
            // The filetype comparison ignores case. jpg and jpeg share one icon. Any filetype not
            // matched here, including "app" itself, gets the generic app drawable, which is also
            // the fallback on every load error.
            if (filetype.equalsIgnoreCase("app")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.app)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("doc")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.doc)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("docx")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.docx)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("exe")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.exe)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("gif")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.gif)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("jpg") || filetype.equalsIgnoreCase("jpeg")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.jpg)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("mp3")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.mp3)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("pdf")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.pdf)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("png")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.png)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("ppt")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.ppt)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("rar")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.rar)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("txt")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.txt)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("xls")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.xls)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("xlsx")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.xlsx)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("xml")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.xml)
                        .error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("zip")) {
                Picasso.with(BuatSuratNew.this).load(R.drawable.zip)
                        .error(R.drawable.app).into(imgFile);
            } else {
                Picasso.with(BuatSuratNew.this).load(R.drawable.app)
                        .error(R.drawable.app).into(imgFile);
            }
        }
    }

    /**
     * Loads this draft's attachment rows into MyAdapter behind a cancellable "Ambil data" dialog,
     * then sets the list and sizes its container.
     */
    public class LoadDataLampiran extends AsyncTask<String, String, String> {

        private MyAdapter mySimpleCursorAdapter;
        private ProgressDialog pDialog;
        private int jumlah = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(BuatSuratNew.this);
            pDialog.setMessage("Ambil data");
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Cursor cursor = eoModel.fetchAllFile(key_id);
            // The count is kept in the task so that onPostExecute can size the container without
            // querying again.
            this.jumlah = cursor.getCount();
            Log.d("HASIL_ATTACHMENT : ", String.valueOf(jumlah));
            String[] fromFieldNames = new String[]{"filename", "uploaddate", "uploadby"};

            mySimpleCursorAdapter = new MyAdapter(BuatSuratNew.this, R.layout.list_detail_lampiran_draft, cursor, fromFieldNames, new int[]{R.id.txtFilename, R.id.txtTanggal, R.id.txtUploded}, 0);
            return null;
        }

        protected void onPostExecute(String file_url) {
            // The previous cursor of the list is closed before the new one replaces it.
            if (myList.getAdapter() != null) {
                ((MyAdapter) myList.getAdapter()).getCursor().close();
            }
            myList.setAdapter(mySimpleCursorAdapter);
            myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Cursor cursor = (Cursor) myList.getItemAtPosition(arg2);
                    String roid = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

                }
            });

            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutLampiran);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            int hLayout;
            // Heights are raw pixel numbers, not resource dimensions: none gives 0, one gives 130,
            // and n gives 110 × n, so 3 attachments give 330.
            if (jumlah == 0) {
                hLayout = 0;
            } else if (jumlah == 1) {
                hLayout = 130;
            } else {
                hLayout = jumlah * 110;
            }
            params.height = hLayout;
            layout.setLayoutParams(params);
            // The dialog is closed only here, after the adapter and height are set; cancelling it
            // early only hides it while the load continues.
            pDialog.dismiss();
        }
    }

    /**
     * Spinner adapter that keeps a reference to the caller's list rather than a copy, so the jenis
     * spinner follows the list that the type listener refilled. Item ids are simply the positions.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final Context activity;
        private ArrayList<String> items;

        public CustomSpinnerAdapter(Context context, ArrayList<String> items) {
            this.items = items;
            activity = context;
        }

        public int getCount() {
            return items.size();
        }
        public Object getItem(int i) {
            return items.get(i);
        }
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView txt = new TextView(BuatSuratNew.this);
            txt.setPadding(12, 12, 12, 12);
            txt.setTextSize(14);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setText(items.get(position));
            txt.setTextColor(Color.parseColor("#444444"));
            return txt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txt = new TextView(BuatSuratNew.this);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setPadding(10, 2, 2, 2);
            txt.setTextSize(14);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);
            txt.setText(items.get(position));
            txt.setTextColor(Color.parseColor("#444444"));
            return txt;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
