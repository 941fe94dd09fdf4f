package pdam.eoffice.sim.eofficebaru.helpers;

import android.content.Context;
import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The helper rules the app's requests, uploads and preference checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static NetworkResponse reply(String body) {
        return new NetworkResponse(body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requestsPostFormFieldsAndParseJsonReplies() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("nip", "10001");
        params.put("perihal", "Rapat & Evaluasi é");
        final JSONObject[] delivered = new JSONObject[1];
        PDAMRequest request = new PDAMRequest(Request.Method.POST, "http://127.0.0.1/x", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        delivered[0] = response;
                    }
                }, null);

        assertTrue(request.getBodyContentType().startsWith("application/x-www-form-urlencoded"));
        assertTrue(request.getBodyContentType().contains("UTF-8"));
        String body = new String(request.getBody(), StandardCharsets.UTF_8);
        assertEquals(new HashSet<>(Arrays.asList("nip=10001", "perihal=Rapat+%26+Evaluasi+%C3%A9")),
                new HashSet<>(Arrays.asList(body.split("&"))));

        Response<JSONObject> ok = request.parseNetworkResponse(reply("{\"response\":{\"success\":\"1\",\"nama\":\"Budi é\"}}"));
        assertTrue(ok.isSuccess());
        assertEquals("Budi é", ok.result.getJSONObject("response").getString("nama"));
        request.deliverResponse(ok.result);
        assertEquals(ok.result, delivered[0]);

        Response<JSONObject> bad = request.parseNetworkResponse(reply("<html>error</html>"));
        assertFalse(bad.isSuccess());
        assertTrue(bad.error instanceof ParseError);

        PDAMRequestArray arrayRequest = new PDAMRequestArray(Request.Method.POST, "http://127.0.0.1/y", params, null, null);
        assertEquals(body, new String(arrayRequest.getBody(), StandardCharsets.UTF_8));
        Response<JSONArray> list = arrayRequest.parseNetworkResponse(reply("[{\"key_id\":\"K1\"},{\"key_id\":\"K2\"}]"));
        assertTrue(list.isSuccess());
        assertEquals("K2", list.result.getJSONObject(1).getString("key_id"));
        Response<JSONArray> notArray = arrayRequest.parseNetworkResponse(reply("{\"response\":{}}"));
        assertTrue(notArray.error instanceof ParseError);
    }

    @Test
    public void fileHelpersGiveKbBareExtensionNameAndBase64() throws Exception {
        File file = tmp.newFile("Laporan.Akhir.PDF");
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        String path = file.getAbsolutePath();

        assertEquals(2L, PDAMHelpers.GetFileSize(path));
        assertEquals("pdf", PDAMHelpers.getMimeType(path));
        assertEquals("jpg", PDAMHelpers.getMimeType("http://127.0.0.1/kegiatan/10001_5.jpg"));
        assertEquals("", PDAMHelpers.getMimeType("/sdcard/README"));
        assertEquals("Laporan.Akhir.PDF", PDAMHelpers.getFileName(path));
        assertArrayEquals(bytes, Base64.decode(PDAMHelpers.convertFileToByteArray(path), Base64.NO_WRAP));
    }

    @Test
    public void preferencesGiveEmptyTextForUnsetKeys() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", PDAMHelpers.SF_GetValue(context, "NEVER_SET"));
        PDAMHelpers.SF_SetValue(context, PDAMConstants.REFRESH_STATUS, "1");
        assertEquals("1", PDAMHelpers.SF_GetValue(context, PDAMConstants.REFRESH_STATUS));
    }
}
