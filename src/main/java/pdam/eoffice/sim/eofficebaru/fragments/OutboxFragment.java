/*
 * Lists the letters the logged-in user has sent, read from a local database through EofficeModel
 * and keyed by the NIP value stored in shared preferences. onCreateView opens the model and starts
 * LoadInbox. LoadInbox queries the outbox on a background thread, wraps the cursor in MyAdapter,
 * and in onPostExecute puts that adapter on the list and makes a row tap open DetailSuratPolos. A
 * swipe calls downloadOutbox, which posts to the getAllOutbox endpoint, inserts each returned
 * object into the model and then runs LoadInbox again. onResume also reruns LoadInbox while the
 * refresh-status preference is "1".
 */
package pdam.eoffice.sim.eofficebaru.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratPolos;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequestArray;

public class OutboxFragment extends Fragment {

    /**
     * Kept across onCreateView calls, so a view from an earlier call can still be attached to its
     * old parent.
     */
    View rootView;
    MenuItem searchItem;
    SearchManager searchManager;
    private SearchView.OnQueryTextListener queryTextListener;
    EofficeModel eoModel;
    /**
     * Written by the doInBackground of every LoadInbox run, so it holds the adapter built by the
     * latest run to get that far; onPostExecute shows this one rather than its own.
     */
    MyAdapter mySimpleCursorAdapter;
    ListView lView;
    /**
     * Used as the query key for the local outbox and sent as the "username" POST parameter.
     */
    String nip;
    TextView emptyText;
    ImageView imgError;


    private SearchView searchView = null;

    public OutboxFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The earlier view is detached from its parent before a new one is inflated into rootView.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // An InflateException is caught and ignored, which leaves rootView as it was before this
        // call.
        try {
            rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
        } catch (InflateException e) {
        }

        eoModel = new EofficeModel(getActivity());
        // The model must be open and nip set before LoadInbox starts, because its doInBackground
        // reads both.
        eoModel.open();
        nip = PDAMHelpers.SF_GetValue(getActivity(), "NIP");

        // Started before lView is looked up. This is workable because onPostExecute runs on the
        // main thread, which can only happen after this method has returned.
        new LoadInbox().execute();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Outbox");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Daftar surat yang telah anda buat");

        lView = (ListView) rootView.findViewById(R.id.listViewInbox);
        emptyText = (TextView) rootView.findViewById(R.id.noData);
        imgError = (ImageView) rootView.findViewById(R.id.imgError);


        /**
         * Swipe Refresh Layout
         **/
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        // downloadOutbox only queues the request, so the spinner is cleared at once rather than
        // when the new rows arrive.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                downloadOutbox();
                swipeContainer.setRefreshing(false);
            }
        });

        // The ListView shows this layout in place of the rows whenever the adapter has no rows.
        LinearLayout empty = (LinearLayout) rootView.findViewById(android.R.id.empty);
        lView.setEmptyView(empty);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment and the search item
        // never appears.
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
        // searchView stays null when the menu has no search item or the item has no action view.
        // In that case no listener is set.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            // Both callbacks only log the text and return true, marking the event handled. The
            // list itself is never filtered.
            queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange", newText);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);

                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is read but not reset here, so every resume while it equals "1" reloads the
        // list from the database.
        if (PDAMHelpers.SF_GetValue(getActivity(), PDAMConstants.REFRESH_STATUS).equalsIgnoreCase("1")) {
            new LoadInbox().execute();
        }
    }

    /**
     * The base class fills the four mapped columns; bindView adds the name, the type and number,
     * the attachment count and the photo.
     */
    class MyAdapter extends SimpleCursorAdapter {

        public MyAdapter(Context context, int layout, Cursor c,
                         String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);

        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);
            TextView txtNama = (TextView) v.findViewById(R.id.txtNama);
            TextView txtJenis = (TextView) v.findViewById(R.id.txtJenis);
            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);

            String nama = c.getString(c.getColumnIndexOrThrow("full_name"));
            String jabatan = c.getString(c.getColumnIndexOrThrow("position_code_desc"));
            String jenis = c.getString(c.getColumnIndexOrThrow("jenis"));
            String nomor = c.getString(c.getColumnIndexOrThrow("nomor"));
            // The photo is looked up by the value in the nip_penerima column.
            String pengirim = c.getString(c.getColumnIndexOrThrow("nip_penerima"));
            int lampiran = c.getInt(c.getColumnIndexOrThrow("lampiran"));


            LinearLayout layoutLampiran = (LinearLayout) v.findViewById(R.id.layoutLampiran);
            TextView txtLampiran = (TextView) v.findViewById(R.id.txtLampiran);


            // Rows are recycled, so the attachment line is hidden first. Otherwise a view that
            // showed attachments for an earlier row would keep showing them. For example, lampiran
            // 2 gives "Terdapat 2 Lampiran File", while 0 leaves the line hidden.
            layoutLampiran.setVisibility(View.GONE);
            if (lampiran > 0) {
                layoutLampiran.setVisibility(View.VISIBLE);
                txtLampiran.setText("Terdapat " + lampiran + " Lampiran File");
            }


            txtNama.setText(nama + " (" + jabatan + ")");
            txtJenis.setText(jenis + " " + nomor);


            // The URL is URL_FILE + nip_penerima + ".jpg". The launcher icon shows while the photo
            // loads and if it fails, and the image goes through the PDAMCircleImage transform.
            Picasso.with(getActivity())                                                // context
                    .load(PDAMConstants.URL_FILE + pengirim + ".jpg")  // URL
                    .placeholder(R.mipmap.ic_launcher)                               // optional
                    .error(R.mipmap.ic_launcher)                                          // optional
                    .transform(new PDAMCircleImage())                                     // optional
                    .into(imgProfil);                                                     // ImageView


        }

    }

    /**
     * One run reloads the whole list from the database. Several runs can overlap, started from
     * onCreateView, onResume and downloadOutbox.
     */
    public class LoadInbox extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private int jumlahInbox;
        /**
         * This run's own adapter, compared with the shared field afterwards to tell whether a
         * later run has replaced it.
         */
        private MyAdapter adapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Ambil data");
            // The user can dismiss the dialog, but the task keeps running.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // The query runs off the main thread; the returned cursor then belongs to the adapter
            // built below.
            Cursor cursor = eoModel.fetchAllOutbox(nip);
            jumlahInbox = cursor.getCount();
            String[] fromFieldNames = new String[]{"tanggal", "perihal", "isi", "catatan"};
            // Sets both the shared field and this run's field, so a run whose adapter is
            // overwritten by a later run can detect this in its onPostExecute.
            mySimpleCursorAdapter = adapter = new MyAdapter(getActivity(), R.layout.list_detail_inbox,
                    cursor, fromFieldNames,
                    new int[]{R.id.txtTanggal, R.id.txtPerihal, R.id.txtIsi, R.id.txtMemo}, 0);


            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment is no longer attached, nothing is shown.
            if (getActivity() == null) return;
            // The adapter this one replaces gives up its cursor, and so does this run's own when a
            // later run replaced it before it was shown.
            if (lView.getAdapter() != null && lView.getAdapter() != mySimpleCursorAdapter) ((MyAdapter) lView.getAdapter()).changeCursor(null);
            if (adapter != mySimpleCursorAdapter) adapter.changeCursor(null);
            // Example: runs A and B both finish their background work before A's onPostExecute. A
            // closes its own cursor and shows B's adapter. B then keeps the adapter already shown,
            // since it equals the shared field, and sets it again.
            lView.setAdapter(mySimpleCursorAdapter);
            // The listener is set again on each run. It reads the tapped row from the cursor of
            // the adapter currently shown.
            lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> arg0, View arg1, final int arg2, long arg3) {

                    Cursor cursor = (Cursor) lView.getItemAtPosition(arg2);
                    String nomor = cursor.getString(cursor.getColumnIndexOrThrow("nomor"));
                    String key_id = cursor.getString(cursor.getColumnIndexOrThrow("key_id"));
                    // The nip_penerima column is passed on under the nip_pengirim extra.
                    String nip_pengirim = cursor.getString(cursor.getColumnIndexOrThrow("nip_penerima"));
                    String username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                    String full_name = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
                    String position_code_desc = cursor.getString(cursor.getColumnIndexOrThrow("position_code_desc"));
                    String tanggal = cursor.getString(cursor.getColumnIndexOrThrow("tanggal"));
                    String jenis = cursor.getString(cursor.getColumnIndexOrThrow("jenis"));
                    String perihal = cursor.getString(cursor.getColumnIndexOrThrow("perihal"));
                    String isi = cursor.getString(cursor.getColumnIndexOrThrow("isi"));
                    String memo = cursor.getString(cursor.getColumnIndexOrThrow("catatan"));
                    // Read as text here, whereas bindView reads the same column as an int count.
                    String lampiran = cursor.getString(cursor.getColumnIndexOrThrow("lampiran"));

                    Intent myIntent = new Intent(getActivity(), DetailSuratPolos.class);
                    myIntent.putExtra("key_id", key_id);
                    myIntent.putExtra("username", username);
                    myIntent.putExtra("nip_pengirim", nip_pengirim);
                    myIntent.putExtra("full_name", full_name);
                    myIntent.putExtra("position_code_desc", position_code_desc);
                    myIntent.putExtra("tanggal", tanggal);
                    myIntent.putExtra("jenis", jenis);
                    myIntent.putExtra("nomor", nomor);
                    myIntent.putExtra("perihal", perihal);
                    myIntent.putExtra("isi", isi);
                    myIntent.putExtra("memo", memo);
                    myIntent.putExtra("lampiran", lampiran);
                    myIntent.putExtra("activity", "outbox");


                    getActivity().startActivity(myIntent);

                }
            });

            // The dialog is dismissed only after the adapter and the listener are in place.
            pDialog.dismiss();
        }


    }

    public void downloadOutbox() {

        new AsyncTask<Void, Integer, Void>() {
            protected void onPreExecute() {
                super.onPreExecute();

            }

            protected Void doInBackground(Void... arg0) {
                // The model's last-download value for this user is sent, together with the NIP, as
                // the POST parameters.
                String uniqe_id = eoModel.getLastDownloadOutbox(nip);
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("username", nip);
                postParams.put("uniqe_id", uniqe_id);
                Log.d("HASIL_OUTBOX : ", uniqe_id);

                // doInBackground only builds and queues the request and returns, so all parsing
                // and saving happens in the listener when the response arrives.
                PDAMRequestArray latestRequest = new PDAMRequestArray(Request.Method.POST, PDAMConstants.URL_PUBLIC + "getAllOutbox", postParams,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // The response is dropped if the fragment has been detached in the
                                // meantime.
                                if (getActivity() == null) return;

                                Log.d("HASIL_OUTBOX : ", String.valueOf(response));
                                JSONArray data = response;
                                // This branch is empty. An empty array skips the loop and still
                                // reruns LoadInbox.
                                if (String.valueOf(data).equalsIgnoreCase("[]")) {

                                }
                                try {

                                    // Looping through array
                                    for (int i = 0; i < data.length(); i++) {
                                        // getString throws JSONException when a key is missing.
                                        // That stops the loop and skips the reload, while rows
                                        // already inserted stay in the database.
                                        JSONObject list_spk = (JSONObject) data.get(i);

                                        String key_id = list_spk.getString("key_id");
                                        String uniqe_id = list_spk.getString("uniqe_id");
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


                                        Log.d("PERIHAL : ", perihal);

                                        // The argument order differs from the extraction order:
                                        // jenis and nomor come before tanggal. The current user's
                                        // nip is added as the row's owner.
                                        eoModel.insertOutbox(uniqe_id, key_id, username, full_name, position_code_desc, jenis, nomor, tanggal, perihal, isi, memo, nip, lampiran);

                                    }

                                    // Reloads the list once all objects have been inserted.
                                    new LoadInbox().execute();


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ", e.getMessage());
                                }

                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Failures are only logged, and the list stays as it was.
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }
                });
                // The request goes onto the queue held by the PDAMAppController singleton.
                PDAMAppController.getInstance()
                        .addToRequestQueue(latestRequest);

                return null;
            }

            // Empty hooks; progress is never published and nothing follows completion.
            protected void onProgressUpdate(Integer... values) {

            }

            protected void onPostExecute(Void result) {

            }
        }.execute();

    }

}
