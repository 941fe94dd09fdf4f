/*
 * Shows a received letter and lets the user write a reply note, attach local files and send the
 * reply to the server. onCreate fills the header from Intent extras, builds a fresh reply key from
 * the time and the user's NIP, and loads the attachments stored under that key through
 * LoadDataLampiran. Adding a file runs through allowUpload, uploadLampiran, onActivityResult and
 * saveLampiranToDatabase, each step going on only if the one before succeeds, and every insert or
 * delete reloads the list. kirimSurat confirms the send and KirimBalasanEoffice posts the keys and
 * note with Volley; on success the stored attachments of the reply key are handed to EofficeModel,
 * REFRESH_STATUS becomes "1" and the screen closes.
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
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMGetrealpath;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

/**
 * Holds the header fields, the reply key and the attachment list state for one reply; it extends
 * AllowMeActivity, the AllowMe base used by the permission request in allowUpload.
 */
public class BalasSurat extends AllowMeActivity {

    TextView txtKepada, txtBagian, txtPerihal, txtNomor, txtTanggal;
    TextView txtLengkap;
    TextView txtIsi, txtCatatan;
    /**
     * isi and memo hold the original letter's body and note from the Intent; edMemo holds the
     * reply note as read at send time, first by kirimSurat for the empty check and again by
     * KirimBalasanEoffice before posting.
     */
    String isi, memo, edMemo;
    EditText edCatatan;
    LinearLayout layoutHidden;
    /**
     * key_id identifies the letter being answered and comes from the Intent; new_key_id is made in
     * onCreate and tags both the local attachment rows of this reply and the posted reply.
     */
    String key_id, new_key_id;
    /**
     * Header values from the Intent; username also builds the photo URL and perihal is shown with
     * a reply prefix.
     */
    String post_id, full_name, username, position_code_desc, tanggal, nomor, perihal, jenis;
    String nip;
    ListView lView;
    ImageView imgKepada;
    CheckBox salin;

    EofficeModel eoModel;
    private static final int progress_bar_type = 0;
    ArrayList<HashMap<String, String>> listData;
    private ProgressDialog pDialog;


    /**
     * Only READ_EXTERNAL_STORAGE is checked and requested before the file picker opens.
     */
    private String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balas_surat_contex);

        // NIP is read before new_key_id is built, since the key appends it.
        nip = PDAMHelpers.SF_GetValue(BalasSurat.this, "NIP");
        eoModel = new EofficeModel(this);
        // The model is opened before LoadDataLampiran runs at the end of onCreate, which queries
        // it.
        eoModel.open();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        layoutHidden =(LinearLayout)findViewById(R.id.layoutHidden);
        // Joins the current time in milliseconds and the NIP as text, e.g. a time of 1000 and NIP
        // "123" give "1000123"; a new key is made each time the screen is created.
        new_key_id = System.currentTimeMillis()+nip;
        salin = (CheckBox)findViewById(R.id.chCatatan);

        txtKepada = (TextView)findViewById(R.id.txtKepada);
        txtBagian = (TextView)findViewById(R.id.txtBagian);
        txtPerihal = (TextView)findViewById(R.id.txtPerihal);
        txtNomor = (TextView)findViewById(R.id.txtNomor);
        txtTanggal = (TextView)findViewById(R.id.txtTanggal);
        txtLengkap = (TextView)findViewById(R.id.txtLengkap);
        txtIsi = (TextView)findViewById(R.id.txtIsi);

        txtCatatan = (TextView)findViewById(R.id.txtCatatan);
        edCatatan = (EditText)findViewById(R.id.edCatatan);
        // myList must be set here, before LoadDataLampiran starts, because its onPostExecute sets
        // the adapter on it.
        myList = (ListView)findViewById(R.id.lvLampiran);
        // Toggles the full body and the hidden section together and swaps the link text, so both
        // always share one state; both start hidden at the end of onCreate.
        txtLengkap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(txtIsi.getVisibility()==View.VISIBLE){
                   txtIsi.setVisibility(View.GONE);
                    layoutHidden.setVisibility(View.GONE);
                   txtLengkap.setText("Lebih Lengkap");
               }else{
                   txtIsi.setVisibility(View.VISIBLE);
                   layoutHidden.setVisibility(View.VISIBLE);
                   txtLengkap.setText("Tutup");
               }
            }
        });




        Intent in = getIntent();

        key_id                  = in.getStringExtra("key_id");
        username                = in.getStringExtra("username");
        full_name               = in.getStringExtra("full_name");
        position_code_desc      = in.getStringExtra("position_code_desc");
        tanggal                 = in.getStringExtra("tanggal");
        jenis                   = in.getStringExtra("jenis");
        nomor                   = in.getStringExtra("nomor");
        perihal                 = in.getStringExtra("perihal");
        isi                     = in.getStringExtra("isi");
        memo                     = in.getStringExtra("memo");

        txtKepada.setText(full_name);
        txtBagian.setText(position_code_desc);
        // The subject gets a "Re : " prefix and the number follows the letter type with a space,
        // e.g. jenis "Surat" and nomor "12" show "Surat 12".
        txtPerihal.setText("Re : "+perihal);
        txtNomor.setText(jenis+" "+nomor);
        txtTanggal.setText(tanggal);
        txtIsi.setText(isi);
        txtCatatan.setText(memo);

        // Checking copies the original note into the reply note; unchecking clears the field,
        // including any text typed after checking.
        salin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if(isChecked){
                  edCatatan.setText(memo);
               }else{
                   edCatatan.setText("");
               }
            }
        });

        // Body and extra section start hidden so the first tap on txtLengkap opens them.
        txtIsi.setVisibility(View.GONE);
        layoutHidden.setVisibility(View.GONE);
        imgKepada =(ImageView)findViewById(R.id.imgKepada);
        // The photo URL is URL_FILE followed by the username and ".jpg", e.g. username "ab" loads
        // URL_FILE + "ab.jpg"; a load error shows the launcher icon, and the image passes through
        // the PDAMCircleImage transform.
        Picasso.with(BalasSurat.this).load(PDAMConstants.URL_FILE+username + ".jpg").error(R.mipmap.ic_launcher).transform(new PDAMCircleImage()).into(imgKepada);
        // Fills the attachment list for new_key_id.
        new LoadDataLampiran().execute();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kirimSurat();
            }
        });

        // REFRESH_STATUS is "0" while this screen is open and becomes "1" only in the success
        // branch of KirimBalasanEoffice.
        PDAMHelpers.SF_SetValue(BalasSurat.this, PDAMConstants.REFRESH_STATUS, "0");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }
    /**
     * Reads the reply note and asks for confirmation before sending. An empty note does not open
     * the dialog directly: a snackbar offers KIRIM, which copies the original note into the field
     * and then opens the confirmation dialog. Only a string equal to "" counts as empty, so a note
     * of spaces takes the direct path.
     */
    void kirimSurat() {
          edMemo = edCatatan.getText().toString();

          if ( edMemo.equalsIgnoreCase("") ){



              SnackbarManager.show(
                              Snackbar.with	(BalasSurat.this) // context
                              .text("Catatan Kosong") // text to display
                              .textColor(Color.GREEN)
                              .color(Color.BLUE)
                              .actionLabel("KIRIM") // action button label
                              .actionColor(Color.RED)
                              .actionListener(new ActionClickListener() {
                                  @Override
                                  public void onActionClicked(Snackbar snackbar) {
                                      // The field is set at once, before the dialog opens, so even
                                      // BATAL leaves the original note in the field.
                                      edCatatan.setText(memo);
                                      AlertDialog.Builder builder = new AlertDialog.Builder(BalasSurat.this);
                                      LayoutInflater inflater = getLayoutInflater();
                                      View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                                      builder.setView(dialogView);

                                      // Initialize the buttons
                                      Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                                      btn_positive.setText("KIRIM");
                                      Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                                      btn_negative.setText("BATAL");
                                      final TextView txtMessage = (TextView)dialogView.findViewById(R.id.txtMessage);
                                      txtMessage.setText("Catatan akan di sesuaikan dengan catatan sebelumnya ? Yakin akan dikirim.");
                                      TextView txtTitle  =(TextView)dialogView.findViewById(R.id.txtTitle);
                                      txtTitle.setText("Konfirmasi");


                                      // Create and show the dialog
                                      final AlertDialog dialog = builder.create();

                                      btn_positive.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // The dialog is cancelled after the send starts; the
                                              // send keeps running with its own progress dialog.
                                              KirimBalasanEoffice();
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
                              }) // action button's ActionClickListener
                      , this);




          }else{

              // With a note present the same confirmation layout is used, but its title, message
              // and button labels are not set here, so the layout's own texts show.
              AlertDialog.Builder builder = new AlertDialog.Builder(BalasSurat.this);
              LayoutInflater inflater = getLayoutInflater();
              View dialogView = inflater.inflate(R.layout.custom_dialog, null);
              builder.setView(dialogView);

              // Initialize the buttons
              Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
              Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
              TextView txtMessage = (TextView)dialogView.findViewById(R.id.txtMessage);
              TextView txtTitle =(TextView)dialogView.findViewById(R.id.txtTitle);

              // Create and show the dialog
              final AlertDialog dialog = builder.create();

              btn_positive.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      KirimBalasanEoffice();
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



    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_balas_surat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the two handled items report the click consumed; any other item takes the
        // superclass result.
        boolean result = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.


        int id = item.getItemId();



        //noinspection SimplifiableIfStatement
        if ( id == android.R.id.home){
            // The Up button closes the screen like Back.
            finish();
        }else if (id == R.id.ic_attachment) {

            // The attachment action passes the permission check before the picker opens.
            allowUpload();

        }else{

            result =  super.onOptionsItemSelected(item);
        }


        return result;
    }

    /**
     * Opens the file picker at once when READ_EXTERNAL_STORAGE is granted; otherwise asks through
     * AllowMe with request code 69 and opens it from the callback only if granted, so a denial
     * does nothing further.
     */
    void allowUpload(){
        if (!AllowMe.isPermissionGranted(permission)) {
            new AllowMe.Builder()
                    .setPermissions(permission)
                    .setRationale("I need read access to contacts for the demo")
                    .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                    .setCallback(new AllowMeCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, final PermissionResultSet result) {


                            if (result.isGranted(permission)) {
                                uploadLampiran();

                            }
                        }
                    }).request(69);
        } else {

            uploadLampiran();
        }
    }
    /**
     * Asks for any openable file of any MIME type through a chooser with request code 1; if no app
     * can handle it, a toast asks to install a file manager and nothing else happens.
     */
    public void uploadLampiran(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "PILIH FILE YANG AKAN DIUPLOAD"),1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(BalasSurat.this, "MOHON INSTALL FILE MANAGER.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // A cancelled picker or a null Intent leaves the attachments
        // unchanged. Only the picker at uploadLampiran is started for a result, so reqCode is not
        // checked.
        if (resCode == RESULT_OK && data != null) {
            String realPath;



            // Below KitKat the path part of the returned Uri is used as the file path; both older
            // branches do the same.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                realPath = data.getData().getPath();
            }

            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                realPath = data.getData().getPath();
            }

            else {
                // From KitKat on, PDAMGetrealpath turns the returned Uri into a file path.
                realPath = PDAMGetrealpath.getPathFromURI(BalasSurat.this, data.getData());

            }
            // The resolved path goes on to the size and type checks before it is stored.
            saveLampiranToDatabase(realPath);
        }

    }

    /**
     * Stores a picked file as an attachment row of this reply when it passes two checks, then
     * reloads the list. The GetFileSize value must be at most 5120, so 5120 passes and 5121 gets
     * the size toast; the getMimeType value must match one of the listed extensions ignoring case,
     * e.g. "PDF" passes and "exe" gets a toast naming it.
     */
    void saveLampiranToDatabase(String realPath){
        if(PDAMHelpers.GetFileSize(realPath)<=5120){
            // Upload time is stored as text in the pattern year-month-day hours:minutes:seconds,
            // with 24-hour hours.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String jenis = PDAMHelpers.getMimeType(realPath);

            if(jenis.equalsIgnoreCase("jpg")||jenis.equalsIgnoreCase("jpeg")||jenis.equalsIgnoreCase("png")||jenis.equalsIgnoreCase("doc")||jenis.equalsIgnoreCase("docx")|| jenis.equalsIgnoreCase("xls")||jenis.equalsIgnoreCase("xlsx")||jenis.equalsIgnoreCase("pdf")||jenis.equalsIgnoreCase("zip")||jenis.equalsIgnoreCase("txt")||jenis.equalsIgnoreCase("zip")||jenis.equalsIgnoreCase("rar")){


                // The row is keyed by new_key_id, records the NIP as uploader and keeps the full
                // path beside the file name.
                eoModel.insertLampiranMail(PDAMHelpers.getFileName(realPath), PDAMHelpers.GetFileSize(realPath), PDAMHelpers.getMimeType(realPath) , "0" , date, nip, new_key_id, realPath);
                // Reloading rebuilds the adapter, so the new row and the new list height both
                // appear.
                new LoadDataLampiran().execute();

            }else{
                Toast.makeText(BalasSurat.this, "Jenis file *."+jenis+" tidak dijinkan untuk di upload", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(BalasSurat.this, "Mohon maaf file yang di upload tidak leboh dari 5 Mb", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts the reply from an AsyncTask whose background step only builds the Volley request and
     * queues it, returning at once; the result arrives later in the Volley listeners. Because
     * onPostExecute does nothing, the progress dialog stays until a listener dismisses it, and
     * each of the four outcomes (success, failure flag, bad JSON, network error) dismisses it.
     */
    public void KirimBalasanEoffice() {

        new AsyncTask<Void, Integer, Void>(){

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The note is read on the UI thread before the background step, which then uses
                // this copy.
                edMemo = edCatatan.getText().toString();
                progressDialog=new ProgressDialog(BalasSurat.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                // Not cancelable, so the user cannot leave the dialog while the request is
                // pending.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

            }

            @Override
            protected Void doInBackground(Void... params) {


                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("username", nip);
                postParams.put("key_id", key_id);
                postParams.put("new_key_id", new_key_id);
                // edMemo is the note text read in onPreExecute, so a memo filled in by KIRIM is sent.
                postParams.put("catatan", edMemo);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST, PDAMConstants.URL_PUBLIC + "kirimBalasan", postParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("HASIL OK ", response.toString());
                        try {



                            // Success means the "success" value inside the "response" object
                            // equals "1" ignoring case; any other value takes the failure branch,
                            // and a missing key throws JSONException into the same message.
                            if (response.getJSONObject("response").getString("success").equalsIgnoreCase("1")) {
                                // Updates this reply's attachment rows, then hands them to
                                // kirimFileLampiran only if at least one exists, e.g. a count of 0
                                // skips that call.
                                eoModel.updateFileLampiran(new_key_id);
                                int jumlah = eoModel.cekJumlahLampiran(new_key_id);

                                if(jumlah>0){
                                    eoModel.kirimFileLampiran(new_key_id);
                                }

                                // Flips REFRESH_STATUS from the "0" set in onCreate to "1".
                                PDAMHelpers.SF_SetValue(BalasSurat.this, PDAMConstants.REFRESH_STATUS, "1");


                                progressDialog.dismiss();

                                android.support.design.widget.Snackbar.make(getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", android.support.design.widget.Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();

                                finish();
                            } else {
                                progressDialog.dismiss();
                                android.support.design.widget.Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", android.support.design.widget.Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            progressDialog.dismiss();
                            android.support.design.widget.Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", android.support.design.widget.Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        android.support.design.widget.Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", android.support.design.widget.Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
                // The request goes to the app-wide queue from PDAMAppController; doInBackground
                // does not wait for it.
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);


                return null;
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
     * Binds one attachment row: the base class fills file name, upload date and uploader, then a
     * delete button and a type icon are set for that row.
     */
    class MyAdapter extends SimpleCursorAdapter {
        public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }


        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c); // re-use superclass to set text

            // set Drawable image from resource ID matches text



            String filetype = c.getString(c.getColumnIndexOrThrow("filetype"));

             // The id is read now, while the cursor is on this row, because the delete click runs
             // later when the cursor may sit elsewhere.
             int rowId = c.getInt(c.getColumnIndexOrThrow("_id"));


            ImageView imgDelete = (ImageView)v.findViewById(R.id.imgDelete);
            // A new listener is set on every bind, so a reused row view deletes the row it
            // currently shows.
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(BalasSurat.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                    builder.setView(dialogView);

                    // Initialize the buttons
                    Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);

                    Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                    TextView txtMessage = (TextView)dialogView.findViewById(R.id.txtMessage);
                    TextView txtTitle =(TextView)dialogView.findViewById(R.id.txtTitle);

                    // Create and show the dialog
                    final AlertDialog dialog = builder.create();
                    txtMessage.setText("Apakah anda akan menghapus ?");
                    txtTitle.setText("Konfirmasi Delete");

                    btn_positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes by the row's _id and reloads, which rebuilds the adapter and
                            // resizes the list.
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

            // Picks an icon by file type ignoring case, with "jpg" and "jpeg" sharing one; any
            // unlisted type, and any load error, shows the app icon.
            if (filetype.equalsIgnoreCase("app")) {
                Picasso.with(BalasSurat.this).load(R.drawable.app).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("doc")) {
                Picasso.with(BalasSurat.this).load(R.drawable.doc).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("docx")) {
                Picasso.with(BalasSurat.this).load(R.drawable.docx).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("exe")) {
                Picasso.with(BalasSurat.this).load(R.drawable.exe).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("gif")) {
                Picasso.with(BalasSurat.this).load(R.drawable.gif).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("jpg")||filetype.equalsIgnoreCase("jpeg")) {
                Picasso.with(BalasSurat.this).load(R.drawable.jpg).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("mp3")) {
                Picasso.with(BalasSurat.this).load(R.drawable.mp3).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("pdf")) {
                Picasso.with(BalasSurat.this).load(R.drawable.pdf).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("png")) {
                Picasso.with(BalasSurat.this).load(R.drawable.png).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("ppt")) {
                Picasso.with(BalasSurat.this).load(R.drawable.ppt).error(R.drawable.app).into(imgFile);
            }  else if (filetype.equalsIgnoreCase("rar")) {
                Picasso.with(BalasSurat.this).load(R.drawable.rar).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("txt")) {
                Picasso.with(BalasSurat.this).load(R.drawable.txt).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("xls")) {
                Picasso.with(BalasSurat.this).load(R.drawable.xls).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("xlsx")) {
                Picasso.with(BalasSurat.this).load(R.drawable.xlsx).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("xml")) {
                Picasso.with(BalasSurat.this).load(R.drawable.xml).error(R.drawable.app).into(imgFile);
            } else if (filetype.equalsIgnoreCase("zip")) {
                Picasso.with(BalasSurat.this).load(R.drawable.zip).error(R.drawable.app).into(imgFile);
            } else {
                Picasso.with(BalasSurat.this).load(R.drawable.app).error(R.drawable.app).into(imgFile);
            }
        }
    }

    /**
     * Adapter, list and row count are shared by LoadDataLampiran's background step, which sets the
     * adapter and count, and its onPostExecute, which applies them to the list.
     */
    MyAdapter mySimpleCursorAdapter;
    ListView myList;
    int jumlah = 0;
    /**
     * Reloads the attachments of new_key_id: the query and adapter are built off the UI thread,
     * then onPostExecute installs the adapter and sizes the list container to the row count.
     */
    public class LoadDataLampiran extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(BalasSurat.this);
            pDialog.setMessage("Ambil data");
            // The user may cancel this dialog; the load still finishes and dismisses it.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // The cursor stays open as the adapter's data and is closed in onPostExecute of the
            // next reload, when a new adapter replaces this one.
            Cursor cursor = eoModel.fetchAllFile(new_key_id);
            // The row count is kept for onPostExecute to size the container.
            jumlah = cursor.getCount();

            mySimpleCursorAdapter = new MyAdapter(BalasSurat.this, R.layout.list_detail_lampiran_draft, cursor,
                    new String[] {"filename", "uploaddate", "uploadby"},
                    new int[] {R.id.txtFilename, R.id.txtTanggal, R.id.txtUploded}, 0);



            return null;
        }



        @Override
        protected void onPostExecute(String file_url) {
            // The previous cursor of the list is closed before the new one replaces it.
            if (myList.getAdapter() != null && myList.getAdapter() != mySimpleCursorAdapter) {
                ((MyAdapter) myList.getAdapter()).getCursor().close();
            }
            myList.setAdapter(mySimpleCursorAdapter);
            myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Cursor cursor = (Cursor) myList.getItemAtPosition(position);
                    cursor.getString(cursor.getColumnIndexOrThrow("_id"));


                }


            });


            LinearLayout layout = (LinearLayout)findViewById(R.id.layoutLampiran);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();


            // No rows give 0, one row gives size_layout_attachment plus size_zero, more rows give
            // size_layout_attachment times the count; e.g. with an attachment height of 60 px and
            // 3 rows the container gets 180 px.
            int hLayout = 0;

            if(jumlah==0){
                hLayout = 0;
            }else if(jumlah == 1 ){
                hLayout = getResources().getDimensionPixelSize(R.dimen.size_layout_attachment) + getResources().getDimensionPixelSize(R.dimen.size_zero);
            }else{
                hLayout = getResources().getDimensionPixelSize(R.dimen.size_layout_attachment)*jumlah;
            }

            params.height = hLayout;





            // The new height takes effect only once the params are set back on the layout.
            layout.setLayoutParams(params);
            // dismiss the dialog
            pDialog.dismiss();

        }



    }




}
