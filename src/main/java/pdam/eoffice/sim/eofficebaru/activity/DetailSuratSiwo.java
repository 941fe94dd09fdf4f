/*
 * Shows one incoming letter whose sender, type, number, date, subject, body and memo arrive as
 * Intent extras, loads its attachments from the server and lets the user submit a satisfaction
 * rating. onCreate copies the extras into fields, fills the views and calls getLampiranFile. That
 * request's response fills listData, and loadData then sizes the attachment area and binds
 * MySimpleAdapter. Each rating button opens kirimSurat's confirmation dialog, which hands the
 * score and comment to KirimPenilaian. A successful reply updates the inbox row in EofficeModel
 * and ends in selesaiPenilaian, which closes the activity. The nomor, key_id, username and nip
 * fields must be set in onCreate before any of these requests run.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.aitorvs.android.allowme.AllowMeActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequestArray;

public class DetailSuratSiwo extends AllowMeActivity {
    /**
     * Filled once in onCreate. nomor is the key sent to both server calls, key_id and username
     * travel with the rating, and nip is read from stored preferences rather than the Intent.
     */
    String key_id , username , nip_pengirim , full_name , position_code_desc , tanggal , jenis , nomor, nip , perihal , isi , memo , link;
    private ProgressDialog pDialog;
    private static final int progress_bar_type = 0;
    ListView lView;
    ArrayList<HashMap<String, String>> listData;
    /**
     * Opened in onCreate and used after a successful rating to write the inbox status.
     */
    EofficeModel eoModel;
    /**
     * Attachment count from the last load; loadData multiplies it by the row dimension to size the
     * container.
     */
    int lampiran;
    /**
     * layout wraps the attachment list and is resized by loadData. layoutKomentar is reassigned
     * every time kirimSurat inflates a new dialog.
     */
    LinearLayout layout,layoutKomentar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_surat_contex_siwo);
        eoModel = new EofficeModel(this);
        // Must be open before updateStatusInbox can run in the rating response.
        eoModel.open();
        nip = PDAMHelpers.SF_GetValue(this, "NIP");
        // Sets the refresh flag to "1" as soon as the letter opens. The same key is set again
        // after a successful rating and read in onResume.
        PDAMHelpers.SF_SetValue(this, PDAMConstants.REFRESH_STATUS, "1");
        Intent in = getIntent();
        key_id = in.getStringExtra("key_id");
        username = in.getStringExtra("username");
        nip_pengirim = in.getStringExtra("nip_pengirim");
        full_name = in.getStringExtra("full_name");
        position_code_desc = in.getStringExtra("position_code_desc");
        tanggal = in.getStringExtra("tanggal");
        jenis = in.getStringExtra("jenis");
        nomor = in.getStringExtra("nomor");
        perihal = in.getStringExtra("perihal");
        isi = in.getStringExtra("isi");
        memo = in.getStringExtra("memo");
        link= in.getStringExtra("link");

        // The action bar shows the sender name as title and the subject as subtitle.
        getSupportActionBar().setTitle(full_name);
        getSupportActionBar().setSubtitle(perihal);

        LinearLayout btnTidakPuas = (LinearLayout) findViewById(R.id.btnTidakPuas);
        LinearLayout btnPuas = (LinearLayout) findViewById(R.id.btnPuas);
        LinearLayout btnSangatPuas = (LinearLayout) findViewById(R.id.btnSangatPuas);

        // The three buttons send the score strings "050", "075" and "100". kirimSurat compares
        // against these exact strings to pick its text and icon, so a new level must be handled
        // there as well.
        btnTidakPuas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kirimSurat("050");
            }
        });
        btnPuas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kirimSurat("075");
            }
        });
        btnSangatPuas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kirimSurat("100");
            }
        });



        // Proses Untuk Lampiran
        lView = (ListView) findViewById(R.id.listView);
        listData = new ArrayList<>();
        LinearLayout linearEmpty = (LinearLayout) findViewById(android.R.id.empty);
        // When a load leaves listData empty, the list shows the android.R.id.empty layout instead
        // of rows.
        lView.setEmptyView(linearEmpty);

        TextView txtNama = (TextView) findViewById(R.id.txtNama);
        TextView txtJenis = (TextView) findViewById(R.id.txtJenis);
        TextView txtTanggal = (TextView) findViewById(R.id.txtTanggal);
        TextView txtPerihal = (TextView) findViewById(R.id.txtPerihal);
        TextView txtIsi = (TextView) findViewById(R.id.txtIsi);
        TextView txtMemo = (TextView) findViewById(R.id.txtMemo);
        ImageView imgProfil = (ImageView) findViewById(R.id.imgProfil);

        TextView txtNoPe = (TextView) findViewById(R.id.txtNoPe);
        TextView txtTgLPe = (TextView) findViewById(R.id.txtTglPe);
        txtNoPe.setText(nomor);
        txtTgLPe.setText(tanggal);
        layout = (LinearLayout) findViewById(R.id.layoutLampiran);

        // The sender photo is fetched as URL_FILE + nip_pengirim + ".jpg" and cropped round by
        // PDAMCircleImage. The launcher icon shows while it loads and if it fails.
        Picasso.with(this)
                .load(PDAMConstants.URL_FILE + nip_pengirim + ".jpg")
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .transform(new PDAMCircleImage())
                .into(imgProfil);
        txtNama.setText(full_name + " ("+position_code_desc+")");
        txtJenis.setText(jenis+" "+nomor);
        txtTanggal.setText(tanggal);
        txtPerihal.setText(perihal);
        txtIsi.setText(isi);
        txtMemo.setText(memo);
        // Lampiran
        listData.clear();
        // Starts the first attachment load. The reply arrives later through Volley, so the list
        // stays empty until then.
        getLampiranFile(key_id);

        // Reload Ulang Lampiran
        ImageView imgLoadLampiran = (ImageView) findViewById(R.id.imgLoadLampiran);
        // Repeats the same request for this letter's nomor. The response handler clears the list
        // first, so a reload replaces the rows rather than appending.
        imgLoadLampiran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLampiranFile(key_id);
            }
        });

    }
    /**
     *
     * Menampilkan dialog konfirmasi penilaian
     *
     */

    private void kirimSurat(final String nilai) {

            // A new dialog view is inflated on every tap. The comment box starts hidden and is
            // shown only for the lowest score.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_siwo, null);
            builder.setView(dialogView);
            layoutKomentar = (LinearLayout) dialogView.findViewById(R.id.layoutKomentar);
            layoutKomentar.setVisibility(LinearLayout.GONE);

            ImageView imgView=(ImageView) dialogView.findViewById(R.id.imgKonfirm);
            final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        btn_positive.setText("KIRIM");
        final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        final EditText edKomentar = (EditText) dialogView.findViewById(R.id.edKomentar);
        btn_negative.setText("BATAL");
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);

        // "050" reveals the comment field and asks for confirmation, and "075" shows a thank-you.
        // Any other value, including "100", falls to the else branch.
        if(nilai.equalsIgnoreCase("050")){
            layoutKomentar.setVisibility(LinearLayout.VISIBLE);
            txtMessage.setText("Kami kanan berusaha memberi layanan terbaik. Apakah anda akan menilai pekerjaan ini buruk ?");
            Picasso.with(this).load(R.mipmap.ic_tidak_puas).into(imgView);
        }else if (nilai.equalsIgnoreCase("075")){
            txtMessage.setText("Terimakasih sudah memberi nilai baik");
            Picasso.with(this).load(R.mipmap.ic_puas).into(imgView);
        }else{
            txtMessage.setText("Istimewa sekali.");
            Picasso.with(this).load(R.mipmap.ic_sangat_puas).into(imgView);
        }
        TextView tv = (TextView) dialogView.findViewById(R.id.txtTitle);
        tv.setText("Konfirmasi");
        // The dialog is created before the listeners are attached because both buttons need it in
        // order to cancel it.
        final AlertDialog dialog = builder.create();
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sKomentar = edKomentar.getText().toString();
                // Sends the score with the comment text and closes the dialog at once, without
                // waiting for the server.
                KirimPenilaian(nilai, sKomentar);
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
    public void KirimPenilaian(final String nilai,final String sKomentar){
        // The AsyncTask only builds and queues a Volley request. Volley performs the POST and
        // calls the listeners itself, so onPostExecute has nothing to do, and the progress dialog
        // is closed inside the listeners instead.
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(DetailSuratSiwo.this);
                progressDialog.setMessage("Mohon tunggu sedang mengirim data ke server.");
                // The progress dialog cannot be cancelled, so it stays until a listener closes it.
                // Every path dismisses it: success, a failed flag, a JSONException and a network
                // error.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // Posts nomor, nilai, key_id, username and komentar to URL_PUBLIC + "kirimNilai".
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("nomor", nomor);
                postParams.put("nilai", nilai);
                postParams.put("key_id", key_id);
                postParams.put("username", username);
                postParams.put("komentar", sKomentar);
                Log.d("OKOKOKOK : ",sKomentar);
                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST, PDAMConstants.URL_PUBLIC + "kirimNilai", postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());
                                try{
                                    // The rating counts as accepted only when response.success
                                    // equals "1", ignoring case. Any other value takes the else
                                    // branch, and a missing key throws JSONException into the
                                    // catch, which shows the same retry message.
                                    if(response.getJSONObject("response").getString("success").equalsIgnoreCase("1")){
                                        PDAMHelpers.SF_SetValue(DetailSuratSiwo.this, PDAMConstants.REFRESH_STATUS, "1");
                                        // The inbox row for key_id and nip is stamped with today's
                                        // date as yyyy-MM-dd.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        String date = sdf.format(new Date());
                                        eoModel.updateStatusInbox(key_id, nip, date);
                                        progressDialog.dismiss();
                                        Snackbar.make(DetailSuratSiwo.this.getWindow().getDecorView(), "Sukses membalas pesan, silahkan refres inbox anda untuk memastikan telah terkirim. Terimakasih", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        // Shows the closing dialog, whose button finishes the
                                        // activity.
                                        selesaiPenilaian();
                                    }else{
                                        progressDialog.dismiss();
                                        Snackbar.make(DetailSuratSiwo.this.getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }
                                }catch (JSONException e){
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                    Snackbar.make(DetailSuratSiwo.this.getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        Snackbar.make(DetailSuratSiwo.this.getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                    }
                });

                // The request goes on the shared queue from PDAMAppController. Returning null
                // straight away is fine because the result comes back through the listeners.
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

    private void selesaiPenilaian(){
        // The TUTUP button first dismisses this dialog and then finishes the activity, returning
        // to the previous screen.
        final AlertDialog alertDialog = new AlertDialog.Builder(DetailSuratSiwo.this).create();
        alertDialog.setTitle("Konfirmasi");
        alertDialog.setMessage("Terimaksih telah menilai pekerjaan kami.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "TUTUP",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Proses Get Lampiran
     */
    public void getLampiranFile(final String keyword){
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                HashMap<String, String> postParams = new HashMap<String, String>();
                // Only nomor is posted to getLampiranSiwo. The reply must be a JSON array of
                // objects, each holding id, filename, path and dir.
                postParams.put("nomor", nomor);

                Log.d("PARAM : ",nomor);

                PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST, PDAMConstants.URL_PUBLIC + "getLampiranSiwo", postParams,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                Log.d("DOKUMEN_SIWO : ",String.valueOf(response));
                                // Daftar lama diganti agar lampiran tidak tampil ganda saat dimuat ulang
                                listData.clear();
                                try {
                                    // If an entry lacks any of the four keys, getString throws and
                                    // the loop stops. Rows already added stay in listData and are
                                    // still shown, because loadData runs after the catch.
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject list_spk = (JSONObject) response.get(i);
                                        String id = list_spk.getString("id");
                                        String filename = list_spk.getString("filename");
                                        String path = list_spk.getString("path");
                                        String dir = list_spk.getString("dir");

                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("id", id);
                                        map.put("filename", filename);
                                        map.put("path", path);
                                        map.put("dir", dir);
                                        listData.add(map);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                }

                                // Runs even for an empty array. In that case the container height
                                // drops to 0 and the empty view takes over.
                                loadData();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network error listData is left unchanged and a retry message is
                        // shown.
                        Log.d("Errornya Adalah B : ",volleyError.toString());
                        Snackbar.make(DetailSuratSiwo.this.getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                    }
                });

                PDAMAppController.getInstance().addToRequestQueue(latestRequest);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }.execute();
    }

    private void loadData(){
        // Height equals count × size_layout_siwo. For example, 3 attachments with a 60px dimension
        // give 180px, and 0 attachments give 0, which hides the area.
        lampiran = listData.size();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        int hLayout = (lampiran == 0) ? 0 : lampiran * getResources().getDimensionPixelSize(R.dimen.size_layout_siwo);
        params.height = hLayout;
        layout.setLayoutParams(params);
        // A new adapter is built over the same listData on each load. Only filename is mapped to
        // txtFilename, and getView sets that text itself anyway.
        MySimpleAdapter adapter = new MySimpleAdapter(this, listData, R.layout.list_detail_foto_wo, new String[] { "filename" }, new int[] { R.id.txtFilename });
        lView.setAdapter(adapter);
    }

    /**
     * Extends SimpleAdapter so each row can also load an attachment preview image, which the plain
     * from/to mapping cannot do.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        /**
         * The same list handed to SimpleAdapter, kept so getView can read the dir and path values.
         */
        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            results = data;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;
            // Reuses a recycled row when one is given; otherwise it inflates list_detail_foto_wo.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_detail_foto_wo, null);
            }
            TextView txtFielename = (TextView) v.findViewById(R.id.txtFilename);
            String s = results.get(position).get("id");
            String dir = results.get(position).get("dir");
            String filename = results.get(position).get("filename");
            String path = results.get(position).get("path");
            ImageView imgFile = (ImageView) v.findViewById(R.id.imgDokumen);

            txtFielename.setText(filename);
            // The image URL is dir and path joined as they are, with no separator added. If the
            // load fails, the launcher icon is shown.
            Picasso.with(DetailSuratSiwo.this)
                    .load(dir + path)
                    .error(R.mipmap.ic_launcher)
                    .into(imgFile);
            return  v;
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Proses Download");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                dialog = pDialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (PDAMHelpers.SF_GetValue(this, PDAMConstants.REFRESH_STATUS).equalsIgnoreCase("1")) {
        }
    }
}
