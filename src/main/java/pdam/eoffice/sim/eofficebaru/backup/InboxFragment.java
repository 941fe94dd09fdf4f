/*
 * Shows the inbox of the user whose id is stored under "NIP" as a list, fetched from a server by
 * POST and bound to a ListView through a custom SimpleAdapter. getInbox posts that id with an
 * optional search keyword, and its Volley listener appends one map per JSON record to the shared
 * listData before loadData rebinds the list. A swipe refresh, a submitted search and onResume
 * (when a stored refresh flag reads "1") each clear listData and call getInbox again. Tapping a
 * row copies its fields into an Intent for DetailSurat, and downloadInbox posts the last download
 * date to a second endpoint and parses its reply.
 */
package pdam.eoffice.sim.eofficebaru.backup;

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

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.activity.DetailSurat;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMNotificationCount;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequestArray;

public class InboxFragment extends Fragment {

    View rootView;
    TextView emptyText;
    ImageView imgError;
    ListView lView;
    MenuItem searchItem;
    /**
     * Sent as "username" in both POST requests; read from stored preferences on each onCreateView.
     */
    String nip;
    /**
     * Local database model, opened in onCreateView; it supplies the last download date and handles
     * kirimLokasi on swipe refresh.
     */
    EofficeModel eoModel;

    SearchManager searchManager;
    /**
     * One map per inbox record, keyed by the JSON field names; the adapter holds this same list,
     * so clearing or appending changes what the ListView shows at the next rebind.
     */
    ArrayList<HashMap<String, String>> listData;

    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // A view kept from an earlier call is detached from its old parent; a new view is inflated
        // right after in either case.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // An InflateException is swallowed here, leaving rootView at its earlier value.
        try {
            rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
        } catch (InflateException e) {
        }

        nip = PDAMHelpers.SF_GetValue(getActivity(), "NIP");

        eoModel = new EofficeModel(getActivity());
        // Opened on each onCreateView so that downloadInbox and the swipe handler can query it
        // later.
        eoModel.open();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Inbox");

        lView = (ListView) rootView.findViewById(R.id.listViewInbox);
        emptyText = (TextView) rootView.findViewById(R.id.noData);
        imgError = (ImageView) rootView.findViewById(R.id.imgError);


        listData = new ArrayList<>();

        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the HashMap stored in listData at that position, so these keys are
                // the ones put by getInbox's response listener.
                HashMap<String, String> map = (HashMap<String, String>) lView.getItemAtPosition(position);

                String key_id = map.get("key_id");
                String username = map.get("username");
                String full_name = map.get("full_name");
                String position_code_desc = map.get("position_code_desc");
                String tanggal = map.get("tanggal");
                String jenis = map.get("jenis");
                String nomor = map.get("nomor");
                String perihal = map.get("perihal");
                String isi = map.get("isi");
                String memo = map.get("memo");
                String lampiran = map.get("lampiran");

                Intent myIntent = new Intent(getActivity(), DetailSurat.class);
                myIntent.putExtra("key_id", key_id);
                myIntent.putExtra("username", username);
                myIntent.putExtra("full_name", full_name);
                myIntent.putExtra("position_code_desc", position_code_desc);
                myIntent.putExtra("tanggal", tanggal);
                myIntent.putExtra("jenis", jenis);
                myIntent.putExtra("nomor", nomor);
                myIntent.putExtra("perihal", perihal);
                myIntent.putExtra("isi", isi);
                myIntent.putExtra("memo", memo);
                myIntent.putExtra("lampiran", lampiran);

                // The flag is set to "0" before leaving, so onResume on return reloads only if the
                // flag has been set to "1" since.
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");
                getActivity().startActivity(myIntent);


            }
        });

        listData.clear();
        // An empty keyword asks for the unfiltered inbox, which is also the only case that updates
        // the badge counts.
        getInbox("");

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        // A pull clears the rows and reloads them, then starts the second download and the
        // kirimLokasi call.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listData.clear();
                getInbox("");
                downloadInbox();
                eoModel.kirimLokasi(nip);
                // The requests run asynchronously, so the spinner is hidden at once and the rows
                // arrive later under getInbox's progress dialog.
                swipeContainer.setRefreshing(false);
            }
        });

        LinearLayout empty = (LinearLayout) rootView.findViewById(android.R.id.empty);
        lView.setEmptyView(empty);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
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
            // Links the search field to the searchable configuration of the host activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing only logs; the list is filtered only when a query is submitted.
                    Log.i("onQueryTextChange", newText);
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);
                    // Rows are appended by getInbox, so the list is cleared first or the results
                    // would follow the old rows.
                    listData.clear();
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
        // Returns true for every item, so each selection counts as handled here.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the stored flag reads "1"; getInbox and the row tap both set it to
        // "0".
        if (PDAMHelpers.SF_GetValue(getActivity(), PDAMConstants.REFRESH_STATUS).equalsIgnoreCase("1")) {
            listData.clear();
            getInbox("");
        }
    }


    /**
     * Loads rows for keyword ("" for all) and appends them to listData, so callers clear listData
     * first. The work is split across threads: onPreExecute on the UI thread shows a modal dialog,
     * doInBackground only queues a Volley request, and the response listener parses the reply,
     * fills the list and dismisses the dialog. onPostExecute does nothing, since the reply has
     * usually not arrived when it runs.
     */
    public void getInbox(final String keyword) {

        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Resets the flag so that onResume does not reload again until the flag reads "1"
                // once more.
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Mohon tungu beberapa waktu, proses download sedang berlangsung");
                // Not cancelable, so the dialog stays until one of the listeners dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Download");
                progressDialog.show();
                // The callers have just cleared listData: a list already shown is rebound to it at
                // once, so it holds no rows that its adapter no longer has.
                if (lView.getAdapter() != null) loadData();
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("username", nip);
                postParams.put("keyword", keyword);

                // POSTs username and keyword to URL_PUBLIC + "getInbox"; the success listener
                // receives the reply as a JSONArray.
                PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST, PDAMConstants.URL_PUBLIC + "getInbox", postParams, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // If the fragment is no longer attached, the reply is dropped without
                        // touching any view.
                        if (getActivity() == null) return;
                        Log.d("HASIL DARI PENCARIAN : ", String.valueOf(response));

                        // The apology text is set only for a search that found nothing: keyword
                        // "abc" with reply "[]" sets it, while an empty inbox with keyword ""
                        // leaves the empty view's own text.
                        if ((String.valueOf(response)).equalsIgnoreCase("[]") && !(keyword).equalsIgnoreCase("")){
                            emptyText.setText("Mohon Maaf :)");
                            progressDialog.dismiss();
                        }
                        else {
                            progressDialog.dismiss();
                        }

                        try {
                            // Each record must hold all eleven keys; getString throws
                            // JSONException on a missing key, which ends the loop while the rows
                            // already added stay in listData.
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject list_spk = (JSONObject) response.get(i);
                                String key_id = list_spk.getString("key_id");
                                String username = list_spk.getString("username");
                                String full_name = list_spk.getString("full_name");
                                String position_code_desc = list_spk.getString("position_code_desc");
                                String tanggal = list_spk.getString("tanggal");
                                String jenis = list_spk.getString("jenis");
                                String nomor = list_spk.getString("nomor");
                                String perihal = list_spk.getString("perihal");
                                String isi = list_spk.getString("isi");
                                String memo = list_spk.getString("memo");
                                String lampiran = list_spk.getString("lampiran");

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("key_id", key_id);
                                map.put("username", username);
                                map.put("full_name", full_name);
                                map.put("position_code_desc", position_code_desc);
                                map.put("tanggal", tanggal);
                                map.put("jenis", jenis);
                                map.put("nomor", nomor);
                                map.put("perihal", perihal);
                                map.put("isi", isi);
                                map.put("memo", memo);
                                map.put("lampiran", lampiran);

                                listData.add(map);

                                progressDialog.dismiss();
                            }

                            // Both counts take listData's size, which is the whole inbox only
                            // when no keyword narrowed it.
                            if (keyword.equalsIgnoreCase("")) {
                                PDAMNotificationCount.setPendingNotificationsCount(listData.size());
                                ShortcutBadger.with(getActivity()).count(listData.size());
                            }

                            int cnt = listData.size();
                            if (cnt > 0) {
                                String count = cnt + "";
                            }

                        } catch (JSONException e) {
                            // On a parse failure the error text and image are shown, and loadData
                            // below still rebinds the rows parsed so far.
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Log.d("Errornya Adalah A : ", e.getMessage());
                            emptyText.setText("Ops !! Terjadi Kesalahan :)");
                            Picasso.with(getActivity())
                                    .load(R.drawable.eror_404)
                                    .error(R.drawable.eror_404)
                                    .into(imgError);
                        }

                        // Runs after success or parse failure, rebinding the list to whatever
                        // listData now holds.
                        loadData();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network or server error shows the error text and image; listData is
                        // left as the caller cleared it.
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

                // The request is added to the app-wide queue; Volley delivers both listeners on
                // the main thread, which is why they can touch views.
                PDAMAppController.getInstance().addToRequestQueue(latestRequest);


                // Returns as soon as the request is queued, without waiting for the reply.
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
     * Builds a new adapter over the same listData on each call and sets it, so the ListView
     * redraws from the list's current contents.
     */
    private void loadData() {
        MySimpleAdapter adapter = new MySimpleAdapter(getActivity(), listData,
                R.layout.list_detail_inbox,
                new String[]{"full_name"},
                new int[]{R.id.txtNama});

        lView.setAdapter(adapter);
    }


    /**
     * Binds each map in the list to a row of list_detail_inbox, filling every field itself in
     * getView instead of relying on the from/to mapping.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context c, ArrayList<HashMap<String, String>> d, int resource, String[] from,
                               int[] to) {
            super(c, d, resource, from, to);
            // Stores the caller's list reference, so getView reads the rows of listData directly.
            results = d;
        }

        public View getView(int position, View vi, ViewGroup parent) {
            View v = vi;
            // Reuses a recycled row when the ListView passes one; otherwise it inflates a new row
            // with no parent.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_detail_inbox, null);
            }

            // position indexes the same list the adapter was built on, so it matches the map
            // returned by getItemAtPosition in the tap handler.
            HashMap<String, String> data = results.get(position);

            TextView txtNama = (TextView) v.findViewById(R.id.txtNama);
            TextView txtJenis = (TextView) v.findViewById(R.id.txtJenis);
            TextView txtTanggal = (TextView) v.findViewById(R.id.txtTanggal);
            TextView txtPerihal = (TextView) v.findViewById(R.id.txtPerihal);
            TextView txtIsi = (TextView) v.findViewById(R.id.txtIsi);
            TextView txtMemo = (TextView) v.findViewById(R.id.txtMemo);
            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);

            String key_id = data.get("key_id");
            String username = data.get("username");
            String full_name = data.get("full_name");
            String position_code_desc = data.get("position_code_desc");
            String tanggal = data.get("tanggal");
            String jenis = data.get("jenis");
            String nomor = data.get("nomor");
            String perihal = data.get("perihal");
            String isi = data.get("isi");
            String memo = data.get("memo");

            // The profile image URL is URL_FILE + username + ".jpg"; the launcher icon shows while
            // loading and on failure, and the image is passed through PDAMCircleImage.
            Picasso.with(getActivity())
                    .load(PDAMConstants.URL_FILE + username + ".jpg")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);

            // Name and position are joined as one line: full_name "A" with position_code_desc "B"
            // shows "A (B)".
            txtNama.setText(full_name + " (" + position_code_desc + ")");
            // Type and number share one line, separated by a space.
            txtJenis.setText(jenis + " " + nomor);
            txtTanggal.setText(tanggal);
            txtPerihal.setText(perihal);
            txtIsi.setText(isi);
            txtMemo.setText(memo);

            return v;
        }
    }



    /**
     * Posts the user id and the stored last download date to a second endpoint and parses the
     * reply; it runs only from the swipe refresh handler.
     */
    public void downloadInbox() {

        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Mohon tungu beberapa waktu, proses download sedang berlangsung");
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Download");
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                // The database read runs on the background thread, before the request is built.
                String last_date = eoModel.getLastDownload(nip);

                HashMap<String, String> postParams = new HashMap<>();

                postParams.put("username", nip);
                postParams.put("last_date", last_date);

                // POSTs username and last_date to URL_PUBLIC + "saveInbox"; the reply arrives as a
                // JSONArray.
                final PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST, PDAMConstants.URL_PUBLIC + "saveInbox", postParams, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A reply that arrives after the fragment is detached is dropped.
                        if (getActivity() == null) return;
                        Log.d("HASIL_DOWNLOAD_INBOX : ", String.valueOf(response));
                        if ((String.valueOf(response)).equalsIgnoreCase("[]")) {
                        }
                        try {
                            // Each record must hold thirteen keys, including status and link; a
                            // missing key throws JSONException and skips the badge step below. The
                            // parsed values are only read and logged, not added to listData.
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject list_spk = (JSONObject) response.get(i);
                                String key_id = list_spk.getString("key_id");
                                String username = list_spk.getString("username");
                                String full_name = list_spk.getString("full_name");
                                String position_code_desc = list_spk.getString("position_code_desc");
                                String tanggal = list_spk.getString("tanggal");
                                String jenis = list_spk.getString("jenis");
                                String nomor = list_spk.getString("nomor");
                                String perihal = list_spk.getString("perihal");
                                String isi = list_spk.getString("isi");
                                String memo = list_spk.getString("memo");
                                String lampiran = list_spk.getString("lampiran");
                                String status = list_spk.getString("status");
                                String link = list_spk.getString("link");

                                Log.d("PERIHAL : ", perihal);
                                
                            }

                            // The counts use listData's current size, meaning the rows getInbox
                            // has loaded, not this reply's length: with 5 rows in the list and a
                            // 2-record reply, the badge shows 5.
                            PDAMNotificationCount.setPendingNotificationsCount(listData.size());
                            ShortcutBadger.with(getActivity()).count(listData.size());

                            int cnt = listData.size();
                            if (cnt > 0) {
                                String count = cnt + "";
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("Errornya Adalah A : ", e.getMessage());
                        }
                        // Rebinds the list whether or not parsing succeeded.
                        loadData();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Errors from this request are only logged; nothing on screen changes.
                        Log.d("Errornya Adalah B : ", volleyError.toString());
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
            }
        }.execute();
    }





}
