/*
 * Shows the documentation files attached to one activity record and lets the user add a camera
 * photo or a picked file, change a file's type and description, or delete it. The starting
 * attachment list and the document-type names arrive as JSON array strings in the launching
 * Intent, and the Intent extras "nomor" and "nip" go into every request. Camera and picker results
 * both come back through onActivityResult, which shows a confirm dialog before anything is sent.
 * Uploads, updates and deletes each queue a Volley POST through PDAMRequest. When the server
 * answers with status "1", the list is rebuilt from the returned "dataLampiran" array by clearing
 * listData and calling getDataLampiran.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMGPSTracker;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMGetrealpath;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

/**
 * The activity extends the AllowMe library's base activity, and that library's builder runs the
 * camera and storage permission prompts in getPhotoFromCamera and allowUpload.
 */
public class RealisasiKegiatan extends AllowMeActivity {

    /**
     * This is the attachment list; loadData gives it a new adapter each time the data is rebuilt.
     */
    ListView lView;
    /**
     * Each map holds one attachment as strings under the keys lat, lon, date, title, keterangan,
     * image, jenis and namaJenis. The adapter, both list click handlers and getDataLampiran share
     * this one list, and getDataLampiran only appends to it.
     */
    ArrayList<HashMap<String, String>> listData;
    /**
     * The launching Intent is kept so that handlers running later can read the "nomor" and "nip"
     * extras at the moment a request is built.
     */
    Intent in;
    /**
     * The tracker is created once in onCreate, and both upload methods read its latitude and
     * longitude when they fill the POST form.
     */
    PDAMGPSTracker gps;

    /**
     * get photo
     */
    final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    final int FILE_FROM_GALLERY_CODE = -1;
    /**
     * This holds the filesystem path of the latest camera or picker result, resolved in
     * onActivityResult. For picked files, the positive button reads this field at click time and
     * passes it to saveLampiranToDatabase.
     */
    String realPath;
    /**
     * This is the path that PDAMHelpers.saveImage returns for the re-saved camera photo; that copy
     * is previewed, uploaded and then deleted.
     */
    String pathInDevice;
    /**
     * Both dialogs are fields because the network callbacks in kirimFileKegiatan and
     * kirimFileLampiran close them after the server answers, long after onActivityResult has
     * returned.
     */
    AlertDialog dialogKirimData, dialogKirimFile;

    View view;
    /**
     * The camera permission is checked before the capture intent is started.
     */
    private String permission = Manifest.permission.CAMERA;
    /**
     * The storage read permission is checked before the file picker is opened.
     */
    private String permissionUpload = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * This holds the document-type names parsed by isiSpinner, and every type spinner adapter
     * reads this same list. A name's position in it is the "jenis" value sent to the server, and a
     * stored "jenis" is used as a spinner position. For example, with names [Foto, Laporan, Nota],
     * choosing Nota sends "2".
     */
    ArrayList<String> languages;

    /**
     * Each tap on a list item assigns the description box of the edit dialog it opens to this
     * field. The camera and picker dialogs use their own local boxes instead.
     */
    EditText edKeterangan;


    /**
     * Builds the screen. It parses the attachments and type names from the Intent, then wires a
     * tap to the edit dialog, a long press to delete and the floating button to adding a file.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realisasi_kegiatan);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Realisasi Kegiatan");
        toolbar.setSubtitle("Daftar file-file dokumentasi kegiatan");
        setSupportActionBar(toolbar);

        /**
         * Initial GPS
         */
        gps = new PDAMGPSTracker(this);

        /**
         * Intialial Listdata
         */
        listData = new ArrayList<HashMap<String, String>>();
        listData.clear();

        in = getIntent();
        // The list is created here before isiSpinner fills it, and before any dialog hands it to a
        // spinner adapter.
        languages = new ArrayList<>();
        // lView must be found before getDataLampiran runs, because that method ends by setting the
        // adapter on it.
        lView = (ListView) findViewById(R.id.listView);

        // The "realisasiKegiatan" extra is a JSON array of attachment objects, and this call both
        // parses it and shows it.
        getDataLampiran(in.getStringExtra("realisasiKegiatan"));

        // The "jenisDokumen" extra is a JSON array of objects whose "nama" values become the type
        // names.
        isiSpinner(in.getStringExtra("jenisDokumen"));

        // A long press asks for confirmation and then deletes the item. The item's "title" is sent
        // as the server's "filename" key, together with the record and user extras.
        lView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
                                           long id) {
                // The item is one of the HashMaps in listData, because the adapter is a
                // SimpleAdapter over that list.
                String nama = (String) ((HashMap) (lView.getItemAtPosition(pos))).get("title");
                hapusFile(in.getStringExtra("nomor"), in.getStringExtra("nip"), nama);
                return true;
            }
        });

        // A tap opens a detail dialog with the item's image, type and description filled in.
        // Saving there sends updateFile.
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HashMap<String, String> obj = (HashMap<String, String>) lView.getItemAtPosition(position);

                String image = obj.get("image");
                String title = obj.get("title");
                String keterangan = obj.get("keterangan");
                // The stored "jenis" must be numeric text because it is used as a spinner index;
                // Integer.parseInt throws NumberFormatException for anything else.
                int jenis = Integer.parseInt(obj.get("jenis"));

                /**
                 * Tampilkan Dialog
                 */
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RealisasiKegiatan.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_detail_file, null);
                dialogBuilder.setView(dialogView);

                Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                Spinner spJenis = (Spinner) dialogView.findViewById(R.id.spJenis);

                // Each dialog gets a new adapter, but the adapter reads the shared languages list.
                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(RealisasiKegiatan.this, languages);
                spJenis.setAdapter(customSpinnerAdapter);
                // The spinner opens on the stored type, so a "jenis" of "1" selects the second
                // name.
                spJenis.setSelection(jenis);

                // This reassigns the shared field, so the field always points at the box of the
                // most recently opened edit dialog.
                edKeterangan = (EditText) dialogView.findViewById(R.id.edKeterangan);
                edKeterangan.setText(keterangan);

                final AlertDialog dialog = dialogBuilder.create();
                dialog.setCanceledOnTouchOutside(false);

                ImageView imgView = (ImageView) dialogView.findViewById(R.id.imgView);
                // The "image" string is loaded by Picasso, which shows the launcher icon while
                // loading and when the load fails.
                Picasso.with(RealisasiKegiatan.this).load(image).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imgView);
                btn_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new type is sent as the spinner position and the description as
                        // typed. The item's title names the file on the server.
                        updateFile(String.valueOf(spJenis.getSelectedItemPosition()), in.getStringExtra("nomor"), in.getStringExtra("nip"), title,
                                edKeterangan.getText().toString());
                        // The dialog closes at once without waiting for the reply; the list
                        // refreshes later in updateFile's response callback.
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

        // The floating button opens a small chooser with one camera option and one file option.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RealisasiKegiatan.this);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_get_file, null);
                dialogBuilder.setView(dialogView);

                final AlertDialog dialog = dialogBuilder.create();

                LinearLayout btnTakeFoto = (LinearLayout) dialogView.findViewById(R.id.btnCamera);
                LinearLayout btnFromGallery = (LinearLayout) dialogView.findViewById(R.id.btnGallery);

                btnTakeFoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chooser closes right after the camera flow starts, so the camera
                        // result is handled in onActivityResult and not here.
                        getPhotoFromCamera();
                        dialog.cancel();
                    }
                });

                btnFromGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens only after the storage permission check in allowUpload
                        // passes.
                        allowUpload();
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

    }


    /**
     * Fills languages with the "nama" of each element of the JSON array text. An element without
     * "nama" is skipped, which shifts the positions of later names. For example,
     * [{"nama":"Foto"},{},{"nama":"Laporan"}] gives [Foto, Laporan], so Laporan sits at position
     * 1.
     */
    private void isiSpinner(String param) {

        /**
         * PECAH ARRAY
         */
        languages.clear();

        JSONArray response = null;
        try {
            response = new JSONArray(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> map;


        for (int i = 0; i < response.length(); i++) {
            try {
                map = new HashMap<String, String>();
                JSONObject list_spk = (JSONObject) response.get(i);


                String nama = list_spk.getString("nama");


                languages.add(nama);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one map to listData for each array element that has all eight keys. If getString
     * throws on any key, the whole element is skipped, because listData.add is only reached after
     * every key has been read. The method ends by calling loadData, so callers that want a fresh
     * list must clear listData first.
     */
    private void getDataLampiran(String param) {
        /**
         * PECAH ARRAY
         */
        JSONArray response = null;
        try {
            response = new JSONArray(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> map;

        // Text that is not a JSON array, such as "null" for a record without files, leaves the list
        // empty.
        for (int i = 0; response != null && i < response.length(); i++) {
            try {
                map = new HashMap<String, String>();
                JSONObject list_spk = (JSONObject) response.get(i);

                // JSONObject.getString also turns numbers into text, so a lat of -7.25 is stored
                // as "-7.25". MySimpleAdapter later parses it back to a double.
                String lat = list_spk.getString("lat");
                String lon = list_spk.getString("lon");
                String date = list_spk.getString("date");
                String title = list_spk.getString("title");
                String keterangan = list_spk.getString("keterangan");
                String image = list_spk.getString("image");

                String jenis = list_spk.getString("jenis");
                String namaJenis = list_spk.getString("namaJenis");

                map.put("lat", lat);
                map.put("lon", lon);
                map.put("date", date);
                map.put("title", title);
                map.put("keterangan", keterangan);
                map.put("image", image);

                map.put("jenis", jenis);
                map.put("namaJenis", namaJenis);

                listData.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This also runs when nothing was parsed, so an empty array shows an empty list instead of
        // leaving old rows on screen.
        loadData();
    }

    /**
     * Creates a new adapter over the same listData each time. The from/to mapping binds only the
     * title, but MySimpleAdapter.getView fills every field itself.
     */
    private void loadData() {
        MySimpleAdapter simpleLVAdapterMyPos = new MySimpleAdapter(
                RealisasiKegiatan.this, listData, R.layout.list_realisasi_kegiatan,
                new String[]{"title"}, new int[]{R.id.txtTitle});
        lView.setAdapter(simpleLVAdapterMyPos);
    }

    /**
     * When the camera permission is missing, the method asks through AllowMe and starts the camera
     * only from the callback, and only if the permission was granted. A denial does nothing. When
     * the permission is already granted, the camera starts directly. Both paths use request code
     * 100, which onActivityResult routes to the camera branch.
     */
    public void getPhotoFromCamera() {
        if (!AllowMe.isPermissionGranted(permission)) {
            /**
             * Handle spesial case for user
             */
            new AllowMe.Builder()
                    .setPermissions(permission)
                    .setRationale("Notif")
                    .setPrimingMessage("Aplikasi ini akan mengakses camera anda.")
                    .setCallback(new AllowMeCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, PermissionResultSet result) {
                            if (result.isGranted(permission)) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                // start the image capture Intent
                                startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
                            }
                        }
                    }).request(69);
        } else {
            /**
             * Tidak masuk ke spesial case
             */
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // start the image capture Intent
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
        }
    }

    /**
     * Request code 100 goes to the camera branch. Any other code with RESULT_OK is treated as a
     * picked file; uploadLampiran uses code 1. Because the camera branch is checked first, a
     * cancelled camera shows "Something wrong in processing!", and the RESULT_CANCELED toast below
     * is only reached for other request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            /**
             * KONDISI SETELAH USER MENGAKSES CAMERA
             */
            // A camera that gives back no data, or only a thumbnail without a file Uri, left no
            // photo to preview or send.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // Below KitKat, the Uri's own path is used, and both of those branches do the same
                // thing. From KitKat on, PDAMGetrealpath resolves the content Uri to a file path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) realPath = data.getData().getPath();
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) realPath = data.getData().getPath();
                else realPath = PDAMGetrealpath.getPathFromURI(RealisasiKegiatan.this, data.getData());

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RealisasiKegiatan.this);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_detail_file, null);
                dialogBuilder.setView(dialogView);

                Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                final EditText edKeterangan = (EditText) dialogView.findViewById(R.id.edKeterangan);

                // The dialog is stored in a field so that kirimFileKegiatan's response callback
                // can close it once the upload has been answered.
                dialogKirimData = dialogBuilder.create();
                dialogKirimData.setCanceledOnTouchOutside(false);

                final ImageView imgView = (ImageView) dialogView.findViewById(R.id.imgView);


                final Spinner spJenis = (Spinner) dialogView.findViewById(R.id.spJenis);
                // The type spinner starts at position 0, so if the user changes nothing, "0" is
                // sent as the type.
                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(this, languages);
                spJenis.setAdapter(customSpinnerAdapter);




                // The upload name comes from the current time in milliseconds; a capture at
                // 1500000000000 ms is named "1500000000000.jpg". This name is both the saved
                // file's name and the "filename" sent to the server.
                final String name = System.currentTimeMillis() + ".jpg";

                // The photo is decoded into a bitmap by PDAMHelpers and saved again under the new
                // name, and pathInDevice keeps the path that saveImage returns.
                Bitmap processedBitmap = PDAMHelpers.ConvertImgToBitmap(realPath);

                pathInDevice = PDAMHelpers.saveImage(this, name, processedBitmap);

                // Once the copy exists, the camera's original file is deleted, so from here on
                // only pathInDevice refers to the photo.
                File file = new File(realPath);
                file.delete();

                // The preview loads the saved copy, not the deleted original.
                Picasso.with(this).load(new File(pathInDevice.trim())).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imgView);

                btn_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A description is required. Text that is empty, only spaces, or "null" in
                        // any letter case shows the toast, and the dialog stays open.
                        if (!edKeterangan.getText().toString().trim().equalsIgnoreCase("")
                                && !edKeterangan.getText().toString().trim().equalsIgnoreCase("null")) {
                            // The dialog stays open while the upload runs; kirimFileKegiatan's
                            // callback closes it and deletes the copy on success.
                            kirimFileKegiatan(String.valueOf(spJenis.getSelectedItemPosition()), pathInDevice, name, in.getStringExtra("nomor"),
                                    in.getStringExtra("nip"), edKeterangan.getText().toString());
                        } else {
                            Toast.makeText(RealisasiKegiatan.this, "MOHON MAAF, KETERANGAN HARU DI ISI TERLEBIH DAHULU",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

                btn_negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling deletes the saved copy so the re-saved photo does not stay on
                        // the device.
                        File file = new File(pathInDevice);
                        file.delete();
                        dialogKirimData.cancel();
                    }
                });
                dialogKirimData.show();
            } else {
                // This is reached whenever the camera result is not RESULT_OK or carries no Uri,
                // including when the user cancels.
                Toast.makeText(this, "Something wrong in processing!", Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == RESULT_OK) {
            /**
             * AMBIL FILE DARI GALERI
             */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) realPath = data.getData().getPath();
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) realPath = data.getData().getPath();
            else  realPath = PDAMGetrealpath.getPathFromURI(RealisasiKegiatan.this, data.getData());


            if (resultCode == RESULT_OK) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RealisasiKegiatan.this);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_detail_file, null);
                dialogBuilder.setView(dialogView);

                Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                final EditText edKeterangan = (EditText) dialogView.findViewById(R.id.edKeterangan);


                // The dialog is stored in a field so that kirimFileLampiran's response callback
                // can close it.
                dialogKirimFile = dialogBuilder.create();
                dialogKirimFile.setCanceledOnTouchOutside(false);

                final ImageView imgView = (ImageView) dialogView.findViewById(R.id.imgView);

                final Spinner spJenis = (Spinner) dialogView.findViewById(R.id.spJenis);
                CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(this, languages);
                spJenis.setAdapter(customSpinnerAdapter);


                // The preview always shows the launcher icon here, because the picked file may not
                // be an image.
                Picasso.with(this).load(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(imgView);

                edKeterangan.setText(pathInDevice);
                btn_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!edKeterangan.getText().toString().trim().equalsIgnoreCase("")
                                && !edKeterangan.getText().toString().trim().equalsIgnoreCase("null")) {
                            // The path sent is the realPath field as it stands when the button is
                            // pressed, and saveLampiranToDatabase checks its size and type before
                            // sending.
                            saveLampiranToDatabase(String.valueOf(spJenis.getSelectedItemPosition()), realPath, edKeterangan.getText().toString());

                        } else {
                            Toast.makeText(RealisasiKegiatan.this, "MOHON MAAF, KETERANGAN HARUS DI ISI TERLEBIH DAHULU",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

                btn_negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the camera cancel, nothing is deleted here, because realPath
                        // points at the file the user picked.
                        dialogKirimFile.cancel();
                    }
                });
                dialogKirimFile.show();
            } else {
                Toast.makeText(this, "Something wrong in processing!", Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == RESULT_CANCELED) {
            // This is only reached for request codes other than 100, since the camera branch
            // handles every result for code 100.
            Toast.makeText(this, "User cancelled image capture", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the camera copy to "saveFileKegiatan". The form holds the file content, record
     * number, user, file name, location, description and type index. The AsyncTask only builds and
     * queues the request: doInBackground returns right away, and Volley runs the request and its
     * callbacks. The progress dialog opened in onPreExecute therefore stays up until one of the
     * callbacks dismisses it, which is why onPostExecute does nothing.
     */
    public void kirimFileKegiatan(final String spJenis, final String fileUrl, final String fileName, final String nomor, final String nip, final String keterangan) {
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(RealisasiKegiatan.this);
                progressDialog.setMessage("Mohon tungu beberapa waktu, proses download sedang berlangsung");
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Download");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> postParams = new HashMap<String, String>();

                // The file content goes into the form as a String produced by PDAMHelpers. The log
                // line below repeats the same conversion and reads the file a second time.
                postParams.put("file", PDAMHelpers.convertFileToByteArray(fileUrl.trim()));

                Log.d("IKI_OK", PDAMHelpers.convertFileToByteArray(fileUrl.trim()));

                postParams.put("nomor", nomor);
                postParams.put("nip", nip);
                postParams.put("filename", fileName);
                // The location is read from the tracker created in onCreate at the moment the
                // request is built, not at the moment the photo was taken.
                postParams.put("lat", String.valueOf(gps.getLatitude()));
                postParams.put("lon", String.valueOf(gps.getLongitude()));
                postParams.put("content", keterangan);

                // The type is the spinner position as text, for example "2" for the third name in
                // languages.
                postParams.put("jenis", spJenis);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "saveFileKegiatan",
                        postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());
                                try {
                                    JSONObject respon = response.getJSONObject("response");
                                    // Only a status of "1", in any letter case, counts as success;
                                    // any other value takes the failure branch.
                                    if (respon.getString("status").equalsIgnoreCase("1")) {

                                        // The list is cleared first because getDataLampiran only
                                        // appends. Without the clear, every attachment would show
                                        // twice.
                                        listData.clear();
                                        getDataLampiran(respon.getString("dataLampiran"));

                                        // On success the list is refreshed, the preview closes,
                                        // and the local copy is deleted, in that order.
                                        dialogKirimData.cancel();

                                        File file = new File(fileUrl);
                                        // The local copy is removed only after the server has
                                        // accepted it; on a failed status it is kept.
                                        file.delete();

                                        Toast.makeText(RealisasiKegiatan.this, "Sukses", Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    } else {

                                        // On a rejected upload the preview still closes, but the
                                        // local copy stays on the device.
                                        dialogKirimData.cancel();
                                        Toast.makeText(RealisasiKegiatan.this, "Gagal", Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    // When "response", "status" or "dataLampiran" is missing, the
                                    // preview dialog stays open, so the user can press send again
                                    // with the same copy.
                                    e.printStackTrace();
                                    Toast.makeText(RealisasiKegiatan.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    progressDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                    // On a network or server error, only the progress dialog closes, so the
                    // preview stays open for a retry.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide the progress dialog
                        Toast.makeText(RealisasiKegiatan.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", error.toString());
                        progressDialog.dismiss();
                    }
                });

                // The request joins the app-wide Volley queue, and Volley delivers both callbacks
                // on the main thread, which is why they can touch views and dialogs directly.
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
        task.execute();

    }

    /**
     * Asks "deleteFileKegiatan" to remove the named file from the record. On status "1" the list
     * is rebuilt from the returned "dataLampiran"; on any other status only a failure toast is
     * shown. Like the upload methods, the AsyncTask only queues the Volley request, and the
     * progress dialog is dismissed in the callbacks.
     */
    public void hapusFileKegiatan(final String nomor, final String nip, final String namaFile) {
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(RealisasiKegiatan.this);
                progressDialog.setMessage("Mohon tungu beberapa waktu....");
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Delete");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                PDAMGPSTracker gps = new PDAMGPSTracker(RealisasiKegiatan.this);
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("nomor", nomor);
                postParams.put("nip", nip);
                postParams.put("filename", namaFile);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "deleteFileKegiatan",
                        postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());
                                try {
                                    JSONObject respon = response.getJSONObject("response");
                                    if (respon.getString("status").equalsIgnoreCase("1")) {

                                        // The list is cleared first because getDataLampiran only
                                        // appends; without the clear the old rows would stay next
                                        // to the new ones.
                                        listData.clear();
                                        getDataLampiran(respon.getString("dataLampiran"));

                                        progressDialog.dismiss();
                                        Toast.makeText(RealisasiKegiatan.this, "Sukses menhhapus Data", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(RealisasiKegiatan.this, "Gagal Menghapus Data", Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(RealisasiKegiatan.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    progressDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide the progress dialog
                        Toast.makeText(RealisasiKegiatan.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", error.toString());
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
            protected void onPostExecute(Void result) {
            }
        };
        task.execute();

    }


    /**
     * Sends a new type index and description for an existing file to "updateFileKegiatan", using
     * the file name as the key. No file content is sent. On status "1" the list is rebuilt from
     * the returned "dataLampiran" so the edited row shows its new values.
     */
    public void updateFile(final String spJenis, final String nomor, final String nip, final String namaFile, final String keterangan) {
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(RealisasiKegiatan.this);
                progressDialog.setMessage("Mohon tungu beberapa waktu....");
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Delete");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                PDAMGPSTracker gps = new PDAMGPSTracker(RealisasiKegiatan.this);
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("nomor", nomor);
                postParams.put("nip", nip);
                postParams.put("filename", namaFile);
                postParams.put("keterangan", keterangan);
                postParams.put("jenis", spJenis);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "updateFileKegiatan",
                        postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());
                                try {
                                    JSONObject respon = response.getJSONObject("response");
                                    if (respon.getString("status").equalsIgnoreCase("1")) {

                                        // The list is rebuilt in the same clear-then-append way as
                                        // after an upload.
                                        listData.clear();
                                        getDataLampiran(respon.getString("dataLampiran"));

                                        Toast.makeText(RealisasiKegiatan.this, "Sukses menyimpan Data", Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    } else {
                                        Toast.makeText(RealisasiKegiatan.this, "Gagal Menghapus Data", Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(RealisasiKegiatan.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    progressDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide the progress dialog
                        Toast.makeText(RealisasiKegiatan.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", error.toString());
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
            protected void onPostExecute(Void result) {
            }
        };
        task.execute();

    }

    /**
     * Shows a confirmation dialog before a delete. Only "Hapus" sends the request; "Batal" closes
     * the dialog and sends nothing.
     */
    private void hapusFile(final String nomor, final String nip, final String namaFile) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RealisasiKegiatan.this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        dialogBuilder.setView(dialogView);

        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        txtMessage.setText("Apakah anda akan menghapus file ?");
        txtTitle.setText("Konfirmasi");

        btn_positive.setText("Hapus");
        btn_negative.setText("Batal");

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right after the request is queued; the list refreshes when the
                // server answers.
                hapusFileKegiatan(nomor, nip, namaFile);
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
     * Works the same way as getPhotoFromCamera, but for the storage read permission. The picker
     * opens only once that permission is granted, and a denial leaves the screen as it is.
     */
    void allowUpload() {
        if (!AllowMe.isPermissionGranted(permissionUpload)) {
            /**
             * Handle spesial case for user
             */
            new AllowMe.Builder()
                    .setPermissions(permissionUpload)
                    .setRationale("I need read access to contacts for the demo")
                    .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                    .setCallback(new AllowMeCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, PermissionResultSet result) {
                            if (result.isGranted(permissionUpload)) {
                                uploadLampiran();
                            }
                        }
                    }).request(69);
        } else {
            /**
             * Tidak masuk ke spesial case
             */
            uploadLampiran();
        }
    }

    /**
     * Opens the system chooser for any openable content of any MIME type. Request code 1 sends the
     * result to the picked-file branch of onActivityResult. If no app can handle the intent, a
     * toast asks the user to install a file manager.
     */
    public void uploadLampiran() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "PILIH FILE YANG AKAN DIUPLOAD"), 1);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "MOHON INSTALL FILE MANAGER.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the file's size first and its type second, then sends it. Because of this order, an
     * oversized file of any type only ever gets the size message. The limit is 5120 in the unit
     * PDAMHelpers.GetFileSize returns, and the message shown on failure calls this 5 Mb.
     */
    void saveLampiranToDatabase(String spJenis, String realPath, String keterangan) {
        /**
         * PROSES MENYIMPAN FILE
         */

        if (PDAMHelpers.GetFileSize(realPath) <= 5120) {
            /**
             * CEK JENIS FILE
             */
            String jenis = PDAMHelpers.getMimeType(realPath);
            // Eleven types are accepted, and the value from getMimeType is compared without regard
            // to letter case, so both "PDF" and "pdf" pass. Anything else is refused with a toast
            // that names the type.
            if (jenis.equalsIgnoreCase("jpg")
                    || jenis.equalsIgnoreCase("jpeg")
                    || jenis.equalsIgnoreCase("png")
                    || jenis.equalsIgnoreCase("doc")
                    || jenis.equalsIgnoreCase("docx")
                    || jenis.equalsIgnoreCase("xls")
                    || jenis.equalsIgnoreCase("xlsx")
                    || jenis.equalsIgnoreCase("pdf")
                    || jenis.equalsIgnoreCase("zip")
                    || jenis.equalsIgnoreCase("txt")
                    || jenis.equalsIgnoreCase("rar")) {
                /**
                 * KALAU CEK YES
                 */

                kirimFileLampiran(spJenis, realPath, realPath.substring(realPath.lastIndexOf("/") + 1), in.getStringExtra("nomor"), in.getStringExtra("nip"), keterangan);
            } else {
                /**
                 * KALAU CEK NO
                 */
                Toast.makeText(
                        RealisasiKegiatan.this,
                        "Jenis file *." + jenis + " tidak dijinkan untuk di upload",
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(
                    RealisasiKegiatan.this,
                    "Mohon maaf file yang di upload tidak leboh dari 5 Mb", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads a picked file to "saveFileKegiatan" with the same form keys as kirimFileKegiatan. It
     * differs in three ways: it closes dialogKirimFile, it never deletes the source file, and a
     * non-"1" status closes the dialogs without any toast.
     */
    public void kirimFileLampiran(final String spJenis, final String filePath, final String namaFile,
                                  final String nmr, final String nip, final String keterangan) {
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(RealisasiKegiatan.this);
                pDialog.setMessage("Mohon tungu beberapa waktu, proses download sedang berlangsung");
                pDialog.setCancelable(false);
                pDialog.setTitle("Proses Download");
                pDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> postParams = new HashMap<String, String>();

                // The picked file is read whole into the form value here, and the log line below
                // reads it a second time.
                postParams.put("file", PDAMHelpers.convertFileToByteArray(filePath.trim()));

                Log.d("IKI_OK", PDAMHelpers.convertFileToByteArray(filePath.trim()));

                postParams.put("nomor", nmr);
                postParams.put("nip", nip);
                postParams.put("filename", namaFile);
                postParams.put("lat", String.valueOf(gps.getLatitude()));
                postParams.put("lon", String.valueOf(gps.getLongitude()));
                postParams.put("content", keterangan);
                postParams.put("jenis", spJenis);


                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "saveFileKegiatan",
                        postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());
                                try {
                                    JSONObject respon = response.getJSONObject("response");
                                    if (respon.getString("status").equalsIgnoreCase("1")) {

                                        /**
                                         * HAPUS DATA
                                         */
                                        listData.clear();
                                        getDataLampiran(respon.getString("dataLampiran"));

                                        // On success the confirm dialog closes after the list has
                                        // been rebuilt.
                                        dialogKirimFile.cancel();
                                        pDialog.dismiss();

                                        Toast.makeText(RealisasiKegiatan.this, "Sukses menyimpan Data", Toast.LENGTH_SHORT).show();


                                    } else {
                                        // On a rejected status both dialogs close without any
                                        // message.
                                        dialogKirimFile.cancel();
                                        pDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(RealisasiKegiatan.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    pDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide the progress dialog
                        Toast.makeText(RealisasiKegiatan.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", error.toString());
                        pDialog.dismiss();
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
        };
        task.execute();

    }


    /**
     * Keeps its own reference to the item list so that getView can fill every field of a row, not
     * only the title that the SimpleAdapter mapping binds.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context,
                               ArrayList<HashMap<String, String>> items, int resource,
                               String[] from, int[] to) {
            super(context, items, resource, from, to);
            // This is the same list object as listData, so clearing listData empties this
            // adapter's data too.
            this.results = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // A recycled row is reused as it is. Every text and image in it is set again below, so
            // no values from an earlier item remain visible.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) (getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                v = vi.inflate(R.layout.list_realisasi_kegiatan, null);
            }

            final TextView txtAlamat = (TextView) v
                    .findViewById(R.id.txtAlamat);
            final TextView txtDate = (TextView) v
                    .findViewById(R.id.txtDate);
            final TextView txtTitle = (TextView) v
                    .findViewById(R.id.txtTitle);
            final TextView txtKeterangan = (TextView) v
                    .findViewById(R.id.txtKeterangan);
            final TextView txtNamaJenis = (TextView) v
                    .findViewById(R.id.txtJenis);


            // The stored coordinates must be numeric text; Double.parseDouble throws
            // NumberFormatException for anything else.
            double sLat = Double.parseDouble(results.get(position).get("lat"));
            double sLon = Double.parseDouble(results.get(position).get("lon"));
            String sDate = results.get(position).get("date");
            String sTitle = results.get(position).get("title");
            String sKeterangan = results.get(position).get("keterangan");
            String image = results.get(position).get("image");
            String s = results.get(position).get("jenis");

            String namaJenis = results.get(position).get("namaJenis");

            final ImageView imgFile = (ImageView) v.findViewById(R.id.imgView);
            final ImageView imgType = (ImageView) v.findViewById(R.id.imgType);

            // The type icon is chosen from the type string that PDAMHelpers.getMimeType returns
            // for the "image" value. Any value not listed falls back to the generic app icon.
            String filetype = PDAMHelpers.getMimeType(results.get(position).get("image"));
            if (filetype.equalsIgnoreCase("app")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.app).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("doc")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.doc).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("docx")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.docx).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("exe")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.exe).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("gif")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.gif).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("jpg") || filetype.equalsIgnoreCase("jpeg")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.jpg).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("mp3")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.mp3).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("pdf")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.pdf).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("png")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.png).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("ppt")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.ppt).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("rar")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.rar).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("txt")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.txt).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("xls")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.xls).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("xlsx")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.xlsx).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("xml")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.xml).error(R.drawable.app).into(imgType);
            } else if (filetype.equalsIgnoreCase("zip")) {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.zip).error(R.drawable.app).into(imgType);
            } else {
                Picasso.with(RealisasiKegiatan.this).load(R.drawable.app).error(R.drawable.app).into(imgType);
            }
            // The thumbnail is loaded from the same "image" value. Picasso shows bg_not_image
            // while loading and when the load fails, for example for a file that is not an image.
            Picasso.with(RealisasiKegiatan.this).load(image).placeholder(R.drawable.bg_not_image).error(R.drawable.bg_not_image).into(imgFile);

            // The coordinates are shown as "lat,lon"; a lat of -7.25 and a lon of 112.75 give
            // "-7.25,112.75".
            txtAlamat.setText(sLat + "," + sLon);
            txtDate.setText(sDate);
            txtTitle.setText(sTitle);
            txtKeterangan.setText(sKeterangan);
            txtNamaJenis.setText(namaJenis);

            return v;

        }

    }


    /**
     * Shows the type names in the dialog spinners. The spinner position of a name is the type
     * index that the rest of the activity sends and stores.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private ArrayList<String> asr;
        private final Context activity;

        public CustomSpinnerAdapter(Context context, ArrayList<String> asr) {
            // The adapter keeps the list it is given, not a copy, so it shows whatever is in that
            // list when it draws.
            this.asr = asr;
            activity = context;
        }

        @Override
        public int getCount() {
            return asr.size(); //returns total of items in the list
        }

        @Override
        public Object getItem(int i) {
            return asr.get(i); //returns list item at the specified position
        }

        @Override
        public long getItemId(int i) {
            // The id is the position itself, so id and position always agree, and the callers send
            // the position.
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on every call and convertView is ignored, which keeps the
            // drop-down rows simple.
            TextView txt = new TextView(RealisasiKegiatan.this);
            txt.setPadding(12, 12, 12, 12);
            txt.setTextSize(14);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setText(asr.get(position));
            txt.setTextColor(Color.parseColor("#444444"));

            return txt;
        }

        // This funtion called for each row ( Called data.size() times )
        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            // This is the closed spinner view, a single line with a down arrow drawn on its right
            // side.
            TextView txt = new TextView(RealisasiKegiatan.this);
            txt.setGravity(Gravity.CENTER_VERTICAL);
            txt.setPadding(10, 2, 2, 2);
            txt.setTextSize(14);
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down, 0);

            txt.setText(asr.get(i));
            txt.setTextColor(Color.parseColor("#444444"));
            return txt;
        }

    }

}
