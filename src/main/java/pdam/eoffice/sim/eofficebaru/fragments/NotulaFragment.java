/*
 * Loads the signed-in user's notula list from the server and shows it in a list, with an optional
 * search keyword. onCreateView reads the NIP from stored preferences, wires the list and the swipe
 * refresher, and calls getInbox(""). The same reload (clear listData, then getInbox) also runs on
 * search submit, on swipe, and in onResume when the REFRESH_STATUS flag is "1". getInbox posts the
 * user and keyword to the server, appends the parsed rows to the shared listData, and loadData
 * binds them through MySimpleAdapter. Tapping a row opens DetailSuratNotulen and resets
 * REFRESH_STATUS to "0".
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
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratNotulen;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequestArray;

public class NotulaFragment extends Fragment
{

    /**
     * User identifier read from preferences under "NIP" in onCreateView. Every getInbox request
     * sends it as "username", so it must be set before the first load.
     */
    String nip;
    ListView lView;
    TextView emptyText;
    ImageView imgError;
    /**
     * Shared row store for the whole fragment. Each reload path clears it before calling getInbox,
     * and the response listener appends to it. Every adapter built by loadData wraps this same
     * list object, so positions in the list view match indexes here.
     */
    ArrayList<HashMap<String, String>> listData;
    /**
     * Kept across onCreateView calls so the earlier view can be detached and, if inflation fails,
     * reused.
     */
    View rootView;
    EofficeModel eoModel;
    MenuItem searchItem;
    SearchManager searchManager;
    /**
     * Stays null unless the options menu has an action_search item whose action view is a
     * SearchView. In that case no query listener is installed.
     */
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so any view from an earlier creation is removed from
        // its old container before it could be returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
        } catch (InflateException e) {
            /* inflation failed; keep the previous view */
        }

        // Read here, before getInbox runs, because the background request copies this field into
        // its parameters.
        nip = PDAMHelpers.SF_GetValue(getActivity(), "NIP");
        eoModel = new EofficeModel(getActivity());
        eoModel.open();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Notula");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle("Daftar notula rapat pada tahun 2019");

        lView           = (ListView) rootView.findViewById(R.id.listViewInbox);
        emptyText       = (TextView) rootView.findViewById(R.id.noData);
        imgError        = (ImageView) rootView.findViewById(R.id.imgError);

        listData    = new ArrayList<>();
        // getItemAtPosition returns the HashMap that MySimpleAdapter holds at that index, so the
        // keys read below are those filled in by the response listener.
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                HashMap map                     = (HashMap) lView.getItemAtPosition(position);
                String isDraft                  = (String) map.get("is_draft");
                String nip                      = (String) map.get("nip");
                String tanggal                  = (String) map.get("tanggal");
                String nama_lengkap             = (String) map.get("nama_lengkap");
                String keterangan               = (String) map.get("keterangan");
                final String jenis              = (String) map.get("jenis");
                final String key_id             = (String) map.get("key_id");
                final String nomor              = (String) map.get("nomor");
                String tempat                   = (String) map.get("tempat");
                String materi                   = (String) map.get("materi");
                String foto                     = (String) map.get("foto");

                Intent myIntent = new Intent(getActivity(), DetailSuratNotulen.class);
                myIntent.putExtra("perihal", materi);
                myIntent.putExtra("full_name", nama_lengkap);
                // The row's nomor has every "/" replaced by "~" so it fits in a single path
                // segment. The row's own nip, not the field, is appended. For example, nomor
                // "12/ABC/2019" and nip "123" give URL_PUBLIC +
                // "verifikasiNotulen/12~ABC~2019/123".
                myIntent.putExtra("link", PDAMConstants.URL_PUBLIC + "verifikasiNotulen/"+nomor.replace("/","~")+"/"+nip);
                myIntent.putExtra("key_id", key_id);
                myIntent.putExtra("is_draft", "1");

                // The flag is set to "0" before leaving. On return, onResume reloads only if
                // something has set it back to "1" in the meantime.
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");
                getActivity().startActivity(myIntent);
            }
        });

        // Cleared first because the response listener only appends. Without this, rows from an
        // earlier load would be shown twice.
        listData.clear();
        getInbox("");

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                listData.clear();
                getInbox("");
                // The spinner is stopped at once, because getInbox returns as soon as its task
                // starts. The modal progress dialog marks the load in its place.
                swipeContainer.setRefreshing(false);
            }
        });
        LinearLayout empty = (LinearLayout)rootView.findViewById(android.R.id.empty);
        // The list view shows this layout whenever its adapter has no rows, such as before the
        // first response or after an empty result.
        lView.setEmptyView(empty);
        return rootView;
    }

    /** The model opened with this view; nothing else in this fragment uses it. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView opens a new EofficeModel, so closing it here keeps the opens and
        // closes paired per view.
        eoModel.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu, and the search box
        // would not appear.
        this.setHasOptionsMenu(true);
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
            // Search configuration comes from the hosting activity's component. The query itself
            // is handled by the listener below.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing only logs the text. The list is reloaded only when a query is
                    // submitted.
                    Log.i("onQueryTextChange", newText);

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);
                    // A submitted query replaces the whole list with the server's results for that
                    // keyword. Returning true marks the submit as handled here.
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
        // Every menu item is reported as consumed, so no selection reaches other handlers.
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The flag compared here is the value written under REFRESH_STATUS. getInbox and the row
        // click both set it to "0", so only an outside write of "1" triggers this reload.
        if(PDAMHelpers.SF_GetValue(getActivity(), PDAMConstants.REFRESH_STATUS).equalsIgnoreCase("1")){
            listData.clear();
            getInbox("");
        }
    }

    /**
     * Runs on the calling (UI) thread. onPreExecute shows a blocking dialog. doInBackground only
     * builds the request and hands it to the shared queue, then returns at once. The response and
     * error listeners dismiss the dialog and update the views. Callers must clear listData first,
     * because the response appends to it.
     */
    public void getInbox(final String keyword){
        new AsyncTask<Void, Integer, Void>()
        {
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Reset at the start of every load so a later onResume does not repeat this load
                // unless the flag is set to "1" again.
                PDAMHelpers.SF_SetValue(getActivity(), PDAMConstants.REFRESH_STATUS, "0");
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Mohon tungu beberapa waktu, proses download sedang berlangsung");
                // Not cancelable, so the dialog stays up until one of the request listeners
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setTitle("Proses Download");
                progressDialog.show();
                // The callers have just cleared listData: a list already shown is rebound to it at
                // once, so it holds no rows that its adapter no longer has.
                if (lView.getAdapter() != null) loadData();
            }
            @Override
            protected Void doInBackground(Void... params)
            {
                // Request body: the stored NIP as "username" and the search text as "keyword". An
                // empty keyword is sent for a full load.
                HashMap<String, String> jsonParams = new HashMap<String, String>();
                jsonParams.put("username", nip);
                jsonParams.put("keyword", keyword);

                // A POST to URL_PUBLIC + "getNotula". The listener types show that the reply is
                // handled as a JSON array and failures as a VolleyError.
                PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST, PDAMConstants.URL_PUBLIC+"getNotula", jsonParams,
                    new Response.Listener<JSONArray>()
                    {
                        @Override
                        public void onResponse(JSONArray response)
                        {
                            // getActivity() is null once the fragment is detached. Returning early
                            // keeps a late reply from touching views or starting Picasso without a
                            // context.
                            if (getActivity() == null) return;
                            Log.d("HASIL DARI PENCARIAN : ", String.valueOf(response));
                            // The "Mohon Maaf :)" text is set only when a non-empty keyword
                            // returns "[]". An empty full load leaves the empty-view text as it
                            // was.
                            if(String.valueOf(response).equalsIgnoreCase("[]") && !keyword.equalsIgnoreCase("")) {
                                emptyText.setText("Mohon Maaf :)");
                                progressDialog.dismiss();
                            }else{
                                progressDialog.dismiss();
                            }
                            try {
                                String is_draft;
                                String nip;
                                String tanggal;
                                String nama_lengkap;
                                String keterangan;
                                String jenis;
                                String key_id;
                                String nomor;
                                String tempat;
                                String materi;
                                String foto;
                                String verifikasi;

                                // Each array element becomes one map with twelve string keys.
                                // getString throws JSONException when a key is missing, which ends
                                // the loop. Rows already appended are kept, so for three elements
                                // with the second broken, only the first is listed.
                                for(int i = 0;i<response.length();i++){
                                    JSONObject temp = (JSONObject) response.get(i);
                                    is_draft        = temp.getString("is_draft");
                                    nip             = temp.getString("nip");
                                    tanggal         = temp.getString("tanggal");
                                    nama_lengkap    = temp.getString("nama_lengkap");
                                    keterangan      = temp.getString("keterangan");
                                    jenis           = temp.getString("jenis");
                                    key_id          = temp.getString("key_id");
                                    nomor           = temp.getString("nomor");
                                    tempat          = temp.getString("tempat");
                                    materi          = temp.getString("materi");
                                    foto            = temp.getString("foto");
                                    verifikasi      = temp.getString("verifikasi");
                                    HashMap<String,String> map =new HashMap<String,String>();
                                    map.put("is_draft", is_draft);
                                    map.put("nip", nip);
                                    map.put("tanggal", tanggal);
                                    map.put("nama_lengkap", nama_lengkap);
                                    map.put("keterangan", keterangan);
                                    map.put("jenis", jenis);
                                    map.put("key_id", key_id);
                                    map.put("nomor", nomor);
                                    map.put("tempat", tempat);
                                    map.put("materi", materi);
                                    map.put("foto", foto);
                                    map.put("verifikasi", verifikasi);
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
                            // Runs after both a full parse and a parse failure, so whatever rows
                            // were appended are always shown.
                            loadData();
                        }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same detach guard as the success path. A network or server failure only
                        // sets the error text and image and adds no rows.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        emptyText.setText("Ops !! Terjadi Kesalahan :)");
                        Picasso.with(getActivity())
                                .load(R.drawable.eror_404)
                                .error(R.drawable.eror_404)
                                .into(imgError);
                        Log.d("Errornya Adalah B : ", error.toString());
                    }
                });
                // The request runs on the shared queue, not on this task's thread. This method
                // returns before any reply arrives, which is why onPostExecute has nothing to do.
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
    /**
     * Builds a new adapter over the shared listData on every call, replacing whatever the list
     * view held. The from/to pair maps only nama_lengkap, but getView below fills all the row
     * fields itself.
     */
    private void loadData()
    {
        MySimpleAdapter adapter = new MySimpleAdapter(getActivity(),
                listData,
                R.layout.list_detail_inbox,
                new String[] {"nama_lengkap"},
                new int[] {R.id.txtNama});
        lView.setAdapter(adapter);
    }

    public class MySimpleAdapter extends SimpleAdapter
    {
        /**
         * The same list object as listData, so getView reads the rows that the response listener
         * appended.
         */
        private ArrayList<HashMap<String, String>> results;

        public MySimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource,
                               String[] from, int[] to)
        {
            super(context, data, resource, from, to);
            results = data;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            View v = view;
            // A recycled row view is reused as is. A new one is inflated only when none is passed
            // in, and every field below is set again on each call.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_detail_inbox, null);
            }
            TextView txtNama= (TextView) v.findViewById(R.id.txtNama);
            TextView txtJenis = (TextView) v.findViewById(R.id.txtJenis);
            TextView txtTanggal = (TextView) v.findViewById(R.id.txtTanggal);
            TextView txtPerihal = (TextView) v.findViewById(R.id.txtPerihal);
            TextView txtIsi = (TextView) v.findViewById(R.id.txtIsi);
            TextView txtMemo = (TextView) v.findViewById(R.id.txtMemo);
            TextView txtLampiran = (TextView) v.findViewById(R.id.txtLampiran);

            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);
            // Every value is read from the row map at this position. verifikasi is among the keys
            // the response listener stores.
            String isDraft                  = results.get(position).get("is_draft");
            String nip                      = results.get(position).get("nip");
            String tanggal                  = results.get(position).get("tanggal");
            String nama_lengkap             = results.get(position).get("nama_lengkap");
            String keterangan               = results.get(position).get("keterangan");
            String jenis                    = results.get(position).get("jenis");
            String nomor                    = results.get(position).get("nomor");
            String tempat                   = results.get(position).get("tempat");
            String materi                   = results.get(position).get("materi");
            String foto                     = results.get(position).get("foto");
            String verifikasi               = results.get(position).get("verifikasi");


            // The profile photo is fetched from URL_FILE + nip + ".jpg" and cropped by
            // PDAMCircleImage. For nip "123" the URL is URL_FILE + "123.jpg". The launcher icon
            // shows while loading and when the fetch fails.
            Picasso.with(getActivity())
                    .load(PDAMConstants.URL_FILE + nip + ".jpg")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);

            txtNama.setText(nama_lengkap);
            // Type and number are joined with one space, for example "Notula 12/ABC".
            txtJenis.setText(jenis+" "+nomor);
            txtTanggal.setText(tanggal);
            txtPerihal.setText("Tempat rapat "+tempat);
            txtIsi.setText(materi);
            txtMemo.setText(verifikasi);
            // foto holds a count as text. "0" shows "-", and any other value such as "3" shows
            // "Terdapat 3 dokumentasi rapat".
            if(foto.equalsIgnoreCase("0")){
                txtLampiran.setText("-");
            }else{
                txtLampiran.setText("Terdapat "+foto+" dokumentasi rapat");
            }
            return v;
        }
    }

}
