/*
 * Shows a searchable, pull-to-refresh list of SPPD records for the signed-in user, and opens a
 * detail screen for a tapped row. getInbox posts the user's NIP and an optional keyword through
 * the app's Volley queue, and turns each element of the returned JSON array into a string map
 * appended to listData. loadData then binds listData through MySimpleAdapter, which fills each
 * row's views itself. The list is cleared before every fetch: at first display, on swipe refresh
 * and on search submit. Tapping a row sends that row's nomor_rab to getDetail, which posts it and
 * starts DetailSPPD with the server's "response" object as a JSON string.
 */
package pdam.eoffice.sim.eofficebaru.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import pdam.eoffice.sim.eofficebaru.activity.DetailSPPD;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequestArray;

/**
 * Listeners set up in onCreateView and onCreateOptionsMenu all feed the same listData, so every
 * fetch path follows the clear-then-getInbox order.
 */
public class SppdFragment extends Fragment {

    /**
     * Stays null until onCreateOptionsMenu finds the search item and its action view.
     */
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;
    View rootView;
    SearchManager searchManager;
    MenuItem searchItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view left from an earlier call is detached from its old parent; the inflate below then
        // replaces rootView with a fresh tree.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // An InflateException is swallowed, and rootView then keeps whatever it held before (null
        // on the first call), which the lookups below use as is.
        try {
            rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
        } catch (InflateException e) {
        }
        // Read once per view and sent as the user in both requests: as "username" for the list and
        // as "nip" for the detail.
        nip = PDAMHelpers.SF_GetValue(getActivity(), "NIP");
        // Each onCreateView opens a new model and onDestroyView closes it, so the two calls have
        // to stay paired.
        eoModel = new EofficeModel(getActivity());
        eoModel.open();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("SPPD");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Surat Perintah Perjalanan Dinas");
        lView = (ListView) rootView.findViewById(R.id.listViewInbox);
        emptyText = (TextView) rootView.findViewById(R.id.noData);
        imgError = (ImageView) rootView.findViewById(R.id.imgError);

        // A new list for each view; the response listener in getInbox, loadData and
        // MySimpleAdapter all work on this same object.
        listData = new ArrayList<>();

        //ClickListener LIstView --> Go To Detail
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each row is one of the maps built in getInbox, so the "nomor_rab" key must match
                // the key used there; its value is posted to the server as "nomor".
                String nomor_rab = (String) ((HashMap) lView.getItemAtPosition(i)).get("nomor_rab");
                getDetail(nomor_rab);
            }
        });

        // Callers clear before getInbox because the response only appends rows; two fetches
        // running at once would both append to the list.
        listData.clear();
        getInbox("");

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listData.clear();
                getInbox("");
                // The spinner is stopped at once because getInbox returns before any data arrives;
                // the progress dialog shown by getInbox covers the wait instead.
                swipeContainer.setRefreshing(false);
            }
        });

        // Shown by the ListView whenever the adapter has no rows, for example before the first
        // reply or after an empty result.
        LinearLayout empty = (LinearLayout) rootView.findViewById(android.R.id.empty);
        lView.setEmptyView(empty);

        return rootView;
    }

    /** The model opened with this view; nothing else in this fragment uses it. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eoModel.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu, and the search box
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // Links the SearchView to the searchable configuration of the hosting activity's
            // component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing only logs; rows are fetched only when a query is submitted.
                    Log.i("onQueryTextChange", newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);
                    // call api search
                    listData.clear();
                    // Same clear-then-fetch order as refresh; returning true tells SearchView that
                    // the submit was handled, so it does not launch its own search intent.
                    getInbox(query);

                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so each selection counts as handled here and goes no
        // further.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rows for the list, each keyed by the JSON field names read in getInbox.
     */
    ArrayList<HashMap<String, String>> listData;
    String nip;
    EofficeModel eoModel;
    ListView lView;
    TextView emptyText;
    ImageView imgError;

    public void getInbox(final String keyword) {
        // doInBackground only builds and queues the Volley request, so the task ends as soon as
        // the request is queued. All UI work happens in the Volley listeners, and onPostExecute is
        // left empty.
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //Ini buat ngeset refresh di set ke posisi tidak aktif
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Mohon tungu beberapa waktu, proses download sedang berlangsung");
                // Not cancelable: only the response and error listeners below dismiss it.
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Download");
                progressDialog.show();
                // The callers have just cleared listData: a list already shown is rebound to it at
                // once, so it holds no rows that its adapter no longer has.
                if (lView.getAdapter() != null) loadData();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("username", nip);
                postParams.put("keyword", keyword);

                PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "getSppd", postParams,
                        new Response.Listener<JSONArray>() {

                            @Override
                            public void onResponse(JSONArray response) {
                                // If the fragment is no longer attached when the reply arrives,
                                // the listener returns before touching any view or context.
                                if (getActivity() == null) return;

                                Log.d("HASIL DARI PENCARIAN : ", String.valueOf(response)); /*Data dari web service ada disini*/

                                // The message is set only when a search finds nothing. For
                                // example, keyword "abc" with an empty array sets "Mohon Maaf :)",
                                // while keyword "" with an empty array leaves emptyText unchanged;
                                // the check compares the array's string form to "[]".
                                if (String.valueOf(response).equalsIgnoreCase("[]") && !keyword.equalsIgnoreCase("")) {
                                    emptyText.setText("Mohon Maaf :)");
                                    progressDialog.dismiss();
                                } else {
                                    progressDialog.dismiss();
                                }
                                try {
                                    // Each element must be an object with all sixteen keys.
                                    // getString throws on a missing key, which ends the loop and
                                    // keeps the rows already added.
                                    for (int i = 0; i < response.length(); i++) {


                                        JSONObject list_spk = (JSONObject) response.get(i);
                                        String id_angkut = list_spk.getString("id_angkut");
                                        String username = list_spk.getString("username");
                                        String full_name = list_spk.getString("full_name");
                                        String nomor_rab = list_spk.getString("nomor_rab");
                                        String tgl = list_spk.getString("tgl");
                                        String tgl_berangkat = list_spk.getString("tgl_berangkat");
                                        String bln_berangkat = list_spk.getString("bln_berangkat");
                                        String tgl_pulang = list_spk.getString("tgl_pulang");
                                        String bln_pulang = list_spk.getString("bln_pulang");
                                        String kota = list_spk.getString("kota");
                                        String propinsi = list_spk.getString("propinsi");
                                        String nomor = list_spk.getString("nomor");
                                        String perihal = list_spk.getString("perihal");


                                        String isi = list_spk.getString("isi");
                                        String tujuan = list_spk.getString("tujuan");
                                        String peserta = list_spk.getString("peserta");

                                        HashMap<String, String> map = new HashMap<String, String>();

                                        map.put("id_angkut", id_angkut);
                                        map.put("username", username);
                                        map.put("full_name", full_name);
                                        map.put("nomor_rab", nomor_rab);
                                        map.put("tgl", tgl);
                                        map.put("tgl_berangkat", tgl_berangkat);
                                        map.put("bln_berangkat", bln_berangkat);
                                        map.put("tgl_pulang", tgl_pulang);
                                        map.put("bln_pulang", bln_pulang);
                                        map.put("kota", kota);
                                        map.put("propinsi", propinsi);
                                        map.put("nomor", nomor);
                                        map.put("perihal", perihal);
                                        map.put("isi", isi);
                                        map.put("tujuan", tujuan);
                                        map.put("peserta", peserta);
                                        listData.add(map);
                                        // The dialog was already dismissed above; the repeat on
                                        // each row has no further effect.
                                        progressDialog.dismiss();

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                    emptyText.setText("Ops !! Terjadi Kesalahan :)");
                                    Picasso.with(getActivity())
                                            .load(R.drawable.eror_404)
                                            .error(R.drawable.eror_404)
                                            .into(imgError);
                                }
                                // Runs after the catch as well, so a partial result is still
                                // shown. For example, five objects where the third lacks "isi"
                                // give two rows plus the error text and image.
                                loadData();


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The error path never calls loadData, so the list keeps the empty adapter
                        // bound in onPreExecute.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        emptyText.setText("Ops !! Terjadi Kesalahan :)");
                        Picasso.with(getActivity())
                                .load(R.drawable.eror_404)
                                .error(R.drawable.eror_404)
                                .into(imgError);
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }
                }
               );
                // The request goes onto the queue held by the app controller singleton, which runs
                // it off the main thread.
                PDAMAppController.getInstance().addToRequestQueue(latestRequest);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.

                execute();
    }

    private void loadData() {
        // Builds a new adapter over the same listData on each call. The from/to pair maps only
        // "kota", but getView below fills every row view itself.
        MySimpleAdapter adapter = new MySimpleAdapter(getActivity(), listData,
                R.layout.list_sppd, new String[]{"kota"},
                new int[]{R.id.txtTujuan});
        lView.setAdapter(adapter);
    }

    /**
     * Same queue-then-listen pattern as getInbox, for a single record.
     */
    public void getDetail(final String nomor) {
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Mohon tunggu, sedang mengambil data.");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                HashMap<String, String> postParams = new HashMap<String, String>();
                // The server keys here are "nomor" and "nip", unlike the "username" and "keyword"
                // used for the list.
                postParams.put("nomor", nomor);
                postParams.put("nip", nip);

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,//INI TIPE GET ATAU POST
                        PDAMConstants.URL_PUBLIC + "getDetailSppd", postParams,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (getActivity() == null) return;

                                Log.d("HASIL OK ", response.toString()); /*Data dari web service ada disini*/

                                try {

                                    // Dismissed before parsing, so the dialog also closes when the
                                    // "response" lookup below throws.
                                    progressDialog.dismiss();

                                    // If "response" is missing or is not an object, a
                                    // JSONException goes to the catch, which shows a toast and
                                    // starts no screen.
                                    JSONObject respon = response.getJSONObject("response");

                                    Intent myIntent = new Intent(getActivity(), DetailSPPD.class);
                                    // DetailSPPD receives the detail as a JSON string under the
                                    // "dataDetail" key and has to parse it again.
                                    myIntent.putExtra("dataDetail", respon.toString());

                                    getActivity().

                                            startActivity(myIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                }
                            }


                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }
                }
        );
                PDAMAppController
                        .getInstance()

                        .addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.

                execute();
    }

    /**
     * Overrides the row view so one row can show several fields and two images, which the
     * single-column from/to mapping cannot do.
     */
    public class MySimpleAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context,
                               ArrayList<HashMap<String, String>> data, int resource,
                               String[] from, int[] to) {

            super(context, data, resource, from, to);

            // Holds the same list the base class was given, so positions here always match the
            // base class's row count.
            results = data;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            View v = view;

            // Reuses a recycled row when one is passed in; otherwise it inflates list_sppd with no
            // parent.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = vi.inflate(R.layout.list_sppd, null);

            }
            // Looked up again on every call, since no view holder is stored on the row.
            TextView txtTglBerangkat = (TextView) v.findViewById(R.id.txtTglBerangkat);
            TextView txtBlnBerangkat = (TextView) v.findViewById(R.id.txtBlnBerangkat);
            TextView txtTglPulang = (TextView) v.findViewById(R.id.txtTglPulang);
            TextView txtBlnPulang = (TextView) v.findViewById(R.id.txtBlnPulang);
            TextView txtTujuan = (TextView) v.findViewById(R.id.txtTujuan);
            TextView txtIsi = (TextView) v.findViewById(R.id.txtIsi);
            TextView txtTgl = (TextView) v.findViewById(R.id.txtTgl);
            TextView txtNama = (TextView) v.findViewById(R.id.txtNama);
            TextView txtPeserta = (TextView) v.findViewById(R.id.txtPeserta);


            String tglBerangkat = results.get(position).get("tgl_berangkat");
            String blnBerangkat = results.get(position).get("bln_berangkat");
            String tglPulang = results.get(position).get("tgl_pulang");
            String blnPulang = results.get(position).get("bln_pulang");
            // The place label joins city and province with one space, for example "Malang" and
            // "Jawa Timur" give "Malang Jawa Timur".
            String tujuan = results.get(position).get("kota")
                    + " "
                    + results.get(position).get("propinsi");
            String keperluan = results.get(position).get("tujuan");
            String isi = results.get(position).get("isi");
            String tgl = results.get(position).get("tgl");
            String nomorRab = results.get(position).get("nomor_rab");
            String username = results.get(position).get("username");
            String id_angkut = results.get(position).get("id_angkut");
            String peserta = results.get(position).get("peserta");

            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);

            // The profile picture URL is URL_FILE followed by the username and ".jpg". The
            // launcher icon shows while it loads or if it fails, and PDAMCircleImage is applied as
            // the Picasso transform.
            Picasso.with(getActivity())
                    .load(PDAMConstants.URL_FILE + username + ".jpg")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);

            ImageView imgAngkut = (ImageView) v.findViewById(R.id.imgAngkut);
            // id_angkut is compared with "1" to "4", and each code picks its own icon. Any other
            // value, such as "0" or "", falls through to the outbox icon, which is also the
            // placeholder and error image for all branches.
            if (id_angkut.equalsIgnoreCase("1")) {
                Picasso.with(getActivity())
                        .load(R.mipmap.ic_mobil)
                        .placeholder(R.mipmap.outbox)
                        .error(R.mipmap.outbox)
                        .into(imgAngkut);

            } else if (id_angkut.equalsIgnoreCase("2")) {
                Picasso.with(getActivity())
                        .load(R.mipmap.ic_umum)
                        .placeholder(R.mipmap.outbox)
                        .error(R.mipmap.outbox)
                        .into(imgAngkut);
            } else if (id_angkut.equalsIgnoreCase("3")) {
                Picasso.with(getActivity())
                        .load(R.mipmap.ic_kereta)
                        .placeholder(R.mipmap.outbox)
                        .error(R.mipmap.outbox)
                        .into(imgAngkut);
            } else if (id_angkut.equalsIgnoreCase("4")) {
                Picasso.with(getActivity())
                        .load(R.mipmap.ic_pesawat)
                        .placeholder(R.mipmap.outbox)
                        .error(R.mipmap.outbox)
                        .into(imgAngkut);
            } else {
                Picasso.with(getActivity())
                        .load(R.mipmap.outbox)
                        .placeholder(R.mipmap.outbox)
                        .error(R.mipmap.outbox)
                        .into(imgAngkut);
            }


            txtTglBerangkat.setText(tglBerangkat);
            txtBlnBerangkat.setText(blnBerangkat);
            txtTglPulang.setText(tglPulang);
            txtBlnPulang.setText(blnPulang);
            txtTujuan.setText(tujuan);
            // txtIsi shows the record's "tujuan" value, while txtTujuan shows the place built
            // above, and txtNama shows nomor_rab.
            txtIsi.setText(keperluan);
            txtTgl.setText(tgl);
            txtNama.setText(nomorRab);
            txtPeserta.setText(peserta);

            return v;

        }

    }
}
