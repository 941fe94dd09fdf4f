/*
 * Specializes the form request for replies that are one JSON object. A body that is an array, or
 * not JSON at all, reaches the error listener as a ParseError.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * A request that sends params as form fields (UTF-8) and reads a JSON object reply.
 */
public class PDAMRequest extends PDAMFormRequest<JSONObject> {

    public PDAMRequest(int method, String url, HashMap<String, String> params,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    protected JSONObject parse(String json) throws JSONException {
        return new JSONObject(json);
    }
}
