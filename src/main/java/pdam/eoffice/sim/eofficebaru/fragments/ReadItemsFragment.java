/*
 * Lists the letters the current user has already read, loaded from EofficeModel for the NIP kept
 * in preferences. onCreateView opens the model and starts a LoadTerbaca task; swipe-to-refresh and
 * a search submit each start another one. Each task builds a MyAdapter over its query cursor in
 * the background and stores it in the shared mySimpleCursorAdapter field. Its onPostExecute puts
 * that adapter on the list, closes the cursors of adapters it replaces, and makes item clicks open
 * DetailSuratPolos with the row's columns as extras. MyAdapter adds the sender, type and number,
 * download date, attachment count and a round sender photo to each row.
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

import com.squareup.picasso.Picasso;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratPolos;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;

public class ReadItemsFragment extends Fragment {
    ListView lView;

    /**
     * Holds the adapter from whichever LoadTerbaca run most recently finished doInBackground, so
     * every run's onPostExecute shows the newest result rather than its own.
     */
    MyAdapter mySimpleCursorAdapter;
    EofficeModel eoModel;

    View rootView;
    TextView emptyText;
    ImageView imgError;
    /**
     * Read once per onCreateView; it filters every read-items query and is sent by the refresh
     * handler.
     */
    String nip;

    SearchManager searchManager;
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;
    MenuItem searchItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root view kept from an earlier call is detached from its old parent before a new one
        // is inflated in its place.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // An InflateException is swallowed, leaving rootView with its earlier value.
        try {
            rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
        } catch (InflateException e) {
        }


        nip = PDAMHelpers.SF_GetValue(getActivity(), "NIP");
        eoModel = new EofficeModel(getActivity());
        // Opened before any LoadTerbaca runs, because doInBackground and the refresh handler both
        // query this model.
        eoModel.open();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Read Items");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle("Daftar surat yang telah terbaca");

        lView = (ListView) rootView.findViewById(R.id.listViewInbox);
        LoadTerbaca read = new LoadTerbaca();
        // The first load passes an empty query, as the refresh does; search submits pass the typed
        // text instead.
        read.execute("");

        emptyText = (TextView) rootView.findViewById(R.id.noData);
        imgError  = (ImageView) rootView.findViewById(R.id.imgError);

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator is cleared right away rather than when the load ends, since
                // LoadTerbaca shows its own progress dialog.
                new LoadTerbaca().execute("");
                eoModel.kirimLokasi(nip);
                swipeContainer.setRefreshing(false);
            }
        });

        // The ListView shows this layout in place of rows whenever the adapter it holds has no
        // rows.
        LinearLayout empty = (LinearLayout) rootView.findViewById(android.R.id.empty);
        lView.setEmptyView(empty);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the fragment's onCreateOptionsMenu is never called and the search view
        // is never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        // Associate searchable configuration with the SearchView
        searchItem = menu.findItem(R.id.action_search);

        searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchItem != null) {
            // The menu item may have no action view, in which case searchView stays null and no
            // query listener is attached.
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing is only logged; the list is filtered only when a query is submitted.
                    Log.i("onQueryTextChange", newText);

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Each submit starts a separate task, and the list shows whatever its
                    // onPostExecute finds in the shared adapter field.
                    LoadTerbaca fl = new LoadTerbaca();
                    fl.execute(query);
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
    }

    class MyAdapter extends SimpleCursorAdapter {

        public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * The base class first fills tanggal, perihal, isi and catatan into their four text views;
         * the rest of the row is set by hand below.
         */
        @Override
        public void bindView(View v, Context context, Cursor c) {
            super.bindView(v, context, c);

            TextView txtNama    = (TextView) v.findViewById(R.id.txtNama);
            TextView txtJenis   = (TextView) v.findViewById(R.id.txtJenis);
            ImageView imgProfil = (ImageView) v.findViewById(R.id.imgProfil);

            String nama     = c.getString(c.getColumnIndexOrThrow("full_name"));
            String jabatan  = c.getString(c.getColumnIndexOrThrow("position_code_desc"));
            String jenis    = c.getString(c.getColumnIndexOrThrow("jenis"));
            String nomor    = c.getString(c.getColumnIndexOrThrow("nomor"));
            String status   = c.getString(c.getColumnIndexOrThrow("status"));
            String pengirim = c.getString(c.getColumnIndexOrThrow("nip_pengirim"));

            String downloadDate = c.getString(c.getColumnIndexOrThrow("download_date"));
            int lampiran = c.getInt(c.getColumnIndexOrThrow("lampiran"));

            TextView txtDownload = (TextView) v.findViewById(R.id.txtDownload);
            txtDownload.setText("Und. : "+downloadDate);

            LinearLayout layoutLampiran = (LinearLayout) v.findViewById(R.id.layoutLampiran);
            TextView txtLampiran = (TextView) v.findViewById(R.id.txtLampiran);

            // Rows are recycled, so the attachment row is hidden first and only shown again when
            // this row has attachments, e.g. lampiran 3 shows "Terdapat 3 Lampiran File" while 0
            // leaves it hidden.
            layoutLampiran.setVisibility(View.GONE);
            if (lampiran > 0){
                layoutLampiran.setVisibility(View.VISIBLE);
                txtLampiran.setText("Terdapat "+lampiran+" Lampiran File");
            }

            txtNama.setText(nama + " (" + jabatan + ")");
            txtJenis.setText(jenis + " " + nomor);

            // The photo URL joins URL_FILE, the sender's NIP and ".jpg", so sender 123 loads
            // URL_FILE + "123.jpg"; the launcher icon shows while loading and on failure.
            Picasso.with(getActivity())
                    .load(PDAMConstants.URL_FILE + pengirim + ".jpg")
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);

            if (status.trim().equalsIgnoreCase("0")) {

            } else if (status.trim().equalsIgnoreCase("1")) {

            }
        }
    }

    public class LoadTerbaca extends AsyncTask<String, String, String> {

        /**
         * Only used for the log line once the list is updated.
         */
        private int jumlahInbox;
        private ProgressDialog pDialog;
        /**
         * This run's own adapter, kept so onPostExecute can tell whether a later run has since
         * replaced the shared field.
         */
        private MyAdapter adapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Back can dismiss this cancelable dialog, but the task keeps running and still
            // updates the list.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Ambil data");
            pDialog.setCancelable(true);
            pDialog.show();

            Log.d("HANTU", "");
        }

        @Override
        protected String doInBackground(String... args) {

            // args[0] is the query text; the cursor and its row count are fetched off the main
            // thread.
            Cursor cursor = eoModel.fetchAllReadItems(nip, args[0]);
            jumlahInbox = cursor.getCount();

            String[] fromFieldNames = new String[]{
                    "tanggal",
                    "perihal",
                    "isi",
                    "catatan"
            };
            // Assigned to both fields at once; a run that finishes this step later overwrites the
            // shared field with its own adapter.
            mySimpleCursorAdapter = adapter = new MyAdapter(
                    getActivity(),
                    R.layout.list_detail_inbox,
                    cursor,
                    fromFieldNames,
                    new int[]{
                            R.id.txtTanggal,
                            R.id.txtPerihal,
                            R.id.txtIsi,
                            R.id.txtMemo
                    },
                    0);

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (getActivity() == null) return;
            // View changes stay here because onPostExecute runs on the main thread. The adapter
            // this one replaces gives up its cursor, and so does this run's own when a later run
            // replaced it before it was shown.
            if (lView.getAdapter() != null && lView.getAdapter() != mySimpleCursorAdapter) ((MyAdapter) lView.getAdapter()).changeCursor(null);
            // Example: run A finishes doInBackground, then run B, so the field holds B's adapter;
            // A's onPostExecute closes A's cursor and shows B's, and B's onPostExecute then finds
            // both checks false and closes nothing.
            if (adapter != mySimpleCursorAdapter) adapter.changeCursor(null);
            lView.setAdapter(mySimpleCursorAdapter);
            // Set again on every run; it reads from whatever cursor the list holds when the click
            // happens.
            lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // For a cursor-backed list this returns the adapter's cursor moved to the
                    // clicked row, so the reads below come from that row.
                    Cursor cursor = (Cursor) lView.getItemAtPosition(arg2);
                    // Here lampiran is read as a string and passed on as a string extra, while
                    // bindView reads the same column as an int.
                    String nomor = cursor.getString(cursor.getColumnIndexOrThrow("nomor")),
                            key_id = cursor.getString(cursor.getColumnIndexOrThrow("key_id")),

                            username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                            full_name = cursor.getString(cursor.getColumnIndexOrThrow("full_name")),
                            position_code_desc = cursor.getString(cursor.getColumnIndexOrThrow("position_code_desc")),

                            tanggal = cursor.getString(cursor.getColumnIndexOrThrow("tanggal")),
                            jenis = cursor.getString(cursor.getColumnIndexOrThrow("jenis")),

                            perihal = cursor.getString(cursor.getColumnIndexOrThrow("perihal")),
                            isi = cursor.getString(cursor.getColumnIndexOrThrow("isi")),

                            memo = cursor.getString(cursor.getColumnIndexOrThrow("catatan")),
                            nip_pengirim = cursor.getString(cursor.getColumnIndexOrThrow("nip_pengirim")),
                            lampiran = cursor.getString(cursor.getColumnIndexOrThrow("lampiran"));
                    Intent myIntent = new Intent(getActivity(), DetailSuratPolos.class);
                    myIntent.putExtra("key_id", key_id);
                    myIntent.putExtra("username", username);
                    myIntent.putExtra("nip_pengirim", nip_pengirim);
                    myIntent.putExtra("full_name", full_name);
                    myIntent.putExtra("position_code_desc", position_code_desc);

                    myIntent.putExtra("tanggal",tanggal);
                    myIntent.putExtra("jenis",jenis);
                    myIntent.putExtra("nomor",nomor);

                    myIntent.putExtra("perihal",perihal);
                    myIntent.putExtra("isi", isi);
                    myIntent.putExtra("memo", memo);
                    myIntent.putExtra("lampiran", lampiran);

                    // Marks the detail screen as opened from the read-items list.
                    myIntent.putExtra("activity", "read");

                    getActivity().startActivity(myIntent);
                }
            });
            // Logs the row count of the cursor this run fetched, even when a later run's adapter
            // is the one shown.
            Log.d("HASIL_DOWNLOAD : ", String.valueOf(jumlahInbox));

            // Dismissed only on this path; when the fragment is detached the early return leaves
            // the dialog open.
            pDialog.dismiss();
        }
    }
}
