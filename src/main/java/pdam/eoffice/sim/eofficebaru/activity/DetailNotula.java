/*
 * Shows the details of one meeting minute. The header fields come straight from the launching
 * Intent, and the numbered sections come from a server request. onCreate fills the header text
 * views, then calls getDetilNotula, which posts the minute number through the shared Volley queue.
 * The response callback hands each section's JSON array string to its own parser: pokok, tanya
 * jawab, pembukaan, kesimpulan and foto. Each parser turns the array into a list of single-key row
 * maps and binds that list to one ListView through a SimpleAdapter that uses the list_data_notula
 * row layout.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

/**
 * Screen state lives in fields so that the Volley callback, which runs after onCreate has
 * returned, can reach the lists and ListViews that onCreate prepared.
 */
public class DetailNotula extends AppCompatActivity {

    JSONObject respon;
    /**
     * The header strings are copied from Intent extras, and nomor is also the only parameter sent
     * to the server. nip is read from shared preferences through PDAMHelpers but is not sent with
     * the request.
     */
    String nip, nomor, tempat, waktu, pimpinan_rapat, materi, jenis;
    TextView txtNomor,txtTempat, txtWaktu, txtPimpinan_rapat, txtMateri, txtJenis;
    /**
     * Multiplier for the height of the participant layout in onCreate; a value of 0 collapses that
     * layout to zero height.
     */
    int lampiran;

    ListView lViewPokok, lViewBahasan, lViewKesimpulan;
    ListView lViewPembukaan, lViewFoto;
    /**
     * One list per section, each holding maps keyed by the name its adapter binds. The parsers
     * append to these lists, and they are only emptied in onCreate.
     */
    ArrayList<HashMap<String, String>> pokok, pembukaan, bahasan, kesimpulan, foto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_notula);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Reads the NIP stored under that key by PDAMHelpers.SF_GetValue.
        nip = PDAMHelpers.SF_GetValue(DetailNotula.this, "NIP");

        pokok = new ArrayList<>();
        pembukaan = new ArrayList<>();
        bahasan = new ArrayList<>();
        kesimpulan = new ArrayList<>();
        foto = new ArrayList<>();

        lViewPokok = (ListView) findViewById(R.id.lViewPokok);
        lViewPembukaan = (ListView) findViewById(R.id.lViewPembukaan);
        lViewBahasan = (ListView) findViewById(R.id.lViewBahasan);
        lViewKesimpulan = (ListView) findViewById(R.id.lViewKesimpulan);
        lViewFoto = (ListView) findViewById(R.id.lViewFoto);

        pokok.clear();
        pembukaan.clear();
        bahasan.clear();
        kesimpulan.clear();
        foto.clear();

        // Extras that were not supplied come back as null, and setText then shows an empty view.
        Intent in = getIntent();

        nomor = in.getStringExtra("nomor");
        tempat = in.getStringExtra("tempat");
        waktu = in.getStringExtra("tanggal");
        pimpinan_rapat = in.getStringExtra("nama_lengkap");
        jenis = in.getStringExtra("jenis");
        materi = in.getStringExtra("materi");

        txtNomor = (TextView) findViewById(R.id.txtNomor);
        txtTempat = (TextView) findViewById(R.id.txtTempat);
        txtWaktu = (TextView) findViewById(R.id.txtWaktu);
        txtPimpinan_rapat = (TextView) findViewById(R.id.txtPemimpinRapat);
        txtJenis = (TextView) findViewById(R.id.txtJenis);
        txtMateri = (TextView) findViewById(R.id.txtMateri);

        txtNomor.setText(nomor);
        txtTempat.setText(tempat);
        txtWaktu.setText(waktu);
        txtPimpinan_rapat.setText(pimpinan_rapat);
        txtJenis.setText(jenis);
        txtMateri.setText(materi);

        // The argument is the keyword that onResponse checks; with an empty string the request is
        // the plain initial load.
        getDetilNotula("");
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The height is set in pixels from a dimension resource, for example lampiran 3 gives
        // three times size_layout_peserta. The layout must already carry LinearLayout.LayoutParams
        // for the cast to succeed.
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPeserta);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        int hLayout;
        if (lampiran == 0)
            hLayout = 0;
        else
            hLayout = getResources().getDimensionPixelSize(R.dimen.size_layout_peserta) * lampiran;

        params.height = hLayout;
        layout.setLayoutParams(params);
    }

    /**
     * doInBackground only builds and enqueues the request, so the task finishes almost at once.
     * The progress dialog is closed from the Volley listeners, not from onPostExecute.
     */
    public void getDetilNotula(final String keyword) {
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Resets the shared REFRESH_STATUS preference to "0" before each load.
                PDAMHelpers.SF_SetValue(DetailNotula.this, PDAMConstants.REFRESH_STATUS, "0");
                progressDialog = new ProgressDialog(DetailNotula.this);
                progressDialog.setMessage("Mohon tunggu proses mengambil data....");
                // The dialog cannot be cancelled, so it stays up until one of the two Volley
                // listeners dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Informasi");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("nomor", nomor);

                // The endpoint is URL_PUBLIC with getDetailNotula appended, so URL_PUBLIC must end
                // in a path separator.
                String urlNotula = PDAMConstants.URL_PUBLIC + "getDetailNotula";

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST, urlNotula, postParams,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // Compares the JSON text of the whole object with "[]". Each
                                // branch dismisses the dialog, and parsing then goes ahead anyway.
                                if (String.valueOf(response).equalsIgnoreCase("[]")) {
                                    if (keyword.equalsIgnoreCase("")) {
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                    }
                                } else {
                                    progressDialog.dismiss();
                                }
                                try {
                                    // Every section sits under the "response" object. If that
                                    // object or any section key is missing, the JSONException
                                    // skips the rest of the sections, while the ones already
                                    // parsed stay on screen.
                                    JSONObject respon = response.getJSONObject("response");

                                    // Each section arrives as a string that holds a JSON array,
                                    // not as a nested array, so the section parsers re-parse it
                                    // with new JSONArray.
                                    String pokokBahasan = respon.getString("pokokBahasan");
                                    pokokBahasan(pokokBahasan);
                                    Log.d("POKOK_BAHASAN", pokokBahasan);

                                    String tanyaJawab    = respon.getString ("tanyaJawab");
                                    tanyaJawab(tanyaJawab);

                                    String getPembukaan = respon.getString("getPembukaan");
                                    getPembukaan(getPembukaan);

                                    String kesimpulan = respon.getString("kesimpulan");
                                    kesimpulan(kesimpulan);

                                    foto(respon.getString("foto"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                }
                                // Dismissing again after the try block is harmless, because the
                                // dialog was already closed above.
                                progressDialog.dismiss();

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Errornya Adalah B : ", error.toString());
                        progressDialog.dismiss();
                        Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
                // Allows 50 000 ms for each attempt and keeps Volley's default retry count and
                // backoff multiplier.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(50000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Volley sends the request off the main thread and delivers both listeners on the
                // main thread, which is why they can touch views directly.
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
     * Starts with an empty array, so a string that does not parse as an array yields no rows. The
     * adapter is still set, and it then shows whatever the list already holds.
     */
    private void pokokBahasan(String param){
        JSONArray response = new JSONArray();
        try {
            response = new JSONArray(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSONException on one element, such as a missing "pokok" key or an element that is not
        // an object, skips only that element. A non-object element fails on the cast with a
        // ClassCastException, which this catch does not handle.
        for (int i = 0; i < response.length(); i++) {
            try {
                HashMap<String, String> map = new HashMap<>();
                JSONObject list_spk = (JSONObject) response.get(i);
                String value = list_spk.getString("pokok");

                // the value holds escaped HTML: unescape first, then strip the tags
                String txtPokok = String.valueOf(Html.fromHtml(Html.fromHtml(value).toString()));

                map.put("pokok", txtPokok);

                pokok.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loadDataPokok();
    }

    /**
     * Binds the "pokok" value of each map to txtNama in the list_data_notula row layout, one row
     * per map.
     */
    private void loadDataPokok(){
        SimpleAdapter adapter = new SimpleAdapter(this, pokok,
                R.layout.list_data_notula, new String[]{"pokok"}, new int[]{R.id.txtNama});

        lViewPokok.setAdapter(adapter);
    }

    /**
     * Same parse-and-bind pattern as pokokBahasan, but it reads the "usul" key and fills the
     * bahasan list behind lViewBahasan.
     */
    private void tanyaJawab(String param){
        JSONArray response = new JSONArray();
        try {
            response = new JSONArray(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < response.length(); i++) {
            try {
                HashMap<String, String> map = new HashMap<>();
                JSONObject list_spk = (JSONObject) response.get(i);
                String value = list_spk.getString("usul");

                // The two-pass decoding works like this: the escaped text "&lt;b&gt;Ya&lt;/b&gt;"
                // becomes "<b>Ya</b>" after the first fromHtml, and "Ya" after the second.
                String usul = String.valueOf(Html.fromHtml(Html.fromHtml(value).toString()));

                map.put("usul", usul);

                bahasan.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loadDataTanya();
    }

    private void loadDataTanya(){
        SimpleAdapter adapter = new SimpleAdapter(this, bahasan,
                R.layout.list_data_notula, new String[]{"usul"}, new int[]{R.id.txtNama});

        lViewBahasan.setAdapter(adapter);
    }

    /**
     * Reads the "pembukaan" key of each element and feeds lViewPembukaan through the pembukaan
     * list. A bad element or unparsable text behaves as in pokokBahasan.
     */
    private void getPembukaan(String param){
        JSONArray response = new JSONArray();
        try {
            response = new JSONArray(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < response.length(); i++) {
            try {
                HashMap<String, String> map = new HashMap<>();
                JSONObject list_spk = (JSONObject) response.get(i);
                String value = list_spk.getString("pembukaan");

                // Decodes in the same two passes, so escaped markup in the opening text ends up as
                // plain text.
                String txtPembukaan = String.valueOf(Html.fromHtml(Html.fromHtml(value).toString()));

                map.put("pembukaan", txtPembukaan);

                pembukaan.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loadDataPembukaan();
    }
    private void loadDataPembukaan(){
        SimpleAdapter adapter = new SimpleAdapter(this, pembukaan,
                R.layout.list_data_notula, new String[]{"pembukaan"}, new int[]{R.id.txtNama});

        lViewPembukaan.setAdapter(adapter);
    }

    /**
     * Reads the "kesimpulan" key of each element into the kesimpulan field. The response's local
     * String named kesimpulan in onResponse is a separate variable.
     */
    private void kesimpulan(String param){
        JSONArray response = new JSONArray();
        try {
            response = new JSONArray(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < response.length(); i++) {
            try {
                HashMap<String, String> map = new HashMap<>();
                JSONObject list_spk = (JSONObject) response.get(i);
                String value = list_spk.getString("kesimpulan");

                // Decodes in the same two passes as the other text sections before the value is
                // stored for display.
                String txtKesimpulan = String.valueOf(Html.fromHtml(Html.fromHtml(value).toString()));

                map.put("kesimpulan", txtKesimpulan);

                kesimpulan.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loadDataKesimpulan();
    }

    private void loadDataKesimpulan(){
        SimpleAdapter adapter = new SimpleAdapter(this, kesimpulan,
                R.layout.list_data_notula, new String[]{"kesimpulan"}, new int[]{R.id.txtNama});

        lViewKesimpulan.setAdapter(adapter);
    }

    /**
     * Each photo element must carry both "path" and "keterangan". If either key is missing, that
     * photo is skipped entirely.
     */
    private void foto(String param){
        JSONArray response = new JSONArray();
        try {
            response = new JSONArray(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < response.length(); i++) {
            try {
                HashMap<String, String> map = new HashMap<>();
                JSONObject list_spk = (JSONObject) response.get(i);
                String path = list_spk.getString("path");
                String keterangan = list_spk.getString("keterangan");

                // Neither photo value is HTML-decoded; both are stored exactly as the server sent
                // them.
                map.put("path", path);
                map.put("keterangan", keterangan);

                foto.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loadDataFoto();
    }

    /**
     * Only "keterangan" is bound to the row text, so the stored path is never shown in this list.
     */
    private void loadDataFoto(){
        SimpleAdapter adapter = new SimpleAdapter(this, foto,
                R.layout.list_data_notula, new String[]{"keterangan"}, new int[]{R.id.txtNama});

        lViewFoto.setAdapter(adapter);
    }
}
