/*
 * Shows the user's inbox letters from the local EofficeModel database in a list, refreshes that
 * store from the server on a swipe, and opens a detail screen for a tapped letter. Every list load
 * goes through LoadInbox, which queries the rows for the stored NIP, wraps them in MyAdapter,
 * attaches the adapter and pushes the row count to the notification counter and launcher badge. A
 * swipe calls downloadObject, which posts getAllInbox and writes inbox rows, attachments and
 * unread marks through saveDataInbox, saveLampiranLocal and saveBelumTerbaca; each of these starts
 * a new LoadInbox when its loop completes. A tap first posts setTanggalRespon through goToDetail,
 * and the detail screen opens once that request answers or fails. A search submit swaps the
 * adapter's cursor for a filtered query.
 */
package pdam.eoffice.sim.eofficebaru.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.R;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratKPI;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratNew;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratNotulen;
import pdam.eoffice.sim.eofficebaru.activity.DetailSuratSiwo;
import pdam.eoffice.sim.eofficebaru.database.EofficeModel;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMNotificationCount;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

public class InboxFragment extends Fragment {

    /**
     * Kept across onCreateView calls so a view from an earlier creation can be detached and
     * returned if a new inflation fails.
     */
    View rootView;
    ListView lView;
    EofficeModel eoModel;
    /**
     * Identifies the user in every local query, every insert and both server requests.
     */
    String nip;
    ImageView imgError;
    TextView emptyText;
    SwipeRefreshLayout swipeContainer;
    /**
     * Set by loadingImage and cancelled by the download listeners; each loadingImage call replaces
     * it with a new dialog.
     */
    AlertDialog dialogLoading;
    /**
     * The adapter built by the most recent LoadInbox run; a search submit swaps the cursor of this
     * adapter.
     */
    MyAdapter mySimpleCursorAdapter;
    private SearchView.OnQueryTextListener queryTextListener;
    MenuItem searchItem;
    SearchManager searchManager;

    private SearchView searchView=null;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A View can have only one parent, so the old root is detached before it can be handed to
        // a new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // If inflation throws, rootView still holds the earlier view, and that view is wired up
        // and returned below.
        try {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.inbox_fragment, container, false);
        } catch (InflateException e) {
            // keep the previously inflated view
        }



        nip = PDAMHelpers.SF_GetValue(getActivity(),"NIP");
        eoModel = new EofficeModel(getActivity());
        // Opens the local database once per view creation; every fetch, insert and update in this
        // class goes through this instance.
        eoModel.open();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Inbox");
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle("Daftar inbox yang harus direspon");




        // The list is filled asynchronously; the empty view set further down shows until the
        // adapter arrives.
        lView = (ListView) rootView.findViewById(R.id.listViewInbox);
        // Load the inbox from the local database
        new LoadInbox().execute();

        emptyText = (TextView) rootView.findViewById(R.id.noData);
        imgError = (ImageView) rootView.findViewById(R.id.imgError);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // downloadObject shows its own blocking loading dialog, so the swipe spinner is
                // stopped right away instead of waiting for the request.
                downloadObject();
                swipeContainer.setRefreshing(false);
            }
        });

        // Uses the layout's android.R.id.empty child so ListView shows it whenever the adapter has
        // no rows.
        LinearLayout l=(LinearLayout) rootView.findViewById(android.R.id.empty);
        lView.setEmptyView(l);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item is not added.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search,menu);

        searchItem = menu.findItem(R.id.action_search);

        searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if(searchItem  != null){
            // The action view can be absent, so searchView stays null and the listener setup is
            // skipped.
            searchView = (SearchView) searchItem.getActionView();
        }
        if(searchView != null ){
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            queryTextListener = new SearchView.OnQueryTextListener() {

                // Typing only logs; the list changes only on submit.
                public boolean onQueryTextChange(String newText) {
                    Log.i("onQueryTextChange",newText);
                    return true;
                }

                // Returning true marks the submit as handled, so SearchView does not fire its
                // default search intent. The list keeps only the stored letters that hold the query.
                public boolean onQueryTextSubmit(String query) {

                    Log.i("onQueryTextSubmit",query);
                    // changeCursor closes the cursor being replaced, so the filtered result takes
                    // over the adapter without leaking the previous query.
                    mySimpleCursorAdapter.changeCursor(eoModel.fetchAllInbox(nip, "0", query));
                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);

        }

        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload the inbox when a refresh was requested
        if (PDAMHelpers.SF_GetValue(getActivity(),PDAMConstants.REFRESH_STATUS).equalsIgnoreCase("1")) {
            new LoadInbox().execute();
        }
    }

    /**
     * Builds the cursor and adapter off the main thread, then attaches them and updates the
     * counters on the main thread; several runs can overlap during one download.
     */
    public class LoadInbox extends AsyncTask<String, String, String> {
        /**
         * Row count of this run's unfiltered query; it feeds the notification count and the
         * launcher badge.
         */
        private int jumlahInbox;
        /**
         * This run's own adapter, kept apart from the shared field so onPostExecute can tell
         * whether a later run has replaced it.
         */
        private MyAdapter adapter;
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {

            // The three-argument overload used by search narrows this same query; this one returns
            // the full list.
            Cursor cursor = eoModel.fetchAllInbox(nip,"0");

            jumlahInbox=cursor.getCount();


            // The four column names bind in order to the four text views, so tanggal goes to
            // txtTanggal and catatan to txtMemo; flags 0 registers no content observer, so new
            // data appears only through another LoadInbox run.
            mySimpleCursorAdapter = adapter = new MyAdapter(
                    getActivity(),
                    R.layout.list_detail_inbox,
                    cursor,
                    new String[]{
                            "tanggal",
                            "perihal",
                            "isi",
                            "catatan"},
                    new int[]{
                            R.id.txtTanggal,
                            R.id.txtPerihal,
                            R.id.txtIsi,
                            R.id.txtMemo},
                    0);

            return null;
        }

        protected void onPostExecute(String file_url) {
            // The fragment may have been detached while the query ran; touching views or starting
            // activities then would fail.
            if (getActivity() == null) return;

            // The adapter this one replaces gives up its cursor, and so does this run's own when a
            // later run replaced it before it was shown.
            if (lView.getAdapter() != null && lView.getAdapter() != mySimpleCursorAdapter) ((MyAdapter) lView.getAdapter()).changeCursor(null);
            if (adapter != mySimpleCursorAdapter) adapter.changeCursor(null);
            // attaching data adapter to listView
            lView.setAdapter(mySimpleCursorAdapter);
            // The listener is set again on every run; it reads the row straight from whatever
            // cursor the list currently shows, so it also works after a search swap.
            lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {


                    // For a cursor adapter, the item at a position is the cursor already moved to
                    // that row.
                    Cursor cursor1 = (Cursor) lView.getItemAtPosition(arg2);
                    // getColumnIndexOrThrow throws IllegalArgumentException if the query does not
                    // return a column, so each name here must exist in the inbox query.
                    String nomor = cursor1.getString(cursor1.getColumnIndexOrThrow("nomor"));
                    String key_id = cursor1.getString(cursor1.getColumnIndexOrThrow("key_id"));
                    String username = cursor1.getString(cursor1.getColumnIndexOrThrow("username"));
                    String nip_pengirim = cursor1.getString(cursor1.getColumnIndexOrThrow("nip_pengirim"));
                    String full_name = cursor1.getString(cursor1.getColumnIndexOrThrow("full_name"));
                    String position_code_desc = cursor1.getString(cursor1.getColumnIndexOrThrow("position_code_desc"));
                    String tanggal = cursor1.getString(cursor1.getColumnIndexOrThrow("tanggal"));
                    String jenis = cursor1.getString(cursor1.getColumnIndexOrThrow("jenis"));
                    String perihal = cursor1.getString(cursor1.getColumnIndexOrThrow("perihal"));
                    String isi = cursor1.getString(cursor1.getColumnIndexOrThrow("isi"));
                    String memo = cursor1.getString(cursor1.getColumnIndexOrThrow("catatan"));
                    String lampiran = cursor1.getString(cursor1.getColumnIndexOrThrow("lampiran"));
                    String link = cursor1.getString(cursor1.getColumnIndexOrThrow("link"));
                    String id_uniq = cursor1.getString(cursor1.getColumnIndexOrThrow("uniqe_id"));

                    PDAMHelpers.SF_SetValue(getActivity(),PDAMConstants.REFRESH_STATUS,"0");

                    Intent myIntent;

                    // Matching ignores case; for example "tugas kpi" opens DetailSuratKPI with kpi
                    // "tug", and any jenis not listed falls through to DetailSuratNew.
                    if (jenis.equalsIgnoreCase("NOTIF SIWO")) {
                        myIntent = new Intent(getActivity(), DetailSuratSiwo.class);
                    } else if (jenis.equalsIgnoreCase("NOTIF NOTULEN")) {
                        myIntent = new Intent(getActivity(), DetailSuratNotulen.class);
                    } else if (jenis.equalsIgnoreCase("LAPORAN KPI") || jenis.equalsIgnoreCase("TUGAS KPI")) {
                        myIntent = new Intent(getActivity(), DetailSuratKPI.class);
                        if (jenis.equalsIgnoreCase("LAPORAN KPI")) {
                            myIntent.putExtra("kpi", "lap");
                        } else {
                            myIntent.putExtra("kpi", "tug");
                        }
                    } else {
                        myIntent = new Intent(getActivity(), DetailSuratNew.class);
                    }

                    // The row's catatan column travels as "memo" and uniqe_id as "id_uniq";
                    // activity and is_draft are fixed values for this screen.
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
                    myIntent.putExtra("link", link);
                    myIntent.putExtra("id_uniq", id_uniq);
                    myIntent.putExtra("activity", "inbox");
                    myIntent.putExtra("is_draft", "0");
                    goToDetail(myIntent,key_id);
                }
            });


            if (jumlahInbox>0){
                String jumSurat = String.valueOf(jumlahInbox) + "";

            }

            // Both counters take the count of the unfiltered query, so a later search swap leaves
            // them unchanged.
            PDAMNotificationCount.setPendingNotificationsCount(jumlahInbox);
            ShortcutBadger.with(getActivity()).count(jumlahInbox);
        }


    }

    /**
     * Posts setTanggalRespon for this key_id, then opens the detail screen. Every outcome opens
     * it while the fragment is still attached: success "1", any other success value, a
     * JSONException or a Volley error. Each path also dismisses the progress dialog first.
     */
    void goToDetail(final Intent intent,final String key_id){
        // The AsyncTask only enqueues the Volley request; its own onPostExecute is empty, so the
        // progress dialog stays up until one of the listeners dismisses it.
        new AsyncTask<Void,Integer,Void>(){
                ProgressDialog progressDialog;
                @Override
                protected void onPreExecute(){
                    super.onPreExecute();
                    progressDialog  =new ProgressDialog(getActivity());
                    progressDialog.setMessage("Mohon Tunggu");
                    progressDialog.show();
                }

                @Override
                protected Void doInBackground(Void... arg0) {


                    // The server is told which user opened which letter by nip and key_id.
                    HashMap<String,String> postParams = new HashMap<String,String>();
                    postParams.put("nip", nip);
                    postParams.put("key_id", key_id);

                    PDAMRequest jsonObjReq = new PDAMRequest (
                            Request.Method.POST,
                            PDAMConstants.URL_PUBLIC + "setTanggalRespon",
                            postParams,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // If the fragment is detached, the callback returns without
                                    // dismissing the dialog or opening the screen.
                                    if (getActivity() == null) return;
                                    Log.d("HASIL_RESPON", response.toString());
                                    try {

                                        JSONObject respon = response.getJSONObject("response");
                                        String success=respon.getString("success");
                                        // The local row is updated only when success is "1"; with
                                        // dibaca "1" it is marked read with the returned date and
                                        // a toast is shown, otherwise only the response date is
                                        // stored.
                                        if(success.equalsIgnoreCase("1")){
                                            String tanggal = respon.getString("tanggal");
                                            String dibaca=respon.getString("dibaca");
                                            if(dibaca.equalsIgnoreCase("1")){
                                                eoModel.updateStatusInbox(key_id, nip,tanggal);
                                                Toast.makeText(getActivity(),"SURAT SUDAH DI TANDAI TERBACA",Toast.LENGTH_SHORT).show();
                                            } else {
                                                eoModel.setTanggalRespon(key_id, nip, tanggal);
                                            }

                                            progressDialog.dismiss();
                                            getActivity().startActivity(intent);
                                        }else{
                                            progressDialog.dismiss();
                                            getActivity().startActivity(intent);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        progressDialog.dismiss();
                                        getActivity().startActivity(intent);
                                    }
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (getActivity() == null) return;
                            progressDialog.dismiss();
                            getActivity().startActivity(intent);
                        }
                    }
                    );
                    // The request runs on the app-wide queue, so it can outlive this AsyncTask.
                    PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                    return  null;
                }

                @Override
                protected void onProgressUpdate(Integer... value) {
                }

                @Override
                protected void onPostExecute(Void result) {
                }

        }.execute();

    }

    private void loadingImage(){
        // Builds a non-cancelable, centred dialog from layout_loading; because it cannot be
        // dismissed by the user, only the download listeners close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_theme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_loading, null);
        LinearLayout layout=(LinearLayout)dialogView.findViewById(R.id.layoutPopUp);
        dialogLoading = builder.create();

        dialogLoading.setCancelable(false);
        builder.setView(dialogView);

        // Zero spacing makes the custom layout fill the dialog window without the default padding.
        dialogLoading.setView(dialogView, 0, 0, 0, 0);
        dialogLoading.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialogLoading.show();

    }

    public void downloadObject() {
        new AsyncTask<Void,Integer,Void>(){

            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                // Runs on the main thread before the background step, so the dialog is visible
                // before the request is queued.
                loadingImage();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                // The value from the last download is sent as uniqe_id together with the NIP as
                // username.
                String uniqe_id = eoModel.getLastDownload(nip);
                HashMap<String,String> postParams = new HashMap<String,String>();
                postParams.put("username", nip);
                postParams.put("uniqe_id", uniqe_id);
                Log.d("TANGGAL ",uniqe_id);
                PDAMRequest jsonObjReq = new PDAMRequest (
                        Request.Method.POST,
                        PDAMConstants.URL_PUBLIC + "getAllInbox",
                        postParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (getActivity() == null) return;
                                Log.d("HASIL OK", response.toString());
                                try {

                                    JSONObject respon = response.getJSONObject("response");

                                    // Both fields are read as text and parsed into arrays; a
                                    // missing field throws JSONException, which skips both saves.
                                    String dataInbox = respon.getString("dataInbox");
                                    String belumTerbaca=respon.getString("belumTerbaca");
                                    JSONArray arrayDataInbox = new JSONArray(dataInbox);
                                    JSONArray arrayBelumTerbaca=new JSONArray(belumTerbaca);
                                    // Inbox rows are written before the unread list is applied, so
                                    // the unread marks also reach rows inserted in this same
                                    // response.
                                    saveDataInbox(arrayDataInbox);
                                    saveBelumTerbaca(arrayBelumTerbaca);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("Errornya Adalah A : ",e.getMessage());
                                }
                                // Cancelled after the try, so the dialog closes whether parsing
                                // succeeded or failed.
                                dialogLoading.cancel();

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (getActivity() == null) return;
                        Log.d("Errornya Adalah B : ",volleyError.toString());
                        dialogLoading.cancel();
                    }
                }
                );
                // 50000 ms timeout with one retry and multiplier 1.0; the retry's timeout grows by
                // 50000 × 1.0, giving 100000 ms, so a failed download can take about 150 seconds
                // before the error listener runs.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                        50000,
                        1,
                        1.0f));
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
                return  null;
            }

            @Override
            protected void onProgressUpdate(Integer... value) {
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.execute();
    }

    /**
     * A JSONException on any item ends the loop: earlier items stay saved, the rest are skipped,
     * and the closing LoadInbox is not started.
     */
    private void saveDataInbox(JSONArray jsonArray){
        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject list_spk = (JSONObject) jsonArray.get(i);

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
                String status = list_spk.getString("status");
                String dataLampiran = list_spk.getString("dataLampiran");
                String link = list_spk.getString("link");


                // Attachments for each letter are saved before the letter row itself; a malformed
                // dataLampiran string throws here and ends the whole loop.
                JSONArray arrayLampiran = new JSONArray(dataLampiran);
                saveLampiranLocal(arrayLampiran);

                Log.d("PERIHAL : ",perihal);

                // An existing row whose status is "0" is updated in place; in every other case,
                // meaning no match or any status other than "0", a new row is inserted.
                int hasil = eoModel.cekInbox(key_id, username, nip);
                if (hasil > 0 && status.equalsIgnoreCase("0")) {
                    eoModel.updateInbox(key_id, username, nip);
                } else {
                    // The insert time is stamped with the device clock in local time, for example
                    // "2020-01-31 14:05:09".
                    String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    eoModel.insertInbox(uniqe_id, key_id, username, full_name, position_code_desc, jenis, nomor, tanggal, perihal, isi, memo, nip, lampiran, status, link, date);

                }
            }
            new LoadInbox().execute();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Errornya Adalah A : ", e.getMessage());
        }
    }

    /**
     * Called once per inbox item, and each call starts its own LoadInbox, so one download can
     * trigger many list reloads; the superseded adapters are released in LoadInbox.onPostExecute.
     */
    private void saveLampiranLocal(JSONArray jsonArray) throws JSONException{
        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject list_spk = (JSONObject) jsonArray.get(i);

                String dir      = list_spk.getString("dir");
                String key_id   = list_spk.getString("key_id");
                String filename = list_spk.getString("filename");
                String filetype = list_spk.getString("filetype");
                int filesize    = list_spk.getInt("filesize");
                String uploaddate = list_spk.getString("uploaddate");
                String full_name =list_spk.getString("full_name");

                // Every underscore in the server's dir becomes a slash, for example "a_b_c"
                // becomes "a/b/c".
                String newDir = dir.replace("_","/");

                 // Rows are always inserted here; nothing is checked beforehand for an attachment
                 // that is already stored.
                 eoModel.insertLampiranMail(filename,filesize,filetype,"5",uploaddate,full_name,key_id,newDir);
            }
            new LoadInbox().execute();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Errornya Lampiran : ", e.getMessage());
        }
    }

    private void saveBelumTerbaca(JSONArray jsonArray){
        // Runs even when the array is empty and before any per-key update, so the per-key updates
        // below are applied after it.
        eoModel.updateAllInbox(nip);
        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject list_spk = (JSONObject) jsonArray.get(i);
                String key_id = list_spk.getString("key_id");
                eoModel.updateBelumTerbaca(key_id,nip);
            }
            new LoadInbox().execute();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Errornya Adalah A : ", e.getMessage());

        }
    }

    /**
     * Binds the four mapped text columns through the superclass, then fills the sender line, type,
     * download date, attachment count, read shading and avatar for each row.
     */
    class MyAdapter extends SimpleCursorAdapter {

        public MyAdapter(Context context, int layout, Cursor c, String[] from,
                         int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        public void bindView(View v, Context context, Cursor c) {

            // Must run first so the from/to column mapping sets the four mapped text views.
            super.bindView(v,context,c);

            TextView txtNama=(TextView)v.findViewById(R.id.txtNama);
            TextView txtJenis=(TextView)v.findViewById(R.id.txtJenis);
            ImageView imgProfil=(ImageView)v.findViewById(R.id.imgProfil);
            String nama=c.getString(c.getColumnIndexOrThrow("full_name"));
            String jabatan=c.getString(c.getColumnIndexOrThrow("position_code_desc"));
            String jenis=c.getString(c.getColumnIndexOrThrow("jenis"));
            String nomor=c.getString(c.getColumnIndexOrThrow("nomor"));
            String status=c.getString(c.getColumnIndexOrThrow("status"));
            String pengirim=c.getString(c.getColumnIndexOrThrow("nip_pengirim"));
            String downloadDate=c.getString(c.getColumnIndexOrThrow("download_date"));
            String readDate=c.getString(c.getColumnIndexOrThrow("read_date"));
            LinearLayout linearLayout=(LinearLayout)v.findViewById(R.id.linearLayout);
            int sdk = Build.VERSION.SDK_INT;
            // setBackground exists only from API 16 (Jelly Bean); older devices need the
            // deprecated setBackgroundDrawable.
            if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                // A read_date of "0" selects layout_shadow_read, and any other value selects
                // layout_shadow.
                if(!readDate.equalsIgnoreCase("0")){
                    linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_shadow));

                } else {
                    linearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_shadow_read));
                }
            } else {
                if(!readDate.equalsIgnoreCase("0")){
                    linearLayout.setBackground(getResources().getDrawable(R.drawable.layout_shadow));

                } else {
                    linearLayout.setBackground(getResources().getDrawable(R.drawable.layout_shadow_read));
                }
            }
            int lampiran = c.getInt(c.getColumnIndexOrThrow("lampiran"));
            LinearLayout layoutLampiran=(LinearLayout)v.findViewById(R.id.layoutLampiran);
            TextView txtLampiran = (TextView)v.findViewById(R.id.txtLampiran);
            TextView txtDownload=(TextView)v.findViewById(R.id.txtDownload);
            txtDownload.setText("Und. : " +downloadDate);
            // List rows are recycled, so the attachment strip is hidden on every bind and shown
            // again only for rows with attachments; for example, lampiran 2 shows "Terdapat 2
            // Lampiran File".
            layoutLampiran.setVisibility(View.GONE);
            if(lampiran >0){
                layoutLampiran.setVisibility(View.VISIBLE);
                txtLampiran.setText("Terdapat "+ lampiran + " Lampiran File");
            }



            txtNama.setText(nama +" (" +jabatan +")");
            txtJenis.setText(jenis + " "+nomor);
            // The avatar URL is URL_FILE plus the sender's NIP plus ".jpg"; the launcher icon
            // shows while it loads or if it fails, and PDAMCircleImage transforms the loaded
            // image.
            Picasso.with(getActivity())
                    .load(PDAMConstants.URL_FILE + pengirim +".jpg")
                    .placeholder(R.mipmap.ic_launcher) //this is optional the image to display while the url image is downloading
                    .error(R.mipmap.ic_launcher)      //this is also optional if some error has occurred in downloading the image this image would be displayed
                    .transform(new PDAMCircleImage())
                    .into(imgProfil);

            if(status.trim().equalsIgnoreCase("0")){

            }else{
                if(status.trim().equalsIgnoreCase("1")){

                }
            }

        }
    }

}
