/*
 * Lists the user's draft letters from the server and opens a chosen one for editing. getInbox
 * posts the stored NIP and a keyword to the getDraft endpoint through an AsyncTask that only
 * queues a Volley request; the response listener appends one map per JSON object to listData, and
 * loadData binds that list to a fresh MySimpleAdapter. Every caller clears listData before calling
 * getInbox. A preference flag under REFRESH_STATUS governs reloading: getInbox and the row click
 * set it to "0", and onResume reloads only when it reads "1".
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
import pdam.eoffice.sim.eofficebaru.activity.EditSurat;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequestArray;

public class DraftFragment extends Fragment {
    //inisialisasi variable
    View rootView;
    /**
     * Sent to the server under the key "username", not "nip".
     */
    String nip;
    TextView emptyText;
    ImageView imgError;
    /**
     * Set only after onCreateOptionsMenu has run and the search item supplied an action view; it
     * stays null otherwise.
     */
    private SearchView searchView = null;
    MenuItem searchItem;
    SearchManager searchManager;
    private SearchView.OnQueryTextListener queryTextListener;

    //Variable untuk List
    ArrayList<HashMap<String, String>> listData;
    /**
     * Its adapter is only ever built over listData, so rows appended to that list show up when
     * loadData rebinds.
     */
    ListView lView;

    //Variable untuk Creating Database
    EofficeModel eoModel;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Kondisi apabila Fragment ingin membuat View, tagnya sudah ada
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
        } catch (InflateException e) {
        }

        // The NIP must be read before the first getInbox call below, which sends it.
        nip = PDAMHelpers.SF_GetValue(getActivity(), "NIP");

        //Database
        eoModel = new EofficeModel(getActivity());
        // The model is opened here and closed in onDestroyView, so each open pairs with one close
        // per view.
        eoModel.open();

        //Membuat ActionBar menjadi judul menu
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Draft");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Daftar draft surat");

        //Layout Init
        lView = (ListView) rootView.findViewById(R.id.listViewInbox);
        emptyText = (TextView) rootView.findViewById(R.id.noData);
        imgError = (ImageView) rootView.findViewById(R.id.imgError);
        listData = new ArrayList<HashMap<String, String>>();

        //Add Item Click Listener
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Setting the refresh flag to "0" before launching the editor means that coming back
            // here reloads only if the flag has become "1" meanwhile.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is the HashMap built in the response listener, so the keys read here
                // match the ones written there.
                HashMap<String, String> map = (HashMap<String, String>) lView.getItemAtPosition(position);
                //Get data from define key
                final String key_id = map.get("key_id");
                // These values become EditSurat extras under the same keys they have in the row
                // map; jenis and penerima are the only row fields not passed.
                final String tanggal = map.get("tanggal");
                final String nomor = map.get("nomor");
                final String perihal = map.get("perihal");
                final String isi = map.get("isi");
                final String memo = map.get("memo");
                final String lampiran = map.get("lampiran");
                final String jsonLampiran = map.get("jsonLampiran");
                final String jsonPenerima = map.get("jsonPenerima");

                //Create Intent for next activity
                Intent myIntent = new Intent(getActivity(), EditSurat.class);

                //Ngirim data
                myIntent.putExtra("key_id", key_id);
                myIntent.putExtra("tanggal", tanggal);
                myIntent.putExtra("nomor", nomor);
                myIntent.putExtra("perihal", perihal);
                myIntent.putExtra("isi", isi);
                myIntent.putExtra("memo", memo);
                myIntent.putExtra("lampiran", lampiran);
                myIntent.putExtra("jsonLampiran", jsonLampiran);
                myIntent.putExtra("jsonPenerima", jsonPenerima);

                //Update Status
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");

                //Start Activity
                getActivity().startActivity(myIntent);
            }
        });
        //bersihkan listData
        listData.clear();

        //Ini proses ambil listsrat
        getInbox("");

        //Add Action SwipeContainer
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        // The spinner stops immediately; the non-cancelable progress dialog in getInbox blocks the
        // screen until a response arrives.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Bersihkan ListData
                listData.clear();

                //Kode untuk memperbaharui listSurat
                getInbox("");

                //Berhenti swipe
                swipeContainer.setRefreshing(false);
            }
        });

        //Set Empty View jika kosong
        LinearLayout empty = (LinearLayout) rootView.findViewById(android.R.id.empty);
        // With no rows, the list shows the android.R.id.empty layout in its place.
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
        // Without setHasOptionsMenu(true), onCreateOptionsMenu would not be called and the search
        // action would not be added.
        super.onCreate(savedInstanceState);

        //Agar menu dibaca
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Meng-inflate menu Menu, ini akan menambahkan item ke action bar jika ada.
        inflater.inflate(R.menu.menu_search, menu);

        // If the item is missing or has no action view, searchView stays null and no search
        // listener is registered.
        searchItem = menu.findItem(R.id.action_search);
        searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // Ties the search view to the host activity's searchable configuration through the
            // system SearchManager.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing only logs; a search runs only when the query is submitted.
                    Log.i("onQueryTextChange", newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submit clears the list and reloads with the query as keyword; returning
                    // true marks the submit as handled.
                    Log.i("onQueryTextSubmit", query);

                    //Bersihkan List Data
                    listData.clear();

                    //Action load data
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
        // Every item, including the search action, is reported as handled and not passed on.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Jika Status Refresh
        final String txtRefresh = PDAMHelpers.SF_GetValue(getActivity(), PDAMConstants.REFRESH_STATUS);
        // On first display, the getInbox call in onCreateView has already run onPreExecute
        // synchronously inside execute(), setting the flag to "0", so this check does not load a
        // second time; only a value of "1" triggers a reload.
        if (txtRefresh.equalsIgnoreCase("1")) {
            //Bersihkan ListData
            listData.clear();

            //Get Data
            getInbox("");
        }
    }

    /**
     * The keyword is sent as given; within this code it only decides whether an empty result shows
     * the apology text.
     */
    public void getInbox(final String keyword) {
        class GetInbox extends AsyncTask<Void, Integer, Void> {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Resets the refresh flag as soon as a load starts, so a following onResume does
                // not start another one.
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Mohon tungu beberapa waktu, proses download sedang berlangsung");
                // Not cancelable, so the user waits until a listener dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Download");
                progressDialog.show();
                // The callers have just cleared listData: a list already shown is rebound to it at
                // once, so it holds no rows that its adapter no longer has.
                if (lView.getAdapter() != null) loadData();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                final HashMap<String, String> loginParams = new HashMap<String, String>();
                // The request body holds "username" (the NIP) and "keyword".
                loginParams.put("username", nip);
                loginParams.put("keyword", keyword);
                PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST, PDAMConstants.URL_PUBLIC + "getDraft", loginParams, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Drops responses that arrive after the fragment has detached, before any
                        // view or the dialog is touched.
                        if (getActivity() == null) return;
                        Log.d("HASIL DARI PENCARIAN : ", String.valueOf(response));

                        // Compares the array's text form with "[]": only an empty result for a
                        // non-empty keyword sets the apology text, while an empty result for
                        // keyword "" leaves emptyText unchanged. Both branches dismiss the dialog.
                        if (String.valueOf(response).equalsIgnoreCase("[]") && !keyword.equalsIgnoreCase("")) {
                            emptyText.setText("Mohon Maaf :)");
                            progressDialog.dismiss();
                        } else {
                            progressDialog.dismiss();
                        }

                        try {
                            // Each element must be an object holding all eleven keys, because
                            // getString throws on a missing one and ends the loop. Rows added
                            // before that element stay in listData. For example, if the second of
                            // three elements lacks "memo", one row is added, the error text and
                            // image are set, and loadData still shows that one row.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject list_spk = (JSONObject) response.get(i);
                                String key_id = list_spk.getString("key_id");
                                String tanggal = list_spk.getString("tanggal");
                                String jenis = list_spk.getString("jenis");
                                String nomor = list_spk.getString("nomor");
                                String perihal = list_spk.getString("perihal");
                                String isi = list_spk.getString("isi");
                                String memo = list_spk.getString("memo");
                                String lampiran = list_spk.getString("lampiran");
                                String penerima = list_spk.getString("penerima");
                                String jsonPenerima = list_spk.getString("jsonPenerima");
                                String jsonLampiran = list_spk.getString("jsonLampiran");

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("key_id", key_id);
                                map.put("tanggal", tanggal);
                                map.put("jenis", jenis);
                                map.put("nomor", nomor);
                                map.put("perihal", perihal);
                                map.put("isi", isi);
                                map.put("memo", memo);
                                map.put("lampiran", lampiran);
                                map.put("penerima", penerima);
                                map.put("jsonPenerima", jsonPenerima);
                                map.put("jsonLampiran", jsonLampiran);
                                listData.add(map);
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
                        // Runs after both full success and a parse failure, rebinding the list to
                        // a new adapter over listData so the appended rows appear.
                        loadData();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The list is not rebound on this path, so it keeps the state onPreExecute
                        // left it in, with the error text and image set.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        emptyText.setText("Ops !! Terjadi Kesalahan :)");
                        Picasso.with(getActivity())
                                .load(R.drawable.eror_404)
                                .error(R.drawable.eror_404)
                                .into(imgError);
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }
                });
                // Volley delivers both listeners on the main thread, so they may update views even
                // though they are created in doInBackground.
                PDAMAppController.getInstance().addToRequestQueue(latestRequest);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }
        // A new task object is made per call, since an AsyncTask instance runs only once.
        new GetInbox().execute();
    }

    private void loadData() {
        // Rows are drawn by MySimpleAdapter.getView, which fills each text field itself instead of
        // through the from/to mapping given here.
        MySimpleAdapter adapter = new MySimpleAdapter(
                getActivity(), listData, R.layout.list_detail_inbox,
                new String[]{"full_name"}, new int[]{R.id.txtNama});

        // Setting a new adapter makes the list re-read listData from its first row.
        lView.setAdapter(adapter);
    }

    /**
     * Keeps the same list reference it hands to SimpleAdapter, so results.get(position) reads the
     * row at the position the base class counts.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> results = null;

        public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data,
                               int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            results = data;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;
            // Reuses the recycled row view it is given and inflates list_detail_inbox only when
            // there is none; the new view has no parent because the list attaches the returned
            // view itself.
            if (v == null) {
                LayoutInflater l = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = l.inflate(R.layout.list_detail_inbox, null);
            }
            TextView txtNama = (TextView) v.findViewById(R.id.txtNama);
            TextView txtJenis = (TextView) v.findViewById(R.id.txtJenis);
            TextView txtTanggal = (TextView) v.findViewById(R.id.txtTanggal);
            TextView txtPerihal = (TextView) v.findViewById(R.id.txtPerihal);
            TextView txtIsi = (TextView) v.findViewById(R.id.txtIsi);
            TextView txtMemo = (TextView) v.findViewById(R.id.txtMemo);

            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);
            // Each value comes from the row map, and a key absent from the map yields null; the
            // name field shows penerima, the recipient.
            String keyId = results.get(position).get("key_id");
            String tanggal = results.get(position).get("tanggal");
            String jenis = results.get(position).get("jenis");
            String nomor = results.get(position).get("nomor");
            String perihal = results.get(position).get("perihal");
            String isi = results.get(position).get("isi");
            String memo = results.get(position).get("memo");
            String penerima = results.get(position).get("penerima");

            //Set Layout
            txtNama.setText(penerima);
            // Joins the type and number with a space, so jenis "Memo" and nomor "12" give "Memo
            // 12".
            txtJenis.setText(jenis + " " + nomor);
            txtTanggal.setText(tanggal);
            txtPerihal.setText(perihal);
            txtIsi.setText(isi);
            txtMemo.setText(memo);
            return v;
        }
    }
}
