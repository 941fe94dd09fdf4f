/*
 * Shows a meeting-notes document in a WebView at the link passed in the Intent, and lets the user
 * verify it. onCreate opens EofficeModel, reads the stored NIP, sets REFRESH_STATUS to "1" right
 * away, and hides the verification panel when is_draft is "1". The verify button opens a
 * confirmation dialog. Only when draft is "0" does it call verifikasiNotulen, which POSTs
 * verifikasi=1 and key_id to the same link. On success it stamps today's date on the local inbox
 * row for key_id and nip, then finishes; every failure path shows a retry Snackbar instead.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aitorvs.android.allowme.AllowMeActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

public class DetailSuratNotulen extends AllowMeActivity  {

    private WebView webView;
    LinearLayout contentVerfikasi;
    /**
     * All taken from Intent extras in onCreate; link serves both as the page to display and as the
     * POST target for verification.
     */
    String perihal,full_name,link,key_id,draft;
    /**
     * Stored user NIP, passed with key_id to updateStatusInbox after a successful verification.
     */
    String nip;
    /**
     * Opened in onCreate and used in the success listener to update the local inbox row.
     */
    EofficeModel eoModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_surat_contex_notulen);
        eoModel = new EofficeModel(DetailSuratNotulen.this);
        eoModel.open();

        nip = PDAMHelpers.SF_GetValue(DetailSuratNotulen.this,"NIP");
        // Set before any user action, so merely opening this screen marks the list for refresh.
        PDAMHelpers.SF_SetValue(DetailSuratNotulen.this, PDAMConstants.REFRESH_STATUS,"1");

        Intent in = getIntent();
        perihal = in.getStringExtra("perihal");
        full_name = in.getStringExtra("full_name");
        link = in.getStringExtra("link");
        key_id = in.getStringExtra("key_id");
        draft = in.getStringExtra("is_draft");
        getSupportActionBar().setTitle(full_name);
        getSupportActionBar().setSubtitle(perihal);



        LinearLayout btnVerifikasi = (LinearLayout)findViewById(R.id.btnVerifikasi);
        LinearLayout btnBatal = (LinearLayout)findViewById(R.id.btnBatal);
        contentVerfikasi =  (LinearLayout)findViewById(R.id.contentVerfikasi);

        // The is_draft extra must be present, as calling equalsIgnoreCase on null throws; "1"
        // hides the verification panel.
        if (draft.equalsIgnoreCase("1")){
            contentVerfikasi.setVisibility(View.GONE);
        }

        webView = (WebView)findViewById(R.id.webView);
        webView.loadUrl(link);

        btnVerifikasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailSuratNotulen.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                builder.setView(dialogView);

                Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
                final AlertDialog dialog = builder.create();

                txtMessage.setText("Apakah anda akan memverifikasi ?");
                txtTitle.setText("Konfirmasi Dialog");

                btn_positive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the exact value "0" (case-insensitive) sends the verification; any
                        // other draft value just shows the refusal toast.
                        if (draft.equalsIgnoreCase("0")){
                            verifikasiNotulen();
                        }else{
                            Toast.makeText(DetailSuratNotulen.this,"MOHON MAAF, NOTULEN TIDAK DAPAT DIVERIFIKASI",Toast.LENGTH_SHORT).show();

                        }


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

        // Closes the screen without verifying.
        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void verifikasiNotulen(){
        new AsyncTask<Void, Integer, Void>(){

            // Held on the task itself, so each run owns its dialog and the listeners below dismiss
            // that one.
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(DetailSuratNotulen.this);
                progressDialog.setMessage("Mohon Tunggu");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("verifikasi","1");
                postParams.put("key_id",key_id);
                // Sent to the same URL the WebView loaded, with verifikasi set to "1" and the
                // notes' key_id.
                PDAMRequest jsonObjReq = new PDAMRequest(com.android.volley.Request.Method.POST,link, postParams,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("HASIL OK ", response.toString());
                                try {
                                    JSONObject r = response.getJSONObject("response");
                                    String success = r.getString("success");

                                    // Only the string "1" counts as success; any other value
                                    // closes the dialog and shows the retry Snackbar.
                                    if (success.equalsIgnoreCase("1")){
                                        PDAMHelpers.SF_SetValue(DetailSuratNotulen.this, PDAMConstants.REFRESH_STATUS,"1");
                                        // Date is formatted as year-month-day with zero-padded
                                        // month and day, in the device's default time zone and
                                        // locale.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        String datenow = sdf.format(new Date());
                                        // The local row is updated only after the server confirms,
                                        // and before finish() closes the screen.
                                        eoModel.updateStatusInbox(key_id,nip,datenow);
                                        progressDialog.dismiss();
                                        finish();
                                    }else{
                                        progressDialog.dismiss();
                                        Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }

                                } catch (JSONException e) {
                                    // A reply missing response or success is treated like a failed
                                    // verification.
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                    Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Snackbar.make(getWindow().getDecorView(), "Terjadi Masalah Mohon Ulangi Lagi", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });


                // Only enqueues; the listeners above run later, so onPostExecute has nothing to
                // do.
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
}
