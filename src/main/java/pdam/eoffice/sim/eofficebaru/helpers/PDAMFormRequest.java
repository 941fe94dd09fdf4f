/*
 * Shared base of the JSON requests. Volley receives the given params as the form body, the reply
 * bytes are decoded with the charset named in the Content-Type header (UTF-8 when none is named),
 * and the text goes to the subclass's parse. Parsing runs on Volley's network thread.
 * deliverResponse then hands the parsed value to the listener on Volley's delivery thread.
 * Subclasses only decide which JSON type the reply text becomes.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends params as form fields (UTF-8) and reads a JSON reply; parse gives the reply's type.
 */
abstract class PDAMFormRequest<T> extends Request<T> {
    private final Response.Listener<T> listener;
    private final HashMap<String, String> params;

    PDAMFormRequest(int method, String url, HashMap<String, String> params,
                    Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
        // A POST reply belongs to its own form fields, so it is never served from the cache.
        setShouldCache(false);
    }

    /** The reply's JSON text as T. */
    protected abstract T parse(String json) throws JSONException;

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the body of POST and PUT requests. A GET request never
        // asks for it.
        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // A body of the wrong shape or invalid JSON becomes a ParseError for the error
            // listener instead of a crash, for example an array sent to PDAMRequest.
            return Response.success(parse(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener makes a fire-and-forget request: the reply is still parsed, then
        // dropped.
        if (listener != null) listener.onResponse(response);
    }
}
