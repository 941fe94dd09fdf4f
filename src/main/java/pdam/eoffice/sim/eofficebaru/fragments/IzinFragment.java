/*
 * Lists the leave and permit requests of the employee whose NIP is in the shared preferences,
 * fetched from the server, and opens a detail screen when a row is tapped. onCreateView opens the
 * local model, wires the list and starts getSuratIzin. That method shows a blocking progress
 * dialog and queues a Volley POST. Its reply listener parses rows into listData, saves the leave
 * types through saveJenisCuti and rebinds the list through loadData. Each caller clears listData
 * before fetching, and a REFRESH_STATUS value of "1" makes onResume repeat the fetch.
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

import com.android.volley.DefaultRetryPolicy;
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
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratIzin;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

public class IzinFragment extends Fragment {
    /**
     * Kept across view creations, so onCreateView may find the previous root here before inflating
     * a new one.
     */
    View rootView;
    ListView lView;
    SearchManager searchManager;
    MenuItem searchItem;
    private SearchView.OnQueryTextListener queryTextListener;
    private SearchView searchView = null;

    TextView emptyText;
    ImageView imgError;

    /**
     * Read from the "NIP" preference each time the view is created and sent as the "username" post
     * parameter of the fetch.
     */
    String nip;
    /**
     * One map per request, keyed by the names the reply listener writes. The same list object
     * backs every adapter that loadData builds, and the click listener reads rows back out of it.
     */
    ArrayList<HashMap<String, String>> listData;
    /**
     * Opened in onCreateView and closed in onDestroyView; saveJenisCuti writes the leave types
     * through it.
     */
    EofficeModel eoModel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A root left from an earlier creation is detached from its old parent, because a view
        // that still has a parent cannot be added to another one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.izin_fragment, container, false);
        } catch (InflateException e) {
        }

        nip = PDAMHelpers.SF_GetValue(getActivity(), "NIP");
        eoModel = new EofficeModel(getActivity());
        // The model must be open before the fetch started below replies, since the reply writes
        // leave types into it.
        eoModel.open();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Izin");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Data Pengajuan Izin");

        lView = (ListView)rootView.findViewById(R.id.listViewInbox);
        emptyText = (TextView) rootView.findViewById(R.id.noData);
        imgError = (ImageView) rootView.findViewById(R.id.imgError);

        listData = new ArrayList<HashMap<String, String>>();
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // SimpleAdapter's items are the maps of its list, so this is the listData row
                // itself. Twelve of its thirteen fields go out as string extras; lastVerif is used
                // only for the row photo.
                HashMap<String, String> map = (HashMap<String, String>) lView.getItemAtPosition(position);
                String nomor = map.get("nomor");
                String periode = map.get("periode");
                String tanggal = map.get("tanggal");
                String tanggal_mulai = map.get("tanggal_mulai");
                String bulan_mulai = map.get("bulan_mulai");
                String tanggal_selesai = map.get("tanggal_selesai");
                String bulan_selesai = map.get("bulan_selesai");
                String alamat_cuti = map.get("alamat_cuti");
                String keterangan = map.get("keterangan");
                String jenis_ijin = map.get("jenis_ijin");
                String jsonVerifikator = map.get("jsonVerifikator");
                String jumlahVerifikator = map.get("jumlahVerifikator");
                Intent myIntent = new Intent(getActivity(), DetailSuratIzin.class);
                myIntent.putExtra("nomor", nomor);
                myIntent.putExtra("periode", periode);
                myIntent.putExtra("tanggal", tanggal);
                myIntent.putExtra("tanggal_mulai", tanggal_mulai);
                myIntent.putExtra("bulan_mulai", bulan_mulai);
                myIntent.putExtra("tanggal_selesai", tanggal_selesai);
                myIntent.putExtra("bulan_selesai", bulan_selesai);
                myIntent.putExtra("alamat_cuti", alamat_cuti);
                myIntent.putExtra("keterangan", keterangan);
                myIntent.putExtra("jenis_ijin", jenis_ijin);
                myIntent.putExtra("jsonVerifikator", jsonVerifikator);
                myIntent.putExtra("jumlahVerifikator", jumlahVerifikator);
                // Set to "0" before the detail screen opens, so onResume on return reloads only if
                // the value has become "1" in the meantime.
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");
                getActivity().startActivity(myIntent);
            }
        });
        listData.clear();
        // Every fetch follows the same pattern: clear the shared list first, because the reply
        // only appends to it.
        getSuratIzin("");

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout_listView);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listData.clear();
                getSuratIzin("");
                // The fetch runs asynchronously and the progress dialog already shows that it is
                // running, so the swipe spinner stops at once instead of waiting for rows.
                swipeContainer.setRefreshing(false);
            }
        });

        LinearLayout empty = (LinearLayout)rootView.findViewById(android.R.id.empty);
        // The list shows this layout whenever its adapter has no rows, including the time between
        // a clear and the rebind.
        lView.setEmptyView(empty);

        return rootView;
    }

    /** The model opened with this view; the reply listener returns before using it once the fragment has left. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eoModel.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enable the support search menu
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        searchItem = menu.findItem(R.id.action_search);
        // The searchable info below is looked up for the host activity's component.
        searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // the getComponentName of the searchview is equal to the calling activity
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Only submitting a query reloads; typing just logs. The request posts only the
            // username, so the keyword only decides whether an empty reply changes the empty-view
            // text.
            queryTextListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);
                    listData.clear();
                    getSuratIzin(query);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every menu item as handled without acting on it.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored "1" triggers one reload, because getSuratIzin sets the value back to "0" as
        // soon as it starts.
        if (PDAMHelpers.SF_GetValue(getActivity(), PDAMConstants.REFRESH_STATUS).equalsIgnoreCase("1")) {
            listData.clear();
            getSuratIzin("");
        }
    }

    /**
     * onPreExecute runs on the UI thread. doInBackground only queues the Volley request and
     * returns, so onPostExecute runs before any reply arrives. Volley delivers its listeners on
     * the main thread, which lets them touch views, the dialog and listData.
     */
    public void getSuratIzin(final String keyword) {
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Reset on every fetch, so a pending refresh request is used up here whatever
                // started the fetch.
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Mohon tungu beberapa waktu, proses download sedang berlangsung");
                // The user cannot close the dialog; only the response and error listeners dismiss
                // it.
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
                // POSTs the username to URL_PUBLIC plus "getSuratIzin"; the reply is read as a
                // JSON object holding a "response" object.
                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,
                        PDAMConstants.URL_PUBLIC+"getSuratIzin", postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (getActivity() == null) return;
                                // Example: keyword "abc" with hasilJson "[]" sets the empty text
                                // to the apology; with keyword "" the text is left unchanged. Both
                                // branches dismiss the dialog.
                                if (response.optJSONObject("response") != null && response.optJSONObject("response").optString("hasilJson").equals("[]") && !keyword.equalsIgnoreCase("")) {
                                    emptyText.setText("Mohon Maaf :)");
                                    progressDialog.dismiss();
                                }else {
                                    progressDialog.dismiss();
                                }
                                try {
                                    // hasilJson is a string that holds a JSON array, so it is
                                    // parsed a second time. "[]" gives no rows, but the address
                                    // and leave types are still saved and the list is still
                                    // rebound.
                                    JSONObject respon = response.getJSONObject("response");
                                    String hasilJson = respon.getString("hasilJson");
                                    JSONArray arrayIzin = new JSONArray(hasilJson);
                                    for (int i = 0; i < arrayIzin.length(); i++) {
                                        JSONObject list_spk = (JSONObject) arrayIzin.get(i);
                                        String nomor = list_spk.getString("nomor");
                                        String periode = list_spk.getString("periode");
                                        String tanggal = list_spk.getString("tanggal");
                                        // The server keys tgl_mulai, bln_mulai, tgl_selesai and
                                        // bln_selesai are stored as tanggal_mulai, bulan_mulai,
                                        // tanggal_selesai and bulan_selesai, the names the click
                                        // listener and adapter read.
                                        String tanggal_mulai = list_spk.getString("tgl_mulai");
                                        String bulan_mulai = list_spk.getString("bln_mulai");
                                        String tanggal_selesai = list_spk.getString("tgl_selesai");
                                        String bulan_selesai = list_spk.getString("bln_selesai");
                                        String alamat_cuti = list_spk.getString("alamat_cuti");
                                        String keterangan = list_spk.getString("keterangan");
                                        String jenis_ijin = list_spk.getString("jenis_ijin");
                                        // A missing key throws JSONException and ends the loop.
                                        // Rows added so far stay in listData, but the leave types
                                        // are not saved and loadData below is skipped.
                                        String lastVerif = list_spk.getString("lastVerif");
                                        String jsonVerifikator = list_spk.getString("jsonVerifikator");
                                        String jumlahVerifikator = list_spk.getString("jumlahVerifikator");
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("nomor", nomor);
                                        map.put("periode", periode);
                                        map.put("tanggal", tanggal);
                                        map.put("tanggal_mulai", tanggal_mulai);
                                        map.put("bulan_mulai", bulan_mulai);
                                        map.put("tanggal_selesai", tanggal_selesai);
                                        map.put("bulan_selesai", bulan_selesai);
                                        map.put("alamat_cuti", alamat_cuti);
                                        map.put("keterangan", keterangan);
                                        map.put("jenis_ijin", jenis_ijin);
                                        map.put("lastVerif", lastVerif);
                                        map.put("jsonVerifikator", jsonVerifikator);
                                        map.put("jumlahVerifikator", jumlahVerifikator);
                                        listData.add(map);
                                        progressDialog.dismiss();
                                    }

                                    // ALAMAT JENIS CUTI
                                    String stringJenisIzin = respon.getString("jsonJenisCuti");
                                    String alamat_pegawai = respon.getString("alamatPegawai");
                                    // The employee address from this reply is saved in the
                                    // preferences under ALAMAT_PEGAWAI.
                                    PDAMHelpers.SF_SetValue(getActivity(), "ALAMAT_PEGAWAI", alamat_pegawai);
                                    JSONArray arrayJenisIzin = new JSONArray(stringJenisIzin);
                                    // Leave types are written to the local model before the list
                                    // is rebound.
                                    saveJenisCuti(arrayJenisIzin);

                                    // Binds a new adapter so the appended rows appear.
                                    loadData();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                }
                                // This dismissal also covers the exception path, where no earlier
                                // call in the try block was reached.
                                progressDialog.dismiss();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // onPreExecute already rebound any shown list to the cleared listData, so
                        // a failed request leaves that list empty.
                        if (getActivity() == null) return;
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                        progressDialog.dismiss();
                    }
                });
                // Volley's DefaultRetryPolicy here allows one retry with a 50000 ms timeout. With
                // multiplier 1 the timeout grows by itself, so the retry waits 50000 + 50000 × 1 =
                // 100000 ms.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
                // The request runs on the queue held by the app controller singleton, not on the
                // AsyncTask thread.
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Updates or inserts each leave type by cuti_id. It calls updateJumlahCutiAll once before the
     * loop and resetJumlahCuti once per entry, before that entry's lookup.
     */
    private void saveJenisCuti(JSONArray jsonArray) {
        eoModel.updateJumlahCutiAll();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject list_spk = (JSONObject) jsonArray.get(i);
                String cuti_id = list_spk.getString("cuti_id");
                String jumlah = list_spk.getString("jumlah");
                // Both the name and the description are taken from the "keterangan" key.
                String nama_cuti = list_spk.getString("keterangan");
                String keterangan = list_spk.getString("keterangan");
                String diambil = list_spk.getString("diambil");
                eoModel.resetJumlahCuti();
                // A count above zero for this cuti_id updates the existing row with diambil and
                // the name; otherwise a new row is inserted, and only this insert stores jumlah.
                int hasil = eoModel.getJumlahKode(cuti_id);
                if (hasil > 0) {
                    eoModel.updateJumlahCuti(cuti_id, diambil, nama_cuti, "1");
                } else {
                    eoModel.insertJenisCuti(cuti_id, nama_cuti, jumlah, diambil, keterangan, "1");
                }
            }
        } catch (JSONException e) {
            // The loop stops at the failing entry, and the entries before it stay written.
            e.printStackTrace();
            Log.d("Errornya Adalah A : ", e.getMessage());
        }
    }

    private void loadData() {
        // A new adapter is built on every call over the same listData. The "nomor" to txtNama
        // mapping is passed to SimpleAdapter, but the getView override fills each row by itself.
        MySimpleAdapter adapter = new MySimpleAdapter(getActivity(), listData,
                R.layout.list_detail_izin, new String[] { "nomor" }, new int[] { R.id.txtNama });
        lView.setAdapter(adapter);
    }

    public class MySimpleAdapter extends SimpleAdapter
    {
        /**
         * The same list the adapter was built with, read by position in getView.
         */
        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data,
                               int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            results = data;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;
            // inflate a new row only when there is no view to reuse
            if (v == null) {
                LayoutInflater vi =
                        (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_detail_izin, null);
            }
            // Views are looked up on every call because there is no holder; the row layout must
            // contain all these ids.
            TextView txtNomor = (TextView)v.findViewById(R.id.txtNomor);
            TextView txtTanggal = (TextView)v.findViewById(R.id.txtTanggal);
            TextView txtTglMulai = (TextView)v.findViewById(R.id.txtTglMulai);
            TextView txtBlnMulai = (TextView)v.findViewById(R.id.txtBlnMulai);
            TextView txtTglSelesai = (TextView)v.findViewById(R.id.txtTglSelesai);
            TextView txtBlnSelesai = (TextView)v.findViewById(R.id.txtBlnSelesai);
            TextView txtAlamat = (TextView)v.findViewById(R.id.txtAlamat);
            ImageView imgProfil = (ImageView)v.findViewById(R.id.imgProfil);

            String nomor = results.get(position).get("nomor");
            String tanggal = results.get(position).get("tanggal");
            String tglMulai = results.get(position).get("tanggal_mulai");
            String blnMulai = results.get(position).get("bulan_mulai");
            String tglSelesai = results.get(position).get("tanggal_selesai");
            String blnSelesai = results.get(position).get("bulan_selesai");
            String keterangan = results.get(position).get("keterangan");
            String alamatCuti = results.get(position).get("alamat_cuti");
            // lastVerif names the photo file shown for the row.
            String lastVerif = results.get(position).get("lastVerif");

            // Example: lastVerif "123" loads URL_FILE + "123.jpg", cropped to a circle. The
            // launcher icon shows while it loads and if it fails. Picasso replaces any earlier
            // pending load into the same reused ImageView.
            Picasso.with(getActivity())
                    .load(PDAMConstants.URL_FILE + lastVerif + ".jpg")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);
            // Every text is set on every call, so a reused row shows no values left from its
            // previous position.
            txtNomor.setText(nomor);
            txtTanggal.setText(tanggal);
            txtTglMulai.setText(tglMulai);
            txtBlnMulai.setText(blnMulai);
            txtTglSelesai.setText(tglSelesai);
            txtBlnSelesai.setText(blnSelesai);
            txtAlamat.setText(alamatCuti);
            return v;
        }

    }
}
