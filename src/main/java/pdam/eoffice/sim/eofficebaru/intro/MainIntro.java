/*
 * Runs the app's start screen. It first asks for a fixed set of runtime permissions and repeats
 * the request until all are granted. It then posts the installed version to the server. When the
 * server reports no update, it may sync unread keys into the local model and then shows a
 * step-by-step guide whose step comes from the stored PARAM_INTRO value, or it jumps to LoginPage.
 * When an update is reported, a background task downloads the new package behind a progress dialog
 * and hands the saved file to the package installer.
 */
package pdam.eoffice.sim.eofficebaru.intro;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aitorvs.android.allowme.AllowMe;
import com.aitorvs.android.allowme.AllowMeCallback;
import com.aitorvs.android.allowme.PermissionResultSet;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ayz4sci.androidfactory.permissionhelper.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.LoginPage;
import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

import pl.tajchert.nammu.PermissionCallback;

/**
 * Activity holding the whole intro flow. onCreate must run first because it opens model and binds
 * the three layouts that the server callbacks and lanjutOk later toggle.
 */
public class MainIntro extends AppCompatActivity {

    FragmentManager fragmentManager;

    ImageView imgLogin, imgInbox, imgOutbox, imgRead, imgDraft;
    Button btnKanan, btnKiri;
    /**
     * Last PARAM_INTRO value read. lanjutOk and both button handlers overwrite it from storage
     * before branching on it, so no click ever acts on a value left over from an earlier read.
     */
    String param;
    /**
     * Device API level, set in lanjutOk and read by the button handlers to choose between
     * setBackgroundDrawable and setBackground. It stays zero until lanjutOk runs.
     */
    int sdk;
    private LinearLayout layoutUpdate;
    private LinearLayout layoutContent;
    private LinearLayout layoutTombol;
    /**
     * Progress dialog built by onCreateDialog when showDialog(progress_bar_type) is called.
     * DownloadFile.onProgressUpdate writes percentages into it.
     */
    private ProgressDialog pDialog;
    /**
     * Dialog id shared by showDialog, dismissDialog and onCreateDialog. All three must use the
     * same value for the download dialog to appear and close.
     */
    private static final int progress_bar_type = 0;
    EofficeModel model;
    /**
     * Permission checked and requested only by allowDownload.
     */
    private String writePermission= Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_intro);

        layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
        layoutTombol = (LinearLayout) findViewById(R.id.layoutTombol);
        layoutUpdate = (LinearLayout) findViewById(R.id.layoutUpdate);
        // Starts with only the update layout visible. lanjutOk swaps in the guide content and
        // buttons once the version check passes, so the guide is not shown before the server
        // answers.
        layoutUpdate.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);
        layoutTombol.setVisibility(View.GONE);
        // Writes "1" under the SYNK key every time this screen is created, before any server call
        // is made.
        PDAMHelpers.SF_SetValue(this, "SYNK", "1");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        txtVersion.setText("Versi. " + PDAMConstants.APP_VERSION);

        // The model is opened before the permission flow starts because the version-check callback
        // may call saveBelumTerbaca, which writes through it.
        model = new EofficeModel(this);
        model.open();

        // Everything after this point, including the version check, waits on the permission
        // callback.
        allwoPermission();
    }

    /**
     * Asks for camera, phone state, storage and location permissions through PermissionHelper. The
     * first array holds labels that pair by position with the permissions in the second, so both
     * arrays must keep the same order and length. A refusal calls this method again, so the prompt
     * repeats until every permission is granted, and CekVersiAplikasi runs only from the granted
     * branch.
     */
    void allwoPermission(){
        PermissionHelper permissionHelper = PermissionHelper.getInstance(this);
        permissionHelper.verifyPermission(
                new String[]{"KAMERA","REAS PHONE STATE", "MEMBUAT DOKUMEN","BACA DOKUMEN", "LOCATION", "LOCATION"},
                new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        CekVersiAplikasi();
                    }

                    @Override
                    public void permissionRefused() {
                        allwoPermission();
                    }
                });
    }

    /**
     * Updates inbox rows for username through the model in two passes. updateAllInbox runs first
     * over the whole inbox, then updateBelumTerbaca runs once per key_id in the array, so the
     * per-key updates land on top of the bulk one. An empty array leaves only the bulk update. If
     * an element lacks key_id, the loop stops there and the keys already processed stay applied.
     */
    private void saveBelumTerbaca(JSONArray arrayBelumTerbaca, String username){
        model.updateAllInbox(username);
        try {
            for (int i = 0; i < arrayBelumTerbaca.length(); i++) {
                JSONObject data = (JSONObject) arrayBelumTerbaca.get(i);
                String key_id = data.getString("key_id");

                model.updateBelumTerbaca(key_id, username);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Errornya Adalah A : ", e.getMessage());
        }
    }

    /**
     * Posts app_name, the stored NIP as username, and APP_VERSION to the cekAppVersiBaru endpoint.
     * doInBackground only builds the request and adds it to the shared queue, so it returns at
     * once and onPostExecute has nothing to do. The progress dialog is closed inside the response
     * or error listener instead, and each listener decides what comes next.
     */
    public void CekVersiAplikasi() {
        AsyncTask<Void, Integer, Void> mProgressTask = new AsyncTask<Void, Integer, Void>() {

            ProgressDialog pgDialog;
            String nip;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pgDialog=new ProgressDialog(MainIntro.this);
                pgDialog.setMessage("Cek Versi Aplikasi");
                pgDialog.setCancelable(false);
                pgDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // nip is kept in a task field because the response listener runs later and passes
                // this same value to saveBelumTerbaca.
                nip = PDAMHelpers.SF_GetValue(MainIntro.this, "NIP");
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("app_name", "EOFFICE");
                postParams.put("username", nip);
                postParams.put("app_ver", PDAMConstants.APP_VERSION);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST, PDAMConstants.URL_PUBLIC+"cekAppVersiBaru", postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    final JSONObject respon = response.getJSONObject("response");
                                    Log.d("RESPONNYA", respon.toString());

                                    // An "updated" value equal to "0", ignoring case, takes the
                                    // no-update path. In that path unread keys are synced only
                                    // when the stored LOGIN value is "1", and the dialog is
                                    // dismissed before lanjutOk builds the guide. Any other value,
                                    // such as "1", takes the update branch.
                                    if(respon.getString("updated").equalsIgnoreCase("0")){
                                        if(PDAMHelpers.SF_GetValue(MainIntro.this, "LOGIN").equalsIgnoreCase("1")){
                                            String belumTerbaca = respon.getString("belumTerbaca");
                                            // belumTerbaca arrives as a string holding a JSON
                                            // array, so it is parsed a second time here. Its
                                            // key_id entries are then saved under the same nip
                                            // that was sent in the request.
                                            JSONArray arrayBelumTerbaca = new JSONArray(belumTerbaca);
                                            saveBelumTerbaca(arrayBelumTerbaca, nip);
                                        }
                                        pgDialog.dismiss();
                                        lanjutOk();
                                    }else{
                                        layoutUpdate.setVisibility(View.VISIBLE);
                                        pgDialog.dismiss();
                                        // Non-cancelable dialog with no title. The only way out is
                                        // its button, which starts the download using link and
                                        // name from the same response.
                                        final Dialog dialog = new Dialog(MainIntro.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setCancelable(false);
                                        dialog.setContentView(R.layout.custom_alert_dialog);
                                        TextView txtMessage = (TextView)dialog.findViewById(R.id.txtMessage);
                                        txtMessage.setText("Versi aplikasi anda sudah lama. Update akan berlangsung secara otomatis");
                                        Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);
                                        dialogButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();

                                                try {
                                                    // Storage permission is not checked again here
                                                    // because WRITE_EXTERNAL_STORAGE was among the
                                                    // permissions granted before CekVersiAplikasi could
                                                    // run. The first argument is the URL and the second
                                                    // the file name, the order DownloadFile expects.
                                                    new DownloadFile().execute(respon.getString("link"), respon.getString("name"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        dialog.show();
                                    }
                                } catch (JSONException e) {

                                    // A response without the expected keys, or with a malformed
                                    // belumTerbaca, lands here and gets the same dialog as a
                                    // network failure. ULANGI starts a fresh CekVersiAplikasi with
                                    // a new task and progress dialog. TUTUP finishes the activity.
                                    pgDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainIntro.this);
                                    LayoutInflater inflater = getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                                    builder.setView(dialogView);

                                    final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                                    final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                                    TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                                    final TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

                                    final AlertDialog dialog = builder.create();
                                    txtMessage.setText("Mohon maaf tidak dapat tersambung dengan server. Ulangi lagi ?");
                                    txtTitle.setText("Konfirmasi");
                                    btn_positive.setText("ULANGI");
                                    btn_negative.setText("TUTUP");

                                    btn_positive.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            dialog.cancel();
                                            CekVersiAplikasi();
                                        }
                                    });

                                    btn_negative.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });

                                    dialog.show();

                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors get the same retry dialog as a malformed
                        // response. This dialog is cancelled before the retry starts, so only one
                        // retry dialog is shown at a time.
                        pgDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainIntro.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                        builder.setView(dialogView);

                        final Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
                        final Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);
                        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
                        final TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);

                        final AlertDialog dialog = builder.create();
                        txtMessage.setText("Mohon maaf tidak dapat tersambung dengan server. Ulangi lagi ?");
                        txtTitle.setText("Konfirmasi");
                        btn_positive.setText("ULANGI");
                        btn_negative.setText("TUTUP");

                        btn_positive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                                CekVersiAplikasi();
                            }
                        });

                        btn_negative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                                finish();
                            }
                        });

                        dialog.show();

                        Log.d("Errornya Adalah B : ", error.toString());
                    }
                });
                // The request is queued rather than sent synchronously, so the background thread
                // is free right after this line. The listener or the error listener runs when the
                // queue delivers the result.
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };
        mProgressTask.execute();
    }

    /**
     * Builds the guide page for the stored PARAM_INTRO value and wires the two buttons. Every page
     * change follows the same order: reset all five circles to the placeholder, mark one circle
     * active, set the button labels, then replace frameLayout with that step's fragment. The value
     * "5" skips the guide and opens LoginPage. Any unrecognized value falls back to the first
     * page, the same as "1".
     */
    private void lanjutOk() {
        sdk = android.os.Build.VERSION.SDK_INT;
        imgLogin = (ImageView) findViewById(R.id.imgLogin);
        imgInbox = (ImageView) findViewById(R.id.imgInbox);
        imgOutbox = (ImageView) findViewById(R.id.imgOutbox);
        imgRead = (ImageView) findViewById(R.id.imgRead);
        imgDraft = (ImageView) findViewById(R.id.imgDraft);
        btnKanan = (Button) findViewById(R.id.btnKanan);
        btnKiri = (Button) findViewById(R.id.btnKiri);
        param = PDAMHelpers.SF_GetValue(this, "PARAM_INTRO");

        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable. Every background change in this class repeats this split.
        if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            imgLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
            imgInbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
            imgOutbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
            imgRead.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
            imgDraft.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
        } else {
            imgLogin.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
            imgInbox.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
            imgOutbox.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
            imgRead.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
            imgDraft.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
        }
        // Layouts are swapped here for every value except "5", since that value leaves the
        // activity straight away.
        if(!param.equalsIgnoreCase("5")){
            layoutUpdate.setVisibility(View.GONE);
            layoutContent.setVisibility(View.VISIBLE);
            layoutTombol.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle("Panduan Aplikasi Eoffice");
        }

        // On entry the page matches the stored value: 1 is login, 2 inbox, 3 outbox, 4 read items.
        // The draft page is reached only through the forward button.
        if (param.equalsIgnoreCase("1")) {
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imgLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
            } else {
                imgLogin.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
            }
            btnKiri.setText("TUTUP");
            btnKanan.setText("LANJUT");

            // replace removes whichever step fragment is in frameLayout, so only one step is ever
            // on screen.
            fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroLogin()).commit();
        } else if (param.equalsIgnoreCase("2")) {
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imgInbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
            } else {
                imgInbox.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
            }
            btnKiri.setText("KEMBALI");
            btnKanan.setText("LANJUT");

            fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroInbox()).commit();
        } else if (param.equalsIgnoreCase("3")) {
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imgOutbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
            } else {
                imgOutbox.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
            }
            btnKiri.setText("KEMBALI");
            btnKanan.setText("LANJUT");

            fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroOutbox()).commit();
        }else if (param.equalsIgnoreCase("4")) {
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imgRead.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
            } else {
                imgRead.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
            }
            btnKiri.setText("KEMBALI");
            btnKanan.setText("LANJUT");

            fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroReadItems()).commit();
        }else if (param.equalsIgnoreCase("5")) {
            Intent myIntent = new Intent(MainIntro.this, LoginPage.class);
            startActivity(myIntent);
            finish();
        }else{
            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                imgLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
            } else {
                imgLogin.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
            }
            btnKiri.setText("TUTUP");
            btnKanan.setText("LANJUT");

            fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroLogin()).commit();
        }

        // Forward handler. It reads PARAM_INTRO from storage again at click time instead of
        // trusting param, then shows the page after the stored step. For example, a stored "2"
        // highlights imgOutbox and shows FragmentIntroOutbox. A stored "4" shows
        // FragmentIntroDraft with the right button labelled LOGIN, and a stored "5" opens
        // LoginPage and finishes.
        btnKanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    imgLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgInbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgOutbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgRead.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgDraft.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                } else {
                    imgLogin.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgInbox.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgOutbox.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgRead.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgDraft.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                }

                param = PDAMHelpers.SF_GetValue(MainIntro.this, "PARAM_INTRO");

                if (param.equalsIgnoreCase("1")) {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgInbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgInbox.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("KEMBALI");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroInbox()).commit();
                } else if (param.equalsIgnoreCase("2")) {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgOutbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgOutbox.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("KEMBALI");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroOutbox()).commit();
                }else if (param.equalsIgnoreCase("3")) {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgRead.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgRead.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("KEMBALI");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroReadItems()).commit();
                }else if (param.equalsIgnoreCase("4")) {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgDraft.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgDraft.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("KEMBALI");
                    btnKanan.setText("LOGIN");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroDraft()).commit();
                }else if (param.equalsIgnoreCase("5")) {
                    Intent myIntent = new Intent(MainIntro.this, LoginPage.class);
                    startActivity(myIntent);
                    finish();
                }else{
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgLogin.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("TUTUP");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroLogin()).commit();
                }
            }
        });

        // Back handler. It reads PARAM_INTRO fresh and shows the page before the stored step; for
        // example, a stored "4" gives the outbox page and a stored "2" gives the login page with
        // TUTUP on the left. A stored "1" finishes the activity, so going back from the first page
        // closes the guide, which matches its TUTUP label.
        btnKiri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    imgLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgInbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgOutbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgRead.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgDraft.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_placeholder));
                } else {
                    imgLogin.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgInbox.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgOutbox.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgRead.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                    imgDraft.setBackground(getResources().getDrawable(R.drawable.img_circle_placeholder));
                }

                param = PDAMHelpers.SF_GetValue(MainIntro.this, "PARAM_INTRO");

                // A stored "5" maps back to the read items page, the step just before the draft
                // page that the forward button shows from "4".
                if (param.equalsIgnoreCase("5")) {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgRead.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgRead.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("KEMBALI");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroReadItems()).commit();
                } else if (param.equalsIgnoreCase("4")) {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgOutbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgOutbox.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("KEMBALI");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroOutbox()).commit();
                } else if (param.equalsIgnoreCase("3")) {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgInbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgInbox.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("KEMBALI");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroInbox()).commit();
                } else if (param.equalsIgnoreCase("2")) {
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgLogin.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("TUTUP");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroLogin()).commit();
                } else if (param.equalsIgnoreCase("1")) {
                    finish();
                }else{
                    if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imgLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_circle_active));
                    } else {
                        imgLogin.setBackground(getResources().getDrawable(R.drawable.img_circle_active));
                    }
                    btnKiri.setText("TUTUP");
                    btnKanan.setText("LANJUT");

                    fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new FragmentIntroLogin()).commit();
                }
            }
        });
    }

    /**
     * Starts DownloadFile for link and name once WRITE_EXTERNAL_STORAGE is held. It starts at once
     * if the permission is already granted, otherwise only after AllowMe reports the grant for
     * request code 69. A denial ends the flow with no download and no message.
     */
    void allowDownload(final String link, final String name){
        if (!AllowMe.isPermissionGranted(writePermission)) {
            new AllowMe.Builder()
                    .setPermissions(writePermission)
                    .setRationale("I need read access to contacts for the demo")
                    .setPrimingMessage("Apkan anda mengijinkan aplikasi untuk menyimpan file di Smartphone anda ?")
                    .setCallback(new AllowMeCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, PermissionResultSet result) {
                            if (result.isGranted(writePermission)) {
                                new DownloadFile().execute(link, name);
                            }
                        }
                    }).request(69);   // <-- request code
        }else{
            new DownloadFile().execute(link, name);
        }
    }

    /**
     * Downloads urlString through the system DownloadManager into the app's external files
     * directory under Downloads/name, and blocks the calling thread until a final status is seen.
     * It returns false before enqueuing when name resolves outside that directory or its canonical
     * path cannot be read. It returns true after a successful download has been handed to
     * openFile, and false on a failed one.
     */
    public boolean updateApplication(String urlString, String name) {
        DownloadManager mManager;
        boolean downloading = true;
        String filename = null;
        boolean condition = true;

        mManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request mRqRequest = new DownloadManager.Request(
                Uri.parse(urlString));
        mRqRequest.setTitle(name);
        mRqRequest.setDescription("Mohon tunggu, proses unduh memerlukan waktu beberapa menit.");
        File downloadBase = getApplicationContext().getExternalFilesDir("");
        if (downloadBase != null) {
            try {
                // With name "app.apk" the target is base/Download/app.apk and passes. A name such
                // as "../../x" resolves outside base after canonicalising and stops here.
                if (!isInsideFolder(downloadBase, new File(downloadBase, Environment.DIRECTORY_DOWNLOADS + "/" + name))) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }
        mRqRequest.setDestinationInExternalFilesDir(getApplicationContext(), "",
                Environment.DIRECTORY_DOWNLOADS + "/" + name );
        mManager.enqueue(mRqRequest);
        DownloadManager.Query query = new DownloadManager.Query();
        if (query != null) {
            // The filter accepts every status, and each pass reads the first row of the result.
            // Paused, pending and running rows keep the loop going, so it ends only on a
            // successful or a failed row.
            query.setFilterByStatus(DownloadManager.STATUS_FAILED |
                    DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING |
                    DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);
            // Poll until the download either succeeds or fails
            while (downloading) {
                Cursor c = mManager.query(query);
                if (c.moveToFirst()) {
                    Log.i("FLAG", "Downloading");
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false;
                        int file_name_index = c.getColumnIndex(
                                DownloadManager.COLUMN_LOCAL_FILENAME);
                        filename = c.getString(file_name_index);
                        Log.d("PATH_FILE : ", filename);
                        // The local filename from the row is opened in the installer before the
                        // method returns true.
                        openFile(filename);
                        condition = true;
                        break;
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        Log.i("FLAG", "Fail");
                        condition = false;
                        break;
                    }
                }
            }
            return condition;
        }
        return condition;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator appended to the base stops a sibling with a longer name from matching. For
     * base /data/app, the target /data/app/x.apk has the prefix /data/app/ and passes, while
     * /data/apple.apk does not. The base itself also fails, since its path lacks the trailing
     * separator.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Opens fileName with the package-archive MIME type through a file Uri in a new task. When no
     * activity can handle it, the exception is swallowed and nothing is shown.
     */
    public void openFile(String fileName) {
        File pdfFile = new File(fileName);
        Uri path = Uri.fromFile(pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/vnd.android.package-archive");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Showing Dialog
     * */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called through showDialog(progress_bar_type) from DownloadFile.onPreExecute. It returns
        // a determinate horizontal dialog with a range of 0 to 100 that cannot be cancelled, so it
        // stays until onPostExecute calls dismissDialog. Any other id yields no dialog.
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Proses Download Aplikasi");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Opens the file at the external storage root + dir_path + nama_file in the installer; with
     * dir_path "/" and nama_file "a.apk" the path is the storage root followed by /a.apk. From API
     * 24 (N) it uses a FileProvider content Uri under the authority "EOFFICE" with a read grant,
     * because passing a file Uri to another app throws there. Older devices go through
     * openFileMain with a plain file Uri.
     */
    public void tampilFile(String dir_path, String nama_file){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            String localUri = Environment.getExternalStorageDirectory()+dir_path+nama_file;
            if(localUri.substring(0, 7).matches("file://")){
                localUri = localUri.substring(7);
            }
            File file = new File(localUri);
            Log.d("OPPEN_FILE", localUri+" - "+Environment.getExternalStorageDirectory());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri path = FileProvider.getUriForFile(this, "EOFFICE", file);
            intent.setDataAndType(path, "application/vnd.android.package-archive");
            PackageManager pm = getPackageManager();
            // The intent is started only when some activity resolves it, so a device with no
            // installer handler gets no error and no screen.
            if (intent.resolveActivity(pm) != null) {
                startActivity(intent);
            }
        }else{
            openFileMain(dir_path, nama_file);
        }
    }

    /**
     * Pre-N path of tampilFile, using the same file location and MIME type with a file Uri and
     * CLEAR_TOP. A missing handler is ignored.
     */
    public void openFileMain(String dir_path, String nama_file) {
        File file = new File(Environment.getExternalStorageDirectory()+dir_path+nama_file);
        Uri path = Uri.fromFile(file);
        Intent openFile = new Intent(Intent.ACTION_VIEW);
        openFile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openFile.setDataAndType(path, "application/vnd.android.package-archive");
        try {
            startActivity(openFile);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Same launch as openFileMain, then finishes this activity whether or not the installer
     * started.
     */
    public void tampilFileOld(String dir_path, String nama_file){
        File pdfFile = new File(Environment.getExternalStorageDirectory()+dir_path+nama_file);
        Uri path = Uri.fromFile(pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/vnd.android.package-archive");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
        }
        finish();
    }

    /**
     * Background download of an update package. execute takes the URL and the file name, in that
     * order, and the file is written to the external storage root. nama_file carries the name from
     * doInBackground to onPostExecute, where tampilFile("/", nama_file) rebuilds the same path to
     * open it.
     */
    class DownloadFile extends AsyncTask<String, String, String> {
        String nama_file;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens the determinate dialog through onCreateDialog before the transfer starts, so
            // pDialog exists when the first progress update arrives.
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            File outputFile = null;
            FileOutputStream output = null;
            InputStream input = null;
            HttpURLConnection c = null;
            try {
                // f_url must hold at least two entries: index 0 is the URL and index 1 is the file
                // name.
                String fileUrl = f_url[0];
                String fileName = f_url[1];

                nama_file = fileName;

                URL url = new URL(fileUrl);
                c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                // The file lands directly in the external storage root. The containment check
                // below rejects names like "../x" that resolve outside it, disconnecting and
                // reporting through the catch block before any file is created.
                String PATH = Environment.getExternalStorageDirectory() + "/";
                File file = new File(PATH);
                file.mkdirs();
                outputFile = new File(file, fileName);
                if (!isInsideFolder(file, outputFile)) {
                    c.disconnect();
                    throw new IOException("Invalid file name: " + fileName);
                }
                output = new FileOutputStream(outputFile);

                input = c.getInputStream();

                // Content length taken from the response. It is the denominator of the percentage
                // computed in the loop.
                int lenghtOfFile = c.getContentLength();

                byte data[] = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // Worked example: with a content length of 2,000,000 bytes and 500,000 read so
                    // far, total * 100 / 2,000,000 gives 25. Because total is a long, multiplying
                    // by 100 does not overflow for large files before the cast back to int.
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure, including the containment check, ends here. Streams are closed, the
                // connection is dropped, a created file is removed, and the exception text is
                // returned as a non-null error for onPostExecute.
                Log.e("Error: ", String.valueOf(e.getMessage()));
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                if (c != null) c.disconnect();
                // A partial file must not be offered for install.
                if (output != null) outputFile.delete();
                return String.valueOf(e);
            }

            // Null is the success signal; onPostExecute treats any non-null result as a failed
            // download. Each progress string published above is parsed back to an int in
            // onProgressUpdate and set on pDialog, whose range is 0 to 100.
            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog; a failed download (error holds the failure) is reported
         * and nothing is opened
         **/
        @Override
        protected void onPostExecute(String error) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
            // On failure a toast asks the user to try again and no install is attempted. On
            // success the installer is launched for the saved file.
            if (error != null) {
                Toast.makeText(MainIntro.this, "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                return;
            }

            tampilFile("/", nama_file);
        }
    }
}
