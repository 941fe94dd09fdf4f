/*
 * Reads a stored LOGIN value and, when it is "1", hands off to HomeActivity before any view
 * exists. Otherwise it binds the form, and each tap runs login, which checks the two fields and
 * posts them with the device id through the shared Volley queue. The reply arrives in one of two
 * callbacks. Both restore the button first. Only a reply whose success is "1" writes the session
 * values and leaves, and every other outcome shows a toast so the user can try again.
 */
package pdam.eoffice.sim.eofficebaru;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pdam.eoffice.sim.eofficebaru.helpers.PDAMAppController;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMConstants;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMHelpers;
import pdam.eoffice.sim.eofficebaru.helpers.PDAMRequest;

/**
 * Login with NIP and password (POST login). On success it stores the profile keys that
 * HomeActivity and logout read, sets LOGIN to "1" and opens HomeActivity. When LOGIN is already
 * "1" it goes straight on to HomeActivity.
 */
public class LoginPage extends AppCompatActivity {

    /**
     * These stay null when onCreate returns early through bukaHome, which is harmless because no
     * click listener is attached in that case.
     */
    EditText edNip, edPassword;
    Button btnLogin;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check runs before setContentView, so with a stored login the layout is never
        // inflated.
        if (PDAMHelpers.SF_GetValue(this, "LOGIN").equalsIgnoreCase("1")) {
            bukaHome();
            // Without this return the code would go on binding views for an activity that is
            // already finishing.
            return;
        }

        setContentView(R.layout.activity_login_page);

        edNip = (EditText) findViewById(R.id.edNip);
        edPassword = (EditText) findViewById(R.id.edPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void bukaHome() {
        startActivity(new Intent(LoginPage.this, HomeActivity.class));
        // finish removes this screen from the back stack, so Back from HomeActivity does not
        // return to the form.
        finish();
    }

    /**
     * Disabling the button while a request is in flight keeps a second tap from queueing a
     * duplicate login, and every callback path calls this with false.
     */
    private void tungguServer(boolean tunggu) {
        progressBar.setVisibility(tunggu ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!tunggu);
    }

    private void login() {
        String nip = edNip.getText().toString();
        String password = edPassword.getText().toString();

        // Only empty strings are rejected, so input made only of spaces is sent to the server
        // unchanged.
        if (nip.length() == 0 || password.length() == 0) {
            Toast.makeText(LoginPage.this, "NIP dan password harus diisi", Toast.LENGTH_SHORT).show();
            return;
        }

        // The variable is final because the success callback stores the same value under IMEI, so
        // the saved id matches the one the server received.
        final String deviceId = PDAMHelpers.getDeviceId(getApplicationContext());
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("username", nip);
        postParams.put("password", password);
        postParams.put("deviceId", deviceId);

        tungguServer(true);
        PDAMRequest jsonObjReq = new PDAMRequest(Request.Method.POST, PDAMConstants.URL_PUBLIC + "login", postParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // This runs before any parsing, so the button comes back even when the
                        // reply is malformed and the catch below fires.
                        tungguServer(false);
                        try {
                            JSONObject respon = response.getJSONObject("response");
                            // A reply missing "response", "success" or any profile key throws
                            // JSONException, and the catch handles it with the same toast as a
                            // network error.
                            if (respon.getString("success").equalsIgnoreCase("1")) {
                                PDAMHelpers.SF_SetValue(LoginPage.this, "NIP", respon.getString("nip"));
                                PDAMHelpers.SF_SetValue(LoginPage.this, "NAMA", respon.getString("nama"));
                                PDAMHelpers.SF_SetValue(LoginPage.this, "NAMA_JABATAN", respon.getString("nama_jabatan"));
                                PDAMHelpers.SF_SetValue(LoginPage.this, "KODE_JABATAN", respon.getString("kode_jabatan"));
                                PDAMHelpers.SF_SetValue(LoginPage.this, "EMAIL", respon.getString("email"));
                                PDAMHelpers.SF_SetValue(LoginPage.this, "SESSION", respon.getString("session"));
                                PDAMHelpers.SF_SetValue(LoginPage.this, "BAGIAN", respon.getString("bagian"));
                                PDAMHelpers.SF_SetValue(LoginPage.this, "IMEI", deviceId);
                                // LOGIN is written last, so if a getString above throws partway
                                // through, the keys already written stay stored but LOGIN stays
                                // unset and the next start shows the form again.
                                PDAMHelpers.SF_SetValue(LoginPage.this, "LOGIN", "1");
                                bukaHome();
                            } else {
                                // A refused login shows the server's own message rather than a
                                // fixed text.
                                Toast.makeText(LoginPage.this, respon.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.d("Errornya Adalah A : ", e.getMessage());
                            Toast.makeText(LoginPage.this, "Gagal terhubung dengan server. Mohon ulangi lagi", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                tungguServer(false);
                Log.d("Errornya Adalah B : ", volleyError.toString());
                Toast.makeText(LoginPage.this, "Gagal terhubung dengan server. Mohon ulangi lagi", Toast.LENGTH_LONG).show();
            }
        });
        // The request is only queued here, and Volley delivers the callbacks later on the main
        // thread, so both can touch views directly.
        PDAMAppController.getInstance().addToRequestQueue(jsonObjReq);
    }
}
