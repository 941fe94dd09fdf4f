/*
 * Form screen that collects a request (type, start and end dates, address, phone, remarks and an
 * optional picture) and posts it to the server. Request types are read from the local EofficeModel
 * database into the spinner. Choosing a type asks the sisaCuti endpoint for the remaining days and
 * prefills address and phone. A picture comes from the camera or a content picker; its path and
 * the foto flag stay in fields until submit. The floating button opens a confirmation dialog that
 * checks the fields, then posts to addCutiNew and closes the screen on success; both requests
 * share one progress dialog field.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMGetrealpath;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

public class BuatSuratIzin extends AppCompatActivity {
    /**
     * Lists the type names from the local database; each selection triggers a remaining-days
     * lookup for that type.
     */
    Spinner spType;
    TextView txtSisa;
    EditText tglMulai, tglSelesai, alamat, keterangan, no_telepon;
    /**
     * realPath is the picture that gets uploaded, and imageFilePath is the camera's output file,
     * which is deleted once copied. nip comes from stored preferences and is sent with both
     * requests.
     */
    String nip, realPath, key_id, imageFilePath;
    /**
     * Shared by the submit and remaining-days tasks: each assigns a new dialog before queuing its
     * request, and the callbacks dismiss whatever this field holds when the response arrives.
     */
    ProgressDialog progressDialog;
    ImageView imgFile, btnTglMulai, btnTglSelesai;
    EofficeModel eModel;
    /**
     * Set to 1 once a picture was captured or picked, else 0; saveIzinToServer checks it to send
     * either the file content or the string "0".
     */
    int foto;
    /**
     * Backing list for the spinner; the adapter keeps a reference to this same list.
     */
    ArrayList<String> jenisSurat;
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    public static final int PICK_IMAGE = 1;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buat_surat_cuti);
        // Only the camera path is restored after recreation, so a new instance starts with no
        // picture attached.
        foto = 0;
        // The camera may be in front when the system recreates this screen; its file path is kept.
        if (savedInstanceState != null) {
            imageFilePath = savedInstanceState.getString("imageFilePath");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        imgFile = (ImageView) findViewById(R.id.imgFile);
        // Tapping the preview opens a two-choice dialog: btnOrder launches the camera and
        // btnRealisasi opens a content picker. Each choice closes the dialog after starting its
        // activity.
        imgFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BuatSuratIzin.this);
                final View dialogView = getLayoutInflater().inflate(R.layout.button_realisasi, null);
                builder.setView(dialogView);
                LinearLayout btnOrder = (LinearLayout) dialogView.findViewById(R.id.btnOrder);
                LinearLayout btnRealisasi = (LinearLayout) dialogView.findViewById(R.id.btnRealisasi);

                final AlertDialog dialog = builder.create();
                btnOrder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            takePicture();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        dialog.cancel();
                    }
                });

                btnRealisasi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        try {
                            // If no installed app can handle the picker intent, a toast asks the
                            // user to install a file manager instead.
                            startActivityForResult(
                                    Intent.createChooser(intent, "PILIH FILE YANG AKAN DIUPLOAD"),
                                    PICK_IMAGE);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(BuatSuratIzin.this, "MOHON INSTALL FILE MANAGER.",
                                    Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        spType = (Spinner) findViewById(R.id.spType);
        txtSisa = (TextView) findViewById(R.id.txtSisa);
        tglMulai = (EditText) findViewById(R.id.tglMulai);
        tglSelesai = (EditText) findViewById(R.id.tglSelesai);
        alamat = (EditText) findViewById(R.id.alamat);
        keterangan = (EditText) findViewById(R.id.keterangan);
        no_telepon = (EditText) findViewById(R.id.no_telepon);
        btnTglMulai = (ImageView) findViewById(R.id.btnTglMulai);
        btnTglMulai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog("mulai");
            }
        });

        eModel = new EofficeModel(BuatSuratIzin.this);
        // Opened here and closed in onDestroy; initSpinner, the spinner listener and both network
        // tasks query it in between.
        eModel.open();
        jenisSurat = new ArrayList<String>();

        btnTglSelesai = (ImageView) findViewById(R.id.btnTglSelesai);
        btnTglSelesai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog("selesai");
            }
        });

        setSupportActionBar(toolbar);
        // Read before the spinner is filled, because the remaining-days request the spinner
        // triggers sends this value.
        nip = PDAMHelpers.SF_GetValue(BuatSuratIzin.this, "NIP");
        key_id = getIntent().getStringExtra("key_id");
        toolbar.setTitle("Form Ijin");
        toolbar.setSubtitle("Pengajuan Surat Permohonan Ijin");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveIzin();
            }
        });
        // Called last, once the views and the database exist, because filling the spinner leads to
        // a request that reads them.
        initSpinner();
    }


    /**
     * The method declares IOException, but file-creation failures are caught and printed inside,
     * so in that case the camera simply does not open.
     */
    public void takePicture() throws IOException {
        // Create implicit intent for capturing image
        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the file the camera writes the full-size picture to,
        // so the bitmap is loaded from its path instead of the intent data.
        try {
            File file = createImageFile();

            // Create URI
            Uri mUri = FileProvider.getUriForFile(getApplicationContext(), "EOFFICE", file);

            // Add file to intent so camera can save to this location
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

            // Start camera app for result
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);

        }catch(IOException e){
            e.printStackTrace();
        }
    }
    /**
     * Makes an empty .jpg in the app's external pictures folder and records its absolute path in
     * imageFilePath before returning it.
     */
    private File createImageFile() throws IOException {
        // Create timestamp for the filename
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp;

        // The folder where we want to save images.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // createTempFile inserts its own digits between the prefix and the suffix, so the name is
        // IMG_, the yyyyMMdd_HHmmss stamp, then those digits, then .jpg.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Save the current file path.
        // The path will be used to load the file again afterwards.
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so a capture result that arrives after recreation
        // still finds its file.
        outState.putString("imageFilePath", imageFilePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("KODE_FOTO", "" + requestCode);
        // A camera result copies the full-size picture into a file named from the NIP, shows the
        // copy, marks foto, and removes the original.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Calendar curTime = Calendar.getInstance();
                curTime.setTime(new Date());
                int mSec  = curTime.get(Calendar.MILLISECOND);
                // Only the current millisecond field (0 to 999) is used; a capture at millisecond
                // 457 becomes the stored NIP followed by "_457.jpg".
                String namaFile = PDAMHelpers.SF_GetValue(BuatSuratIzin.this, "NIP")+"_"+mSec+".jpg";
                // The file is decoded by PDAMHelpers.decodeFile and then saved through saveImage,
                // whose returned path becomes realPath for the upload.
                Bitmap processedBitmap  = PDAMHelpers.decodeFile(imageFilePath);
                realPath = PDAMHelpers.saveImage(this, namaFile, processedBitmap);
                File realFile = new File(realPath);
                Picasso.with(BuatSuratIzin.this).load(realFile).error(R.mipmap.ic_launcher).into(imgFile);

                foto = 1;
                // The camera's own file is no longer needed once saveImage has written the copy
                // that realPath points at.
                File file = new File(imageFilePath);
                file.delete();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Anda membatalkan untuk mengambil gambar", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Terjadi kesalahan", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Both branches below KitKat take the Uri's path directly. From KitKat on,
                // PDAMGetrealpath.getPathFromURI resolves the content Uri to a file path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    realPath = data.getData().getPath();

                    // SDK >= 11 && SDK < 19
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    realPath = data.getData().getPath();

                    // SDK >= 19 (Android 4.4)
                else
                    realPath = PDAMGetrealpath.getPathFromURI(BuatSuratIzin.this, data.getData());
                // The picked file is used where it is, not copied, so realPath points at the
                // user's own file.
                foto = 1;
                File f = new File(realPath);
                Picasso.with(BuatSuratIzin.this).load(f).error(R.mipmap.ic_launcher).into(imgFile);
                Log.d("KODE_FOTO", realPath);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Anda membatalkan untuk mengambil gambar", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Terjadi kesalahan", Toast.LENGTH_LONG).show();
            }
        }
    }


    private void initSpinner(){
        // moveToFirst on an empty cursor leaves it after the last row, so the loop is skipped and
        // the spinner gets an empty list.
        Cursor cursor = eModel.getJenisCuti();
        cursor.moveToFirst();
        jenisSurat.clear();
        while(cursor.isAfterLast() == false){
            String nama = cursor.getString(cursor.getColumnIndex("nama_cuti"));
            jenisSurat.add(nama);
            cursor.moveToNext();
        }
        cursor.close();
        // A new adapter over the refilled list replaces any earlier one.
        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(BuatSuratIzin.this, jenisSurat);
        spType.setAdapter(customSpinnerAdapter);
        // Fires for each chosen type, including the first selection the spinner reports after its
        // adapter is set; getSisaCuti then reads the selected item itself.
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                eModel.getSisaCuti(item);
                getSisaCuti();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Builds a new TextView for each row without reusing convertView. The closed spinner shows a
     * down-arrow icon, and dropdown rows get larger padding.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private ArrayList<String> items;
        private final Context activity;

        public CustomSpinnerAdapter(Context context, ArrayList<String> asr) {
            this.items = asr;
            activity = context;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return items.get(i);
        }


        /**
         * The position serves as the id; the rows have no separate database key here.
         */
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows use 12 px padding on every side, with no arrow icon.
            TextView txt = new TextView(BuatSuratIzin.this);
            txt.setPadding(12, 12, 12, 12);
            txt.setTextSize(15);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setText(items.get(position));
            txt.setTextColor(Color.parseColor("#444444"));
            return txt;
        }

        /**
         * Builds the closed spinner's face, with the ic_down drawable placed at the right end of
         * the text.
         */
        public View getView(int i, View view, ViewGroup viewgroup) {
            TextView txt = new TextView(BuatSuratIzin.this);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setPadding(10, 2, 2, 2);
            txt.setTextSize(15);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);
            txt.setText(items.get(i));
            txt.setTextColor(Color.parseColor("#444444"));
            return txt;
        }
    }

    /**
     * Asks for confirmation in a custom dialog. Only the positive button checks the inputs and may
     * send; the negative button just closes the dialog.
     */
    private void saveIzin(){
        AlertDialog.Builder builder = new AlertDialog.Builder(BuatSuratIzin.this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);

        final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

        final AlertDialog dialog = builder.create();
        txtMessage.setText("Apakah anda akan menyimpan pesan ?");
        txtTitle.setText("Konfirmasi");
        btn_positive.setText("Simpan");
        btn_negative.setText("Batal");

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone number is checked first and gets its own message; the leave type (none
                // while no types are stored) and the other four fields share one message. Only a
                // completely empty string fails, and the dialog closes in every case.
                if (no_telepon.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(BuatSuratIzin.this, "NO. TELEPON MOHON DILENGKAPI", Toast.LENGTH_SHORT).show();
                } else if(spType.getSelectedItem() == null || tglMulai.getText().toString().equalsIgnoreCase("") || tglSelesai.getText().toString().equalsIgnoreCase("") ||
                        alamat.getText().toString().equalsIgnoreCase("") || keterangan.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(BuatSuratIzin.this, "TERDAPAT ISIAN YANG KOSONG, MOHON LENGKAPI TERLEBIH DAHULU", Toast.LENGTH_SHORT).show();
                } else {
                    // This is the only path that reaches the server, and it runs after every check
                    // has passed.
                    saveIzinToServer();
                }
                dialog.cancel();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void saveIzinToServer(){
        // doInBackground only builds and queues a Volley request; the real result arrives later in
        // the listeners, so onPostExecute has nothing to do.
        final AsyncTask<Void, Integer, Void> sendCuti = new AsyncTask<Void, Integer, Void>() {
            String txtSpType, txtTglMulai, txtTglSelesai, txtAlamat, txtKeterangan, no_tel, ijin_id;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background step, so every widget value is
                // copied into the task's own fields here. getSelectedItem is non-null because
                // saveIzin already checked it.
                txtSpType = spType.getSelectedItem().toString();
                // The displayed type name is mapped back to the id the server expects through the
                // local database.
                ijin_id = eModel.getKodeCuti(txtSpType);
                txtTglMulai = tglMulai.getText().toString();
                txtTglSelesai = tglSelesai.getText().toString();
                txtAlamat = alamat.getText().toString();
                txtKeterangan = keterangan.getText().toString();
                no_tel = no_telepon.getText().toString();
                // Not cancelable, so the user waits until one of the callbacks dismisses it.
                progressDialog = new ProgressDialog(BuatSuratIzin.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The parameter names here are the ones the addCutiNew endpoint receives.
                HashMap<String,String> postParams = new HashMap<String, String>();
                postParams.put("ijin_id", ijin_id);
                postParams.put("nip", nip);
                postParams.put("tanggal_mulai", txtTglMulai);
                postParams.put("tanggal_selesai", txtTglSelesai);
                postParams.put("alamat", txtAlamat);
                postParams.put("no_telepon", no_tel);
                postParams.put("keterangan", txtKeterangan);

                // foto carries the string returned by convertFileToByteArray for realPath when a
                // picture is attached, and the literal "0" otherwise.
                if(foto == 1){
                    postParams.put("foto", PDAMHelpers.convertFileToByteArray(realPath));
                } else {
                    postParams.put("foto", "0");
                }


                PDAMRequest jsonObjReq = new PDAMRequest(
                        Request.Method.POST,
                        PDAMConstants.URL_PUBLIC+"addCutiNew",
                        postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL_KIRIM_EOFFICE ", response.toString());
                                try{
                                    JSONObject respon = response.getJSONObject("response");
                                    // On success "1" the server message is shown, REFRESH_STATUS
                                    // is stored as "1", and the screen closes.
                                    if(respon.getString("success").equalsIgnoreCase("1")) {
                                        progressDialog.dismiss();
                                        Toast.makeText(BuatSuratIzin.this,respon.getString("msg"), Toast.LENGTH_LONG).show();
                                        PDAMHelpers.SF_SetValue(BuatSuratIzin.this, PDAMConstants.REFRESH_STATUS, "1");
                                        finish();
                                    } else {
                                        progressDialog.dismiss();
                                    }

                                } catch (JSONException e){
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                progressDialog.dismiss();
                            }
                        });
                // Volley runs the request off the main thread and delivers the listeners on the
                // main thread, which is why they can touch the views.
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        };
        sendCuti.execute();
    }

    public void getSisaCuti(){
        // Looks up the remaining days for the selected type and prefills address and phone from
        // the server's reply.
        final AsyncTask<Void, Integer, Void> sendCuti = new AsyncTask<Void, Integer, Void>() {
            String txtSpType, ijin_id;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The type is read from the spinner at execution time, not passed in from the
                // listener.
                txtSpType = spType.getSelectedItem().toString();
                ijin_id = eModel.getKodeCuti(txtSpType);
                progressDialog = new ProgressDialog(BuatSuratIzin.this);
                progressDialog.setMessage("Mohon tunggu sedang mengambil data ke server.");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                HashMap<String,String> postParams = new HashMap<String, String>();
                postParams.put("ijin_id", ijin_id);
                postParams.put("nip", nip);

                PDAMRequest jsonObjReq = new PDAMRequest(
                        Request.Method.POST,
                        PDAMConstants.URL_PUBLIC+"sisaCuti",
                        postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("SISA_CUTI ", response.toString());
                                try{
                                    JSONObject respon = response.getJSONObject("response");
                                    if(respon.getString("success").equalsIgnoreCase("1")) {
                                        progressDialog.dismiss();
                                        // For a selected type named Tahunan and a sisa of "5", the
                                        // label reads "Sisa Hari : Tahunan (5)".
                                        txtSisa.setText("Sisa Hari : "+txtSpType+" ("+respon.getString("sisa")+")");
                                        alamat.setText(respon.getString("alamat"));
                                        no_telepon.setText(respon.getString("no_hp"));
                                    } else if(respon.getString("success").equalsIgnoreCase("2")) {
                                        progressDialog.dismiss();
                                        txtSisa.setText(respon.getString("message"));
                                        alamat.setText(respon.getString("alamat"));
                                        no_telepon.setText(respon.getString("no_hp"));
                                    } else {
                                        progressDialog.dismiss();
                                        txtSisa.setText("Tidak dapat mengambil data");
                                    }

                                } catch (JSONException e){
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                progressDialog.dismiss();
                            }
                        });
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        };
        sendCuti.execute();
    }


    @Override
    public void onStop(){ super.onStop(); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; no query may run after this point.
        eModel.close();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void showDateDialog(final String param){

        // A fresh Calendar is used on each call, so the picker always opens at today rather than
        // at the date chosen before.
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // monthOfYear is zero-based like Calendar.MONTH, so day 5 with month index 2
                // formats as 05-03 followed by the year; the format uses the default locale.
                String formatTanggal = "dd-MM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(formatTanggal);
                // Only "mulai" fills the start field; any other value fills the end field.
                if(param.equalsIgnoreCase("mulai")) {
                    tglMulai.setText(sdf.format(myCalendar.getTime()));
                } else {
                    tglSelesai.setText(sdf.format(myCalendar.getTime()));
                }
            }
        };

        new DatePickerDialog(BuatSuratIzin.this, date, myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
