/*
 * Shows one detail record passed in as a JSON string under the "dataDetail" extra. onCreate parses
 * it, fills the header text views and two circular photos, and builds the participant list through
 * getDataPeserta and loadData. It then sizes the participant container from the "jPeserta" count.
 * The two realisation buttons each post the record number and the stored NIP to a server endpoint
 * through the app's request queue. On a status of "1" they open the matching realisation screen,
 * otherwise they show a toast. The nomor and listData fields are filled in onCreate and read later
 * by the click handlers and the adapter.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMGPSTracker;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

public class DetailSPPD extends AppCompatActivity {

    /**
     * imgPerintah shows the photo keyed by the record's "nipPejabat" value, and imgKetua the one
     * keyed by "leader".
     */
    ImageView imgPerintah, imgKetua;
    /**
     * Holds the parsed "dataDetail" extra; it stays null if the JSONObject constructor throws a
     * JSONException.
     */
    JSONObject respon;
    ListView lView;
    TextView
            txtNamaDirAd, txtJabatanDirAd, txtLama, txtTglMulai, txtTglSelesai, txtKendaraan,
            txtTujuan, txtTujuanPerjalanan, txtKeterangan, txtNamaLeader, txtJabatanLeader;

    /**
     * nomor comes from "noRab" and is sent as "nomor" by both server requests. If parsing stops
     * before that key, nomor stays null and the requests carry a null value.
     */
    String nomor, realisasiKegiatan, realisasiBiaya;
    /**
     * One map per participant with the keys "nama", "jabatan" and "nip". MySimpleAdapter keeps
     * this same list reference, so the two always hold the same entries.
     */
    ArrayList<HashMap<String, String>> listData;
    /**
     * Read from "jPeserta" rather than counted from listData, so the container height can differ
     * from the number of rows actually parsed.
     */
    int jumlahPeserta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.activity_detail_surat_sppd);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        imgPerintah = (ImageView) findViewById(R.id.imgPerintah);

        listData    = new ArrayList<>();
        lView       = (ListView) findViewById(R.id.listView);

        listData.clear();

        imgKetua = (ImageView) findViewById(R.id.imgKetua);
        txtNamaDirAd = (TextView) findViewById(R.id.txtNamaDirAd);
        txtJabatanDirAd = (TextView) findViewById(R.id.txtJabatanDirAd);
        txtLama = (TextView) findViewById(R.id.txtLama);

        txtTglMulai = (TextView) findViewById(R.id.txtTglMulai);
        txtTglSelesai = (TextView) findViewById(R.id.txtTglSelesai);
        txtKendaraan = (TextView) findViewById(R.id.txtKendaraan);
        txtTujuan = (TextView) findViewById(R.id.txtTujuan);

        txtTujuanPerjalanan = (TextView) findViewById(R.id.txtTujuanPerjalanan);
        txtKeterangan = (TextView) findViewById(R.id.txtKeterangan);
        txtNamaLeader = (TextView) findViewById(R.id.txtNamaLeader);
        txtJabatanLeader = (TextView) findViewById(R.id.txtJabatanLeader);

        Intent intent = getIntent();
        // All fields are read in one try block. The first missing or ill-typed key stops the rest,
        // and the exception is only printed. Fields after that key keep their layout text, and
        // jumlahPeserta stays 0.
        try {

            // getStringExtra returns null when the extra is absent. Only a JSONException is caught
            // by this block.
            respon = new JSONObject(intent.getStringExtra("dataDetail"));
            toolbar.setTitle("Surat Perintah Perjalanan Dinas");
            // The same "noRab" value serves as the toolbar subtitle and as the request key nomor.
            toolbar.setSubtitle(respon.getString("noRab"));

            nomor = respon.getString("noRab");

            // The photo URL is URL_FILE followed by the NIP and ".jpg"; for a NIP of 123 that is
            // URL_FILE + "123.jpg". A failed load shows the launcher icon, and PDAMCircleImage
            // reshapes the bitmap before display.
            Picasso.with(this)
                    .load(PDAMConstants.URL_FILE + respon.getString("nipPejabat") + ".jpg")
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgPerintah);


            Picasso.with(this)
                    .load(PDAMConstants.URL_FILE + respon.getString("leader") + ".jpg")
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgKetua);

            txtNamaDirAd.setText(respon.getString("namaPejabat"));
            txtJabatanDirAd.setText(respon.getString("pejabat"));
            txtLama.setText(respon.getString("lama"));
            txtTglMulai.setText(respon.getString("tglMulai"));
            txtTglSelesai.setText(respon.getString("tglPulang"));
            txtKendaraan.setText(respon.getString("angkut"));
            txtTujuan.setText(respon.getString("tujuan"));
            txtTujuanPerjalanan.setText(respon.getString("kepentingan"));
            txtKeterangan.setText(respon.getString("keterangan"));
            txtNamaLeader.setText(respon.getString("nama_leader"));
            txtJabatanLeader.setText(respon.getString("jabatan_leader"));
            // The participant list is parsed and bound to the ListView here. Rows are therefore
            // present even if a later key such as "jPeserta" is missing and aborts the block.
            getDataPeserta(respon.getString("peserta"));
            // org.json's getInt also accepts a numeric string such as "3". A non-numeric value
            // throws, and realisasiKegiatan and realisasiBiaya are then never read.
            jumlahPeserta = respon.getInt("jPeserta");

            realisasiKegiatan   = respon.getString("realisasiKegiatan");
            realisasiBiaya      = respon.getString("realisasiBiaya");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPeserta);
        LinearLayout btnRealisasiKegiatan = (LinearLayout) findViewById(R.id.btnRealisasiKegiatan);
        // Both realisation buttons only start a request. The next screen opens later, from the
        // response callback.
        btnRealisasiKegiatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getKegiatan();
            }
        });

        LinearLayout btnRealisasiBiaya = (LinearLayout) findViewById(R.id.btnRealisasiBiaya);
        btnRealisasiBiaya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kirimRealisasiBiaya();
            }
        });

        // The cast holds only while layoutPeserta sits inside a LinearLayout; another parent type
        // gives a ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();

        // Height of the participant list grows with the number of participants
        int hLayout = (jumlahPeserta == 0) ? 0 : getResources().getDimensionPixelSize(R.dimen.size_layout_peserta) * jumlahPeserta;

        // Example: if size_layout_peserta resolves to 60 px and jPeserta is 3, the height is 180
        // px. A count of 0 gives height 0, so the container takes no space.
        params.height = hLayout;
        layout.setLayoutParams(params);

    }

    /**
     * Turns the "peserta" JSON array string into listData entries. An unparsable string leaves
     * response null and adds nothing. An element missing "nama", "jabatan" or "nip" is skipped on
     * its own, and the loop goes on with the next index.
     */
    private void getDataPeserta(String param) {

        JSONArray response = null;

        try {
            response = new JSONArray(param);
        } catch (JSONException e){
            e.printStackTrace();
        }

        if (response != null) {
            for (int i = 0; i < response.length(); i++) {
                try {

                    HashMap<String, String> map = new HashMap<>();
                    JSONObject list_spk = (JSONObject) response.get(i);

                    String nama     = list_spk.getString("nama");
                    String jabatan  = list_spk.getString("jabatan");
                    String nip      = list_spk.getString("nip");

                    map.put("nama", nama);
                    map.put("jabatan", jabatan);
                    map.put("nip", nip);
                    listData.add(map);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs whether or not parsing succeeded, so the ListView always gets an adapter, possibly
        // over an empty list.
        loadData();

    }

    /**
     * Builds a new adapter on each call. The from/to mapping binds only "nama", but getView below
     * fills every view itself, so that mapping does not affect the rows shown.
     */
    private void loadData() {

        MySimpleAdapter adapter = new MySimpleAdapter(this, listData, R.layout.list_peserta,new String[] {"nama"}, new int[] {R.id.txtNama});
        lView.setAdapter(adapter);

    }

    /**
     * Inner class, so getView can use the activity's getSystemService and DetailSPPD.this for
     * Picasso.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            // results is the list passed in, which is listData here; getView indexes it by
            // position.
            this.results = data;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            View v = view;
            if(v == null){
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_peserta, null);
            }

            final TextView txtNama      = (TextView)v.findViewById(R.id.txtNama);
            final TextView txtJabatan   = (TextView)v.findViewById(R.id.txtJabatan);

            String sNama       = results.get(position).get("nama");
            String sJabatan    = results.get(position).get("jabatan");
            String sNip        = results.get(position).get("nip");

            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgPeserta);

            // The placeholder shows while the photo downloads, which keeps a recycled row's old
            // photo from showing meanwhile. A failed load falls back to the same icon.
            Picasso.with(DetailSPPD.this)
                    .load(PDAMConstants.URL_FILE + sNip + ".jpg")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);

            txtNama.setText(sNama);
            txtJabatan.setText(sJabatan);

            return v;
        }

    }

    /**
     * Fetches cost-realisation data for nomor and opens RealisasiBiaya on success. doInBackground
     * only builds and enqueues a Volley request and returns at once. The dialog is therefore
     * dismissed in the Volley callbacks, which run on the main thread, not in onPostExecute.
     */
    public void kirimRealisasiBiaya() {
        new AsyncTask<Void, Integer, Void>() {

            // Each task has its own dialog, created in onPreExecute and closed by whichever
            // callback runs.
            android.app.ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(DetailSPPD.this);
                progressDialog.setMessage("Mohon tungu beberapa waktu.....");
                // The dialog can't be cancelled by the user, so each callback branch must dismiss
                // it or it stays on screen.
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Simpan");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("nomor", nomor);
                // The NIP value is the one stored under key "NIP" and read via
                // PDAMHelpers.SF_GetValue. The same lookup is repeated for the intent below.
                postParams.put("nip", PDAMHelpers.SF_GetValue(DetailSPPD.this, "NIP"));

                // Posts nomor and nip to URL_PUBLIC + "getRealisasiBiaya". The listener expects a
                // JSON body with a "response" object inside it.
                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST, PDAMConstants.URL_PUBLIC + "getRealisasiBiaya", postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());

                                try {

                                    JSONObject respon = response.getJSONObject("response");
                                    // Any status other than "1", compared without regard to case,
                                    // is treated as failure, and the server's "message" is shown
                                    // instead.
                                    if(respon.getString("status").equalsIgnoreCase("1")) {

                                        Intent myIntent = new Intent(DetailSPPD.this, RealisasiBiaya.class);
                                        myIntent.putExtra("nomor", nomor);
                                        myIntent.putExtra("nip", PDAMHelpers.SF_GetValue(DetailSPPD.this, "NIP"));
                                        // The realisasiBiaya passed on is taken from this
                                        // response, not from the field parsed in onCreate.
                                        myIntent.putExtra("realisasiBiaya", respon.getString("realisasiBiaya"));
                                        startActivity(myIntent);
                                        progressDialog.dismiss();

                                    } else {
                                        Toast.makeText(DetailSPPD.this, respon.getString("message"), Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(DetailSPPD.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    progressDialog.dismiss();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(DetailSPPD.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                        progressDialog.dismiss();
                    }
                });

                // The request runs on the shared queue from PDAMAppController, so it outlives this
                // task, which has already finished when the reply arrives.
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

    /**
     * Same flow as kirimRealisasiBiaya, but posts to "getFileKegiatan" and opens
     * RealisasiKegiatan. It passes on the response's "dataLampiran" and "jenis" values together
     * with nomor and nip.
     */
    public void getKegiatan() {
        new AsyncTask<Void, Integer, Void>() {

            android.app.ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(DetailSPPD.this);
                progressDialog.setMessage("Mohon tungu beberapa waktu....");
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Konfirmasi");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // The tracker instance is created on the background thread and not kept.
                new PDAMGPSTracker(DetailSPPD.this);

                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("nomor", nomor);
                postParams.put("nip", PDAMHelpers.SF_GetValue(DetailSPPD.this, "NIP"));

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST, PDAMConstants.URL_PUBLIC + "getFileKegiatan", postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());

                                try {
                                    JSONObject respon = response.getJSONObject("response");

                                    // On success, "dataLampiran" and "jenis" must both be present;
                                    // if either is missing, the catch below runs and no screen
                                    // opens.
                                    if(respon.getString("status").equalsIgnoreCase("1")) {

                                        Intent myIntent = new Intent(DetailSPPD.this, RealisasiKegiatan.class);
                                        myIntent.putExtra("realisasiKegiatan", respon.getString("dataLampiran"));
                                        myIntent.putExtra("jenisDokumen", respon.getString("jenis"));
                                        myIntent.putExtra("nomor", nomor);
                                        myIntent.putExtra("nip", PDAMHelpers.SF_GetValue(DetailSPPD.this, "NIP"));
                                        startActivity(myIntent);

                                        progressDialog.dismiss();

                                    } else {
                                        // Unlike the cost request, a non-"1" status here shows a
                                        // fixed message and ignores any server text.
                                        Toast.makeText(DetailSPPD.this, "Gagal Ambil Data", Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(DetailSPPD.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    progressDialog.dismiss();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(DetailSPPD.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                        progressDialog.dismiss();
                    }
                });
                // Enqueued the same way as the cost request, so both flows share the queue and its
                // callback thread.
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


}
