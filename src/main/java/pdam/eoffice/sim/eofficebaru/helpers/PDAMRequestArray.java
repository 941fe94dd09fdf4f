/*
 * Specializes the form request for replies that are one JSON array. A body that is an object, or
 * not JSON at all, reaches the error listener as a ParseError.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;

/**
 * A request that sends params as form fields (UTF-8) and reads a JSON array reply.
 */
public class PDAMRequestArray extends PDAMFormRequest<JSONArray> {

    public PDAMRequestArray(int method, String url, HashMap<String, String> params,
                            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    protected JSONArray parse(String json) throws JSONException {
        return new JSONArray(json);
    }
}
