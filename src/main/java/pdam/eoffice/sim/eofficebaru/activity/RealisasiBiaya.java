/*
 * Shows the travel-cost (SPPD) realisation screen, where each of six cost rows has a received
 * amount, a realised amount and a remainder. The Intent supplies the document number, the NIP and
 * a JSON string, and getData loads that string into the rows. Only rows 2 and 5 can be edited,
 * through setRealisasiBiaya, which updates the realised and remainder cells in place. The floating
 * button asks for confirmation, then kirimRealisasiBiaya posts all six realised values. A
 * successful reply hands the server's refreshed JSON back to getData, so the TextViews are the
 * only state the load, edit and save steps share.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

public class RealisasiBiaya extends AppCompatActivity {
    /**
     * Realised amounts per row; kirimRealisasiBiaya sends their text as realisasi1..realisasi6, so
     * whatever they display is what gets saved.
     */
    TextView txtBiaya1Realisasi,txtBiaya2Realisasi,txtBiaya3Realisasi,txtBiaya4Realisasi,txtBiaya5Realisasi,txtBiaya6Realisasi;
    /**
     * Remainder per row, shown as received minus realised.
     */
    TextView txtBiaya1Sisa,txtBiaya2Sisa,txtBiaya3Sisa,txtBiaya4Sisa,txtBiaya5Sisa,txtBiaya6Sisa;
    /**
     * Received amounts per row, read back when a row is edited to recompute its remainder.
     */
    TextView txtBiaya1Terima,txtBiaya2Terima,txtBiaya3Terima,txtBiaya4Terima,txtBiaya5Terima,txtBiaya6Terima;
    /**
     * Clickable row containers, one per cost row; only l2 and l5 get click listeners here.
     */
    LinearLayout l1,l2,l3,l4,l5,l6;
    /**
     * Identify the document and the employee; both come from the Intent and are sent with every
     * save.
     */
    String nomor,nip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realisasi_biaya);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Realisasi Biaya");
        toolbar.setSubtitle("Daftar realisasi biaya");
        setSupportActionBar(toolbar);

        Intent in = getIntent();
        nomor = in.getStringExtra("nomor");
        nip = in.getStringExtra("nip");

        txtBiaya1Terima = (TextView)findViewById(R.id.txtBiaya1Teriam);
        txtBiaya2Terima = (TextView)findViewById(R.id.txtBiaya2Teriam);
        txtBiaya3Terima = (TextView)findViewById(R.id.txtBiaya3Teriam);
        txtBiaya4Terima = (TextView)findViewById(R.id.txtBiaya4Teriam);
        txtBiaya5Terima = (TextView)findViewById(R.id.txtBiaya5Teriam);
        txtBiaya6Terima = (TextView)findViewById(R.id.txtBiaya6Teriam);

        txtBiaya1Realisasi = (TextView)findViewById(R.id.txtBiaya1Relisasi);
        txtBiaya2Realisasi = (TextView)findViewById(R.id.txtBiaya2Relisasi);
        txtBiaya3Realisasi = (TextView)findViewById(R.id.txtBiaya3Relisasi);
        txtBiaya4Realisasi = (TextView)findViewById(R.id.txtBiaya4Relisasi);
        txtBiaya5Realisasi = (TextView)findViewById(R.id.txtBiaya5Relisasi);
        txtBiaya6Realisasi = (TextView)findViewById(R.id.txtBiaya6Relisasi);

        txtBiaya1Sisa = (TextView)findViewById(R.id.txtBiaya1Sisa);
        txtBiaya2Sisa = (TextView)findViewById(R.id.txtBiaya2Sisa);
        txtBiaya3Sisa = (TextView)findViewById(R.id.txtBiaya3Sisa);
        txtBiaya4Sisa = (TextView)findViewById(R.id.txtBiaya4Sisa);
        txtBiaya5Sisa = (TextView)findViewById(R.id.txtBiaya5Sisa);
        txtBiaya6Sisa = (TextView)findViewById(R.id.txtBiaya6Sisa);

        l1 = (LinearLayout)findViewById(R.id.l1);
        l2 = (LinearLayout)findViewById(R.id.l2);
        l3 = (LinearLayout)findViewById(R.id.l3);
        l4 = (LinearLayout)findViewById(R.id.l4);
        l5 = (LinearLayout)findViewById(R.id.l5);
        l6 = (LinearLayout)findViewById(R.id.l6);

        // Must run after every findViewById above, because getData writes straight into these
        // TextViews.
        getData(in.getStringExtra("realisasiBiaya"));

        // Passes the row's current realised and received text, so the dialog opens prefilled and
        // the remainder is computed against the displayed received amount.
        l2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nilai = txtBiaya2Realisasi.getText().toString();
                String terima = txtBiaya2Terima.getText().toString();
                setRealisasiBiaya("2",nilai,terima);
            }
        });

        l5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nilai = txtBiaya5Realisasi.getText().toString();
                String terima = txtBiaya5Terima.getText().toString();
                setRealisasiBiaya("5",nilai,terima);
            }
        });

        // The save only starts when the positive button of the confirmation dialog is pressed; the
        // negative button just closes it.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RealisasiBiaya.this);
                View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();
                Button btnPositif = (Button) dialogView.findViewById(R.id.btnPositif);
                Button btnNegatif = (Button) dialogView.findViewById(R.id.btnNegatif);
                TextView txtMessage = (TextView)dialogView.findViewById(R.id.txtMessage);
                txtMessage.setText("Apakah anda akan meralisasi SPPD ini ?");

                btnPositif.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the save before closing the dialog; the progress dialog from the
                        // task then covers the screen.
                        kirimRealisasiBiaya();
                        dialog.cancel();
                    }
                });
                btnNegatif.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Expects a JSON object string with a "response" object holding terimaN and realisasiN keys.
     * Rows are filled in order, so a missing key throws JSONException midway and leaves the
     * earlier rows updated and the later ones unchanged.
     */
    private void getData(String sData){
        try {
            JSONObject jObj = new JSONObject(sData);
            JSONObject respon = jObj.getJSONObject("response");
            txtBiaya1Terima.setText(respon.getString("terima1"));
            txtBiaya2Terima.setText(respon.getString("terima2"));
            txtBiaya3Terima.setText(respon.getString("terima3"));
            txtBiaya4Terima.setText(respon.getString("terima4"));
            txtBiaya5Terima.setText(respon.getString("terima5"));
            txtBiaya6Terima.setText(respon.getString("terima6"));
            // Rows 1, 3, 4 and 6 take their realised value from the received key, which is why
            // their remainders are fixed at "0" below.
            txtBiaya1Realisasi.setText(respon.getString("terima1"));
            txtBiaya2Realisasi.setText(respon.getString("realisasi2"));
            txtBiaya3Realisasi.setText(respon.getString("terima3"));
            txtBiaya4Realisasi.setText(respon.getString("terima4"));
            txtBiaya5Realisasi.setText(respon.getString("realisasi5"));
            txtBiaya6Realisasi.setText(respon.getString("terima6"));

            txtBiaya1Sisa.setText("0");
            // Remainder as an int difference, for example terima2 500000 and realisasi2 350000
            // give "150000"; getInt also accepts numeric strings.
            txtBiaya2Sisa.setText(""+(respon.getInt("terima2")-respon.getInt("realisasi2")));
            txtBiaya3Sisa.setText("0");
            txtBiaya4Sisa.setText("0");
            txtBiaya5Sisa.setText(""+(respon.getInt("terima5")-respon.getInt("realisasi5")));
            txtBiaya6Sisa.setText("0");

        } catch (JSONException e) {
            // A parse failure is only logged; no message reaches the user.
            e.printStackTrace();
        }
    }

    /**
     * Opens an input dialog for one cost row; jenis selects the row ("1" to "6"), realisasi
     * prefills the field, and terima is the received amount used for the remainder.
     */
    private void setRealisasiBiaya(final String jenis, final String realisasi, final String terima){
        AlertDialog.Builder builder = new AlertDialog.Builder(RealisasiBiaya.this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_realisasi_biaya, null);
        builder.setView(dialogView);
        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
        TextView txtTitle = (TextView)dialogView.findViewById(R.id.txtTitle);
        final EditText edBiaya = (EditText)dialogView.findViewById(R.id.edRealisasi);
        // Prefilled with the row's current realised value, so confirming without editing keeps it.
        edBiaya.setText(realisasi);
        txtTitle.setText("Masukan Realisasi Biaya");
        final AlertDialog dialog = builder.create();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nilai = edBiaya.getText().toString();
                // An empty or non-integer amount is refused and the dialog stays open.
                try {
                    Integer.valueOf(nilai);
                } catch (NumberFormatException e) {
                    Toast.makeText(RealisasiBiaya.this, "MOHON MAAF, REALISASI BIAYA HARUS DI ISI DENGAN ANGKA", Toast.LENGTH_LONG).show();
                    return;
                }
                // Branches exist for all six rows, but only "2" and "5" are passed in this
                // activity.
                if(jenis.equalsIgnoreCase("1")){
                    txtBiaya1Realisasi.setText(nilai);
                    // The remainder is received minus entered, for example terima 500000 and input
                    // 650000 give "-150000"; a negative result is shown as it is.
                    txtBiaya1Sisa.setText(""+(Integer.valueOf(terima)-Integer.valueOf(nilai)));
                }else if(jenis.equalsIgnoreCase("2")){
                    txtBiaya2Realisasi.setText(nilai);
                    txtBiaya2Sisa.setText(""+(Integer.valueOf(terima)-Integer.valueOf(nilai)));
                }else if(jenis.equalsIgnoreCase("3")){
                    txtBiaya3Realisasi.setText(nilai);
                    txtBiaya3Sisa.setText(""+(Integer.valueOf(terima)-Integer.valueOf(nilai)));
                }else if(jenis.equalsIgnoreCase("4")){
                    txtBiaya4Realisasi.setText(nilai);
                    txtBiaya4Sisa.setText(""+(Integer.valueOf(terima)-Integer.valueOf(nilai)));
                }else if(jenis.equalsIgnoreCase("5")){
                    txtBiaya5Realisasi.setText(nilai);
                    txtBiaya5Sisa.setText(""+(Integer.valueOf(terima)-Integer.valueOf(nilai)));
                }else if(jenis.equalsIgnoreCase("6")){
                    txtBiaya6Realisasi.setText(nilai);
                    txtBiaya6Sisa.setText(""+(Integer.valueOf(terima)-Integer.valueOf(nilai)));
                }
                // Reached only after a valid number, so an invalid entry keeps the dialog open for
                // another try.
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
     * Posts the six displayed realised values with nomor and nip, then shows either a success
     * dialog or a toast depending on the reply.
     */
    public void kirimRealisasiBiaya(){
        new AsyncTask<Void,Integer,Void>(){
            // Held by the task so that both Volley callbacks can dismiss it once the reply
            // arrives.
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(RealisasiBiaya.this);
                progressDialog.setMessage("Mohon tungu beberapa waktu.....");
                // Not cancelable, so the screen stays blocked until one of the callbacks dismisses
                // it.
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Simpan");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Parameters are read from the TextViews at send time, including any edits made
                // through setRealisasiBiaya.
                HashMap<String, String> postParam= new HashMap<>();
                postParam.put("nomor", nomor);
                postParam.put("nip",nip);
                postParam.put("realisasi1",txtBiaya1Realisasi.getText().toString());
                postParam.put("realisasi2",txtBiaya2Realisasi.getText().toString());
                postParam.put("realisasi3",txtBiaya3Realisasi.getText().toString());
                postParam.put("realisasi4",txtBiaya4Realisasi.getText().toString());
                postParam.put("realisasi5",txtBiaya5Realisasi.getText().toString());
                postParam.put("realisasi6",txtBiaya6Realisasi.getText().toString());


                // POST to the saveRealisasiBiaya endpoint under the public base URL; PDAMRequest
                // gets the parameter map and delivers the reply as a JSONObject.
                PDAMRequest jsonObjReq = new PDAMRequest(com.android.volley.Request.Method.POST, PDAMConstants.URL_PUBLIC + "saveRealisasiBiaya",postParam,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());
                                try {
                                    final JSONObject respon = response.getJSONObject("response");
                                    // Only a status of "1" (case-insensitive) counts as success;
                                    // any other value falls to the "Gagal" toast.
                                    if(respon.getString("status").equalsIgnoreCase("1")){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(RealisasiBiaya.this);
                                        View dialogView = getLayoutInflater().inflate(R.layout.alert_success, null);
                                        builder.setView(dialogView);
                                        final AlertDialog dialog = builder.create();
                                        // Touching outside does not close the success dialog, so
                                        // the refresh below runs only through the close button.
                                        dialog.setCanceledOnTouchOutside(false);
                                        Button btnTutup = (Button) dialogView.findViewById(R.id.btnTutup);

                                        btnTutup.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // The server returns realisasiBiaya as a string in
                                                    // the same shape the Intent carried, so getData can
                                                    // reload every row from it.
                                                    getData(respon.getString("realisasiBiaya"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                dialog.cancel();
                                            }
                                        });
                                        dialog.show();
                                        // The progress dialog is dismissed on every path: success,
                                        // failure status, parse error and network error.
                                        progressDialog.dismiss();
                                    }else {
                                        Toast.makeText(RealisasiBiaya.this, "Gagal", Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    // A reply without the expected "response" or "status" keys
                                    // shows the same slow-connection message as a network error.
                                    e.printStackTrace();
                                    Toast.makeText(RealisasiBiaya.this,
                                            "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    progressDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(RealisasiBiaya.this,
                                "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                        progressDialog.dismiss();
                    }
                });
                // The request is only queued; doInBackground returns at once and the reply arrives
                // later through the listeners above.
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

            }

            // Left empty because onPostExecute runs as soon as the request is queued, before any
            // reply; the result is handled in the Volley callbacks.
            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }
}
