/*
 * Keeps a static reference to the Application object and builds one Volley RequestQueue lazily, on
 * the first queued request. Every screen and EofficeModel send through addToRequestQueue, so all
 * requests share that queue. getInstance returns null until onCreate has run.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application object; holds the one Volley queue every screen sends its requests through.
 */
public class PDAMAppController extends Application {
    private static PDAMAppController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static PDAMAppController getInstance() {
        return instance;
    }

    /** Queues the request; safe to call from any thread. */
    public synchronized <T> void addToRequestQueue(Request<T> request) {
        // The method is synchronized, so two first calls cannot create two queues.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
