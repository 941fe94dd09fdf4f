/*
 * Shows today's attendance for the employee whose NIP is stored in preferences. On view creation
 * and on each swipe refresh it posts that NIP to the getAbsensi endpoint and writes the returned
 * description, arrival time, departure time and an up or down icon into the layout. getAbsensi
 * starts an AsyncTask whose background step only queues a Volley request, so results arrive in the
 * listener callbacks, which also close the progress dialog opened in onPreExecute. Every failure
 * opens the retry dialog from ulangiAmbilData: an unsuccessful flag, malformed JSON or a network
 * error. Its confirm button calls getAbsensi again with the same NIP field.
 */
package pdam.eoffice.sim.eofficebaru.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

/**
 * The view fields are looked up in onCreateView before getAbsensi is first called, because the
 * response callbacks write into them directly.
 */
public class AbsensiFragment extends Fragment {
    View rootView;
    /**
     * Read once per view creation, then reused by swipe refresh and by the retry button, so both
     * request the same employee again.
     */
    String nip;
    ImageView imgStatus;
    TextView txtKeterangan, txtJamDatang, txtJamPulang, txtLink;
    SwipeRefreshLayout swipeContainer;

    /**
     * Builds the view, titles the action bar, wires the link and refresh actions and starts the
     * first load; the text views must be found before getAbsensi runs because its callbacks use
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Kondisi apabila Fragment ingin membuat View, tagnya sudah ada
        if (rootView != null) {
            // A root view from an earlier call that is still attached is removed from its parent
            // before a new one is inflated.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.absensi_fragment, container, false);
        } catch (InflateException e) {
        }

        //Membuat ActionBar menjadi judul menu
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Absensi");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Daftar Absensi Hari Ini");

        txtLink = (TextView) rootView.findViewById(R.id.txtLink);
        // Opens a fixed web page through an ACTION_VIEW intent, so the system chooses which app
        // shows it.
        txtLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://hrd.example/kpi/";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        //Layout Init
        txtKeterangan = (TextView) rootView.findViewById(R.id.txtKeterangan);
        imgStatus = (ImageView) rootView.findViewById(R.id.imgStatus);
        txtJamDatang = (TextView) rootView.findViewById(R.id.txtJamDatang);
        txtJamPulang = (TextView) rootView.findViewById(R.id.txtJamPulang);

        //Ambil NIP yang tersimpan
        nip = PDAMHelpers.SF_GetValue(getActivity(), "NIP");

        //Ini proses ambil data absensi
        getAbsensi(nip);

        //Add Action SwipeContainer
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        // The spinner is stopped at once rather than when data arrives; the progress dialog from
        // getAbsensi covers the wait instead.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Kode untuk memperbaharui data absensi
                getAbsensi(nip);

                //Berhenti
                swipeContainer.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu(true) makes the host include this fragment in its options-menu
        // callbacks.
        super.onCreate(savedInstanceState);
        //Agar menu dibaca
        setHasOptionsMenu(true);
    }

    /**
     * Returns immediately; the screen changes later in the Volley listeners. Each call opens its
     * own progress dialog, and every outcome that passes the detach check dismisses it.
     */
    public void getAbsensi(final String nip) {
        class GetAbsensi extends AsyncTask<Void, Integer, Void> {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Mohon tunggu");
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                final HashMap<String, String> loginParams = new HashMap<String, String>();
                // The request body carries a single field, "nip".
                loginParams.put("nip", nip);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "getAbsensi", loginParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A response that arrives after the fragment has left its activity
                                // is dropped, so no view, dialog or Picasso call is used without a
                                // context.
                                if (getActivity() == null) return;
                                try {
                                    JSONObject respon = response.getJSONObject("response");
                                    // Success means the string "1", compared case-insensitively,
                                    // inside the nested "response" object; any other value takes
                                    // the retry path. A missing key throws JSONException and also
                                    // ends in the retry dialog.
                                    if (respon.getString("success").equalsIgnoreCase("1")) {
                                        // The description is shown upper-cased, so "hadir" becomes
                                        // "HADIR".
                                        txtKeterangan.setText(respon.getString("keterangan").toUpperCase());
                                        txtJamDatang.setText(respon.getString("jam_datang"));
                                        txtJamPulang.setText(respon.getString("jam_pulang"));

                                        // Only a status equal to "up" ignoring case, such as "UP",
                                        // shows ic_up; "down", an empty string or any other value
                                        // shows ic_down. The same icon serves as placeholder and
                                        // error image, so the view shows that icon whether or not
                                        // loading succeeds.
                                        if (respon.getString("status").equalsIgnoreCase("up")) {
                                            Picasso.with(getActivity())
                                                    .load(R.mipmap.ic_up)
                                                    .placeholder(R.mipmap.ic_up)
                                                    .error(R.mipmap.ic_up)
                                                    .into(imgStatus);
                                        } else {
                                            Picasso.with(getActivity())
                                                    .load(R.mipmap.ic_down)
                                                    .placeholder(R.mipmap.ic_down)
                                                    .error(R.mipmap.ic_down)
                                                    .into(imgStatus);
                                        }
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                        ulangiAmbilData();
                                    }
                                } catch (JSONException e) {
                                    // Parse errors are logged, then the user gets the same retry
                                    // dialog as for an unsuccessful flag.
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    progressDialog.dismiss();
                                    ulangiAmbilData();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Network and server errors reach this listener instead of
                                // onResponse; after the detach check they also end in the retry
                                // dialog.
                                if (getActivity() == null) return;
                                // error in getting json
                                Log.d("Errornya Adalah B : ", volleyError.toString());
                                progressDialog.dismiss();
                                ulangiAmbilData();
                            }
                        });
                // Volley runs the request on its own threads and delivers both listeners on the
                // main thread, which is why they may touch views even though they are created
                // inside doInBackground.
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }
        // A new task object is made per call, because an AsyncTask instance can be executed only
        // once.
        new GetAbsensi().execute();
    }

    /**
     * Builds the dialog from the custom alert_dialog layout rather than the builder's own buttons,
     * so the click listeners sit on the layout's buttons and must cancel the dialog themselves.
     */
    private void ulangiAmbilData() {
        //Initinat a Dialog Box
        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());

        //We need an inflater to inflate the view from an xml file
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //Inflate the xml
        final View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        dialog.setView(dialogView);
        // Not cancelable, so back presses and outside taps cannot close it; one of the two buttons
        // must be used.
        dialog.setCancelable(false);

        //Get Button Instance
        Button btn_positive = (Button) dialogView.findViewById(R.id.btnPositif);
        Button btn_negative = (Button) dialogView.findViewById(R.id.btnNegatif);

        //Change Message
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
        txtMessage.setText("Mohon maaf. Gagal mengambil data. Mohon Ulangi");

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        txtTitle.setText("Konfirmasi");

        //Create the dialog
        final android.support.v7.app.AlertDialog alertDialog = dialog.create();

        //Set EventListener
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh request before closing; if it fails again, another dialog of this
                // kind appears, so retries repeat until success or until the user picks the
                // negative button.
                getAbsensi(nip);
                alertDialog.cancel();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; the fields keep whatever they showed before.
                alertDialog.cancel();
            }
        });

        //Show the dialog
        alertDialog.show();
    }
}
