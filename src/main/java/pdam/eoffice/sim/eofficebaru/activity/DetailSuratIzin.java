/*
 * Shows one leave request passed in through Intent extras, lists its verifiers, and lets the user
 * delete the request on the server. onCreate fills the header text views from the extras and sizes
 * the verifier panel from the jumlahVerifikator count. It then parses the jsonVerifikator array
 * into listData, which MySimpleAdapter draws one row at a time. The FAB opens a confirmation
 * dialog, and confirming calls deleteIzinToServer, which POSTs nomor to URL_PUBLIC + "deleteCuti".
 * On a success reply it sets REFRESH_STATUS to "1" and finishes. The nomor and progressDialog
 * fields are shared between onCreate, the dialog, the async task and the Volley listeners.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

public class DetailSuratIzin extends AppCompatActivity {

    TextView txtNomor,txtTglSelesai,txtTglMulai,txtJenisCuti,txtAlamat,txtKeterangan;
    /**
     * Set once in onCreate from the "nomor" extra; the confirmation message and the delete request
     * body both read it.
     */
    String nomor;
    /**
     * One map per verifier with the keys nip, nama_lengkap, keterangan, alasan, verifikasi_date
     * and status; getDataPeserta fills it and MySimpleAdapter reads it by position.
     */
    ArrayList<HashMap<String, String>> listData;
    ListView lView;
    /**
     * Created in onPreExecute and dismissed by whichever Volley listener runs, so it lives on the
     * activity rather than the task.
     */
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_surat_izin);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent in = getIntent();
        nomor = in.getStringExtra("nomor");
        String periode = in.getStringExtra("periode");
        String tanggal = in.getStringExtra("tanggal");
        String tanggal_mulai = in.getStringExtra("tanggal_mulai");
        String bulan_mulai = in.getStringExtra("bulan_mulai");
        String tanggal_selesai = in.getStringExtra("tanggal_selesai");
        String bulan_selesai = in.getStringExtra("bulan_selesai");
        String alamat_cuti = in.getStringExtra("alamat_cuti");
        String keterangan = in.getStringExtra("keterangan");
        String jenis_ijin = in.getStringExtra("jenis_ijin");
        String jumlahVerifikator = in.getStringExtra("jumlahVerifikator");

        toolbar.setTitle("Detail Cuti");
        toolbar.setSubtitle("Pengajuan Cuti Pegawai");

        listData = new ArrayList<>();
        lView = (ListView) findViewById(R.id.listView);
        listData.clear();

        txtNomor = (TextView)findViewById(R.id.txtNomor);
        txtTglMulai = (TextView)findViewById(R.id.txtTglMulai);
        txtTglSelesai = (TextView)findViewById(R.id.txtTglSelesai);
        txtAlamat = (TextView)findViewById(R.id.txtAlamat);
        txtKeterangan = (TextView)findViewById(R.id.txtKeterangan);
        txtJenisCuti = (TextView)findViewById(R.id.txtJenisCuti);

        txtNomor.setText(nomor);
        // Each date is shown as the day extra, a space, then the month extra; a missing extra
        // prints as "null" through string concatenation.
        txtTglMulai.setText(tanggal_mulai+" "+bulan_mulai);
        txtTglSelesai.setText(tanggal_selesai+" "+bulan_selesai);
        txtAlamat.setText(alamat_cuti);
        txtKeterangan.setText(keterangan);
        txtJenisCuti.setText(jenis_ijin);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens the delete confirmation for the current nomor; nothing is sent until
                // the user confirms.
                saveIzin(nomor);
            }
        });



        LinearLayout layout = (LinearLayout)findViewById(R.id.layoutPeserta);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout.getLayoutParams();
        // The extra must be a decimal integer string, otherwise parseInt throws
        // NumberFormatException and onCreate fails.
        int jumlah = Integer.parseInt(jumlahVerifikator);
        // Each verifier row gets the dimen height plus 20 px, so a 60 px dimen with 3 verifiers
        // gives (60+20)*3 = 240 px; a count of 0 collapses the panel to height 0.
        params.height = (jumlah ==0)? 0:(getResources().getDimensionPixelSize(R.dimen.size_layout_peserta)+20)*jumlah;
        layout.setLayoutParams(params);
        getDataPeserta(in.getStringExtra("jsonVerifikator"));

    }

    /**
     * Turns the JSON text into listData rows and then binds the list; it must run after listData
     * and lView are set in onCreate.
     */
    private void getDataPeserta(String param){

        JSONArray response = null;
        try {
            response = new JSONArray(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i=0;i<response.length();i++){
            HashMap<String, String> map = new HashMap<>();
            JSONObject list_spk = null;
            try {
                // Each element must be an object with all six keys; a missing key throws
                // JSONException, caught below, which drops only that verifier while the rest still
                // load.
                list_spk = (JSONObject)  response.get(i);
                String nip = list_spk.getString("nip");
                String nama_lengkap = list_spk.getString("nama_lengkap");
                String keterangan = list_spk.getString("keterangan");
                String alasan = list_spk.getString("alasan");
                String verifikasi_date = list_spk.getString("verifikasi_date");
                String status = list_spk.getString("status");
                map.put("nip",nip);
                map.put("nama_lengkap",nama_lengkap);
                map.put("keterangan",keterangan);
                map.put("alasan",alasan);
                map.put("verifikasi_date",verifikasi_date);
                map.put("status",status);
                listData.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        loadData();
    }

    private void loadData(){
        // The from/to mapping covers only nama_lengkap, but MySimpleAdapter.getView overrides the
        // row binding and sets every field itself.
        MySimpleAdapter adapter = new MySimpleAdapter(DetailSuratIzin.this, listData,
                R.layout.list_verifikator, //Layout untuk tiap item list
                new String[]{"nama_lengkap"}, //Mapping nama dari Array Hashmap
                new int[]{R.id.txtNamaLengkap});  //Resource Id dimana akan kita set valuenya. Di sini kita set di TextView
        lView.setAdapter(adapter);
    }

    /**
     * Builds the custom confirmation dialog; despite the method name, the positive button triggers
     * deletion.
     */
    private void saveIzin(String nomor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratIzin.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);

        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        final AlertDialog dialog = builder.create();



        txtMessage.setText("Apakah anda akan menghapus ijin dengan nomor " + nomor + "?");
        txtTitle.setText("Konfirmasi");

        btn_positive.setText("Hapus");
        btn_negative.setText("Batal");

        btn_positive.setOnClickListener(new View.OnClickListener(){

                                            @Override
                                            public void onClick (View v){
                                                // Starts the request and closes the dialog at once;
                                                // the outcome is shown later by the request
                                                // listeners.
                                                deleteIzinToServer();
                                                dialog.cancel();
                                            }
                                        }

        );

        btn_negative.setOnClickListener(new View.OnClickListener(){

                                            @Override
                                            public void onClick (View v){
                                                dialog.cancel();
                                            }
                                        }

        );
        dialog.show();
    }

    /**
     * doInBackground only builds and enqueues the request, so onPostExecute runs before any reply
     * and is empty; all result handling and dialog dismissal happen in the two listeners.
     */
    public void deleteIzinToServer()
    {
        new AsyncTask<Void, Integer, Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(DetailSuratIzin.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                // Non-cancelable so the user cannot leave the wait early; only a listener
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("nomor",nomor);
                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,PDAMConstants.URL_PUBLIC+"deleteCuti", postParams,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL_KIRIM_EOFFICE ", response.toString());
                                try {
                                    JSONObject respon = response.getJSONObject("response");
                                    // Success is the string "1" compared without case; any other
                                    // value shows the server's msg and keeps the screen open.
                                    if (respon.getString("success").equalsIgnoreCase("1")){
                                        progressDialog.dismiss();
                                        Toast.makeText(DetailSuratIzin.this,respon.getString("msg"),Toast.LENGTH_LONG).show();
                                        // The REFRESH_STATUS flag is set to "1" before finish() so
                                        // it is already stored when this screen closes.
                                        PDAMHelpers.SF_SetValue(DetailSuratIzin.this,PDAMConstants.REFRESH_STATUS,"1");
                                        finish();
                                    }else{
                                        Toast.makeText(DetailSuratIzin.this,respon.getString("msg"),Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    // A reply without response, success or msg lands here: the
                                    // progress dialog closes and the user sees no message.
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors only close the progress dialog, leaving the
                        // request in place with no message.
                        progressDialog.dismiss();
                    }
                });
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void result) {

            }

        }.execute();

    }

    /**
     * Binds each row by hand from its own list reference instead of using SimpleAdapter's from/to
     * mapping.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context,
                               ArrayList<HashMap<String, String>> data, int resource,
                               String[] from, int[] to) {
            super(context, data, resource, from, to);
            // Same list object passed to super, so rows added to listData are visible here by
            // position.
            results =data;
        }
        public View getView(int position, View view, ViewGroup parent) {
            View v=view;
            // Reuses the recycled row when one is given and inflates list_verifikator only for a
            // new row.
            if (v==null) {
                LayoutInflater inflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_verifikator, null);
            }

            TextView txtNamaLengkap = (TextView)v.findViewById(R.id.txtNamaLengkap);
            TextView txtKeterangan = (TextView)v.findViewById(R.id.txtKeterangan);
            TextView txtVerifikasi = (TextView)v.findViewById(R.id.txtVerifikasi);
            // Every key is read with a plain get; a row map missing a key gives null, and
            // verifikasi_date or status null would throw in the comparisons below.
            String nama_lengkap = results.get(position).get("nama_lengkap");
            String keterangan = results.get(position).get("keterangan");
            String alasan = results.get(position).get("alasan");
            String verifikasi_date = results.get(position).get("verifikasi_date");
            String nip = results.get(position).get("nip");
            String status = results.get(position).get("status");

            String verif = "";
            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgPeserta);
            // Photo URL is URL_FILE + nip + ".jpg"; the launcher icon shows while loading and on
            // failure, and PDAMCircleImage transforms the loaded image.
            Picasso.with(DetailSuratIzin.this)
                    .load(PDAMConstants.URL_FILE + nip + ".jpg")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);
            // Order matters: a verifikasi_date of "0" always means waiting, whatever status holds,
            // e.g. date "0" and status "0" skips the first branch and shows "Menunggu Proses
            // Verifikasi". A set date with status "0" shows "Tidak setuju" with alasan, and any
            // other set date shows "Setuju" with alasan and the date, each with its own text
            // color.
            if (!verifikasi_date.equalsIgnoreCase("0") && status.equalsIgnoreCase("0")){
                verif = "Tidak setuju ("+alasan+")";
                txtVerifikasi.setTextColor(Color.parseColor("#a31415"));
            }else if (verifikasi_date.equalsIgnoreCase("0")){
                verif= "Menunggu Proses Verifikasi";
                txtVerifikasi.setTextColor(Color.parseColor("#745e69"));
            }else{
                verif="Setuju ("+alasan+") Tgl : "+verifikasi_date ;
                txtVerifikasi.setTextColor(Color.parseColor("#0065b3"));
            }

            txtNamaLengkap.setText(nama_lengkap);
            txtKeterangan.setText(keterangan);
            txtVerifikasi.setText(verif);
            return v;
        }

    }
}
