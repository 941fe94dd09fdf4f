/*
 * The main screen shown after login: it reads the signed-in user's stored values through
 * PDAMHelpers, fills the navigation drawer header, and shows the inbox fragment in the content
 * frame. Each drawer item swaps the fragment in that frame and writes the shared STATUS_MENU flag,
 * which the floating button reads later to choose which compose screen to open. The header switch
 * toggles the stored SYNK flag. Logout goes through a confirmation dialog and a Volley request,
 * and stored user values are cleared only when the server reports success. Each resume checks
 * connectivity and blocks the screen with a dialog while offline.
 */
package pdam.eoffice.sim.eofficebaru;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.activity.BuatSuratIzin;
import pdam.eoffice.sim.eofficebaru.activity.BuatSuratNew;
import pdam.eoffice.sim.eofficebaru.fragments.AbsensiFragment;
import pdam.eoffice.sim.eofficebaru.fragments.DraftFragment;
import pdam.eoffice.sim.eofficebaru.fragments.InboxFragment;
import pdam.eoffice.sim.eofficebaru.fragments.IzinFragment;
import pdam.eoffice.sim.eofficebaru.fragments.NotulaFragment;
import pdam.eoffice.sim.eofficebaru.fragments.OutboxFragment;
import pdam.eoffice.sim.eofficebaru.fragments.ReadItemsFragment;
import pdam.eoffice.sim.eofficebaru.fragments.SppdFragment;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMCircleImage;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMGPSTracker;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMNotificationCount;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

/**
 * Acts as the drawer's item listener itself, so every menu selection arrives in
 * onNavigationItemSelected.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    public ImageView imgProfil;
    /**
     * Filled once in onCreate from the preference store, so later changes to the store are not
     * seen here until the activity is created again; nip feeds the compose key, the photo URL and
     * the logout request.
     */
    String nip,imei,session,nama_jabatan,nama;
    /**
     * This is the android.app manager, not the support one, so each fragment placed in
     * content_frame must be an android.app fragment.
     */
    FragmentManager fragmentManager;
    TextView jabatan,fullName,bagian;
    PDAMGPSTracker gps;
    SwitchCompat synSwitch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        fragmentManager = getFragmentManager();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // All of these are read before any view is built, because the header texts and the photo
        // URL below depend on them.
        nip = PDAMHelpers.SF_GetValue(this, "NIP");
        imei = PDAMHelpers.SF_GetValue(this, "IMEI");
        nama = PDAMHelpers.SF_GetValue(this, "NAMA");
        session = PDAMHelpers.SF_GetValue(this, "SESSION");
        nama_jabatan = PDAMHelpers.SF_GetValue(this, "NAMA_JABATAN");

        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // STATUS_MENU is "1" only after the Izin drawer item was chosen, so the button
                // opens the permit form there and the general letter form everywhere else.
                if(PDAMHelpers.SF_GetValue(HomeActivity.this,"STATUS_MENU").equalsIgnoreCase("1")){

                    Intent i = new Intent(HomeActivity.this, BuatSuratIzin.class);
                    // The key joins the current millisecond time and the NIP as text, so a time of
                    // 5000 and NIP "42" give "500042", which differs per tap for the same user.
                    i.putExtra("key_id", System.currentTimeMillis()+nip);
                    startActivity(i);

                }else{

                    Intent i = new Intent(HomeActivity.this, BuatSuratNew.class);
                    i.putExtra("key_id", System.currentTimeMillis()+nip);
                    startActivity(i);
                }

            }
        });
        // Reset before the inbox is shown, so the floating button matches the fragment that is
        // actually on screen.
        PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","0");
        // The commit is asynchronous; the fragment is attached on a later pass of the main loop,
        // not inside this call.
        fragmentManager.beginTransaction().replace(R.id.content_frame, new InboxFragment()).commit();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens for drawer open and close and syncState aligns the toolbar icon with
        // the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // A null tint list keeps the menu icons in their own colours instead of the default tint.
        navigationView.setItemIconTintList(null);

        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_home);
        synSwitch = (SwitchCompat) headerView.findViewById(R.id.synSwitch);

        // An empty SYNK counts as off and is rewritten to "0", because the switch handler below
        // tests only for "0"; an empty value would otherwise send the first tap into the turn-off
        // branch.
        if(!PDAMHelpers.SF_GetValue(HomeActivity.this,"SYNK").equalsIgnoreCase("") && !PDAMHelpers.SF_GetValue(HomeActivity.this,"SYNK").equalsIgnoreCase("0"))
        {
            synSwitch.setChecked(true);
        }else
        {
            PDAMHelpers.SF_SetValue(HomeActivity.this,"SYNK","0");
            Toast.makeText(HomeActivity.this, "Auto Sikron pada APP anda belum aktif", Toast.LENGTH_SHORT).show();
            synSwitch.setChecked(false);

        }

        ImageView imgBaground = (ImageView) headerView.findViewById(R.id.imgBaground);
        // On load failure the launcher icon is shown instead of the background image.
        Picasso
                .with(this)
                .load(PDAMConstants.URL_BACKGROUND)
                .error(R.mipmap.ic_launcher)
                .into(imgBaground);

        fullName  = (TextView) headerView.findViewById(R.id.fullName);
        fullName.setText(nama);
        jabatan  = (TextView) headerView.findViewById(R.id.jabatan);
        bagian  = (TextView) headerView.findViewById(R.id.txtBagian);
        jabatan.setText(nama_jabatan);
        bagian.setText(PDAMHelpers.SF_GetValue(HomeActivity.this, "BAGIAN"));

        synSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored flag, not the switch's own state, decides the direction; setChecked
                // then forces the switch to match what was just saved.
                if(PDAMHelpers.SF_GetValue(HomeActivity.this,"SYNK").equalsIgnoreCase("0"))
                {
                    PDAMHelpers.SF_SetValue(HomeActivity.this,"SYNK","1");
                    synSwitch.setChecked(true);
                    Toast.makeText(HomeActivity.this, "Auto Sikron Aktif", Toast.LENGTH_SHORT).show();

                }else
                {
                    synSwitch.setChecked(false);
                    PDAMHelpers.SF_SetValue(HomeActivity.this,"SYNK","0");
                    Toast.makeText(HomeActivity.this, "Auto Sikron Non Aktif", Toast.LENGTH_SHORT).show();
                }

            }
        });

        imgProfil =   (ImageView) headerView.findViewById(R.id.imgProfil);
        // The photo URL is URL_FOTO followed by the NIP and ".jpg"; the image is cropped by
        // PDAMCircleImage, or replaced by the launcher icon if loading fails.
        Picasso
                .with(this)
                .load(PDAMConstants.URL_FOTO+nip+".jpg")
                .error(R.mipmap.ic_launcher)
                .transform(new PDAMCircleImage())
                .into(imgProfil);
       imgProfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        navigationView.setNavigationItemSelectedListener(this);

        // When LOGIN is anything but "1" the activity closes, even though the views above have
        // already been built.
        if(! PDAMHelpers.SF_GetValue(HomeActivity.this, "LOGIN").equalsIgnoreCase("1")){
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.ic_izin) {
            PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","1");


            fragmentManager.beginTransaction().replace(R.id.content_frame, new IzinFragment()).commit();

        } else if (id == R.id.ic_inbox) {
            PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","0");

            fragmentManager.beginTransaction().replace(R.id.content_frame, new InboxFragment()).commit();

        } else if (id == R.id.ic_outbox) {
            PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","0");

            fragmentManager.beginTransaction().replace(R.id.content_frame, new OutboxFragment()).commit();

        } else if (id == R.id.ic_read) {
            PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","0");

            fragmentManager.beginTransaction().replace(R.id.content_frame, new ReadItemsFragment()).commit();

        }else if (id == R.id.ic_draft) {
            PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","0");

            fragmentManager.beginTransaction().replace(R.id.content_frame, new DraftFragment()).commit();

        }else if (id == R.id.ic_sppd) {
            PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","0");

            fragmentManager.beginTransaction().replace(R.id.content_frame, new SppdFragment()).commit();
        }else if (id == R.id.ic_notula) {
            PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","0");

            fragmentManager.beginTransaction().replace(R.id.content_frame, new NotulaFragment()).commit();
        }else if (id == R.id.ic_absensi) {
            PDAMHelpers.SF_SetValue(HomeActivity.this, "STATUS_MENU", "0");

            fragmentManager.beginTransaction().replace(R.id.content_frame, new AbsensiFragment()).commit();
        }
        else if (id == R.id.ic_logout) {
            // Logout does not close the screen here; it only shows a confirmation dialog, and the
            // real work starts from its positive button.
            PDAMHelpers.SF_SetValue(HomeActivity.this,"STATUS_MENU","0");

            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            final View customDialog = getLayoutInflater().inflate(R.layout.custom_dialog, null);
            builder.setView(customDialog);
            final Button btn_positive=(Button)customDialog.findViewById(R.id.btnPositif);
            final Button btn_negative=(Button)customDialog.findViewById(R.id.btnNegatif);
            final TextView txtMessage=(TextView)customDialog.findViewById(R.id.txtMessage);
            final TextView txtTitle=(TextView)customDialog.findViewById(R.id.txtTitle);

            txtTitle.setText("Konfirmasi Logout");
            txtMessage.setText("Apakah anda yakin akan keluar ?");

            // The dialog is created before the listeners are set so both buttons can cancel this
            // same instance.
            final AlertDialog dialog=builder.create();
            btn_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The badge count is zeroed and the logout request is queued. The screen closes
                    // only once the server confirms the logout.
                    PDAMNotificationCount.setPendingNotificationsCount(0);
                    ShortcutBadger.with(HomeActivity.this).count(0);
                    LogOut();
                    dialog.cancel();
                }
            });
            btn_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * True when an active network exists and is connected or still connecting; with no active
     * network getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    /**
     * While offline this shows a dialog that cannot be dismissed by back or by tapping outside, so
     * the user must either retry or leave.
     */
    private void CekNetwork() {
        if(!isOnline()){

            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            final View customDialog = getLayoutInflater().inflate(R.layout.alert_dialog, null);
            builder.setView(customDialog);
            builder.setCancelable(false);
            final Button btn_positive=(Button)customDialog.findViewById(R.id.btnPositif);
            final Button btn_negative=(Button)customDialog.findViewById(R.id.btnNegatif);
            final TextView txtMessage=(TextView)customDialog.findViewById(R.id.txtMessage);
            final TextView txtTitle=(TextView)customDialog.findViewById(R.id.txtTitle);
            txtMessage.setText("Mohon maaf. Mohon aktifkan paket data anda.");
            txtTitle.setText("Konfirmasi");

            final AlertDialog dialog=builder.create();
            btn_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retrying runs the check again, which opens a fresh dialog if the device is
                    // still offline and does nothing once a network is present.
                    dialog.cancel();
                    CekNetwork();
                }
            });

            btn_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Giving up closes the activity instead of leaving it usable without a
                    // connection.
                    finish();
                }
            });

            dialog.show();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the check on every resume means returning from settings or another screen
        // re-tests the connection.
        CekNetwork();
    }

    /**
     * The background step only builds the request and queues it, so onPostExecute runs almost at
     * once; that is why the progress dialog is dismissed inside the response and error listeners
     * rather than in onPostExecute.
     */
    public void LogOut(){
        new AsyncTask<Void, Integer,Void>(){
            ProgressDialog dialogLogout;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog is created on the main thread before the request is built
                // and stays up until one of the listeners dismisses it.
                dialogLogout = new ProgressDialog(HomeActivity.this);
                dialogLogout.setMessage("Mohon tunggu...");
                dialogLogout.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                // The session is read fresh from the store here rather than from the field, and
                // the device id comes from PDAMHelpers on each call.
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("username", nip);
                postParams.put("session", PDAMHelpers.SF_GetValue(HomeActivity.this,"SESSION"));
                postParams.put("deviceId", PDAMHelpers.getDeviceId(getApplicationContext()));

                PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST,PDAMConstants.URL_PUBLIC+"logOutNew", postParams,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                Log.d("HASIL_LOGOUT",response.toString());

                                try {
                                    // The reply must hold a "response" object with a "success"
                                    // key; a missing key throws JSONException, handled below by
                                    // dismissing the dialog while keeping the user logged in.
                                    JSONObject jsonObject = response.getJSONObject("response");
                                    String Logout = jsonObject.getString("success");
                                    // Only "1", in any letter case, counts as success; any other
                                    // value leaves every stored value unchanged.
                                    if (Logout.equalsIgnoreCase("1")){

                                        // These keys are blanked and LOGIN set to "0", so onCreate
                                        // finishes at once on the next launch; PARAM_INTRO is set
                                        // to "1" in the same step.
                                        PDAMHelpers.SF_SetValue(HomeActivity.this,"NIP","");
                                        PDAMHelpers.SF_SetValue(HomeActivity.this,"NAMA","");
                                        PDAMHelpers.SF_SetValue(HomeActivity.this,"KODE_JABATAN","");
                                        PDAMHelpers.SF_SetValue(HomeActivity.this,"NAMA_JABATAN","");
                                        PDAMHelpers.SF_SetValue(HomeActivity.this,"EMAIL","");
                                        PDAMHelpers.SF_SetValue(HomeActivity.this,"LOGIN","0");
                                        PDAMHelpers.SF_SetValue(HomeActivity.this,"SESSION","");
                                        PDAMHelpers.SF_SetValue(HomeActivity.this,"PARAM_INTRO","1");

                                        dialogLogout.dismiss();
                                        // The activity closes only after the stored values are
                                        // cleared and the progress dialog is gone.
                                        finish();

                                    }else{

                                        Toast.makeText(HomeActivity.this,"Gagal Logout", Toast.LENGTH_LONG).show();
                                        dialogLogout.dismiss();

                                    }

                                } catch (JSONException e) {

                                    e.printStackTrace();
                                    dialogLogout.dismiss();
                                    Log.d("Errornya Adalah A : ", e.getMessage());

                                }

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Any Volley failure, such as a timeout or no route, lands here; the user
                        // stays logged in and can try logout again.
                        dialogLogout.dismiss();
                        Toast.makeText(HomeActivity.this,"Koneksi internet anda lambat, mohon ulang kembali", Toast.LENGTH_LONG).show();
                        Log.d("Errornya Adalah B : ", volleyError.toString());
                    }

                });

                // Adding request to request queue
                PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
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
