/*
 * Checks the request and upload helpers under Robolectric. The first test covers PDAMRequest's
 * URL-encoded UTF-8 form body and its JSON reply parsing, including a non-JSON reply. The second
 * covers PDAMHelpers' whole-kilobyte file size and its lower-case extension type.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The helper rules the app's requests and uploads rest on. */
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
        PDAMRequest request = new PDAMRequest(Request.Method.POST, "http://127.0.0.1/x", params, null, null);

        assertTrue(request.getBodyContentType().startsWith("application/x-www-form-urlencoded"));
        assertTrue(request.getBodyContentType().contains("UTF-8"));
        String body = new String(request.getBody(), StandardCharsets.UTF_8);
        // The fields are compared as a set because HashMap order is not fixed. Encoding turns "&"
        // into %26, a space into + and é into its UTF-8 bytes %C3%A9.
        assertEquals(new HashSet<>(Arrays.asList("nip=10001", "perihal=Rapat+%26+Evaluasi+%C3%A9")),
                new HashSet<>(Arrays.asList(body.split("&"))));

        // The body is decoded as UTF-8, so "é" comes back intact in the parsed JSON.
        Response<JSONObject> ok = request.parseNetworkResponse(reply("{\"response\":{\"success\":\"1\",\"nama\":\"Budi é\"}}"));
        assertTrue(ok.isSuccess());
        assertEquals("Budi é", ok.result.getJSONObject("response").getString("nama"));

        // A non-JSON body yields a failed Response carrying a ParseError instead of throwing.
        Response<JSONObject> bad = request.parseNetworkResponse(reply("<html>error</html>"));
        assertFalse(bad.isSuccess());
        assertTrue(bad.error instanceof ParseError);
    }

    @Test
    public void fileSizeIsInWholeKilobytesAndTheTypeIsTheLowerCaseExtension() throws Exception {
        File file = tmp.newFile("Laporan.Akhir.PDF");
        Files.write(file.toPath(), new byte[3000]);
        String path = file.getAbsolutePath();

        // 3000 bytes / 1024 = 2.93, truncated to 2.
        assertEquals(2L, PDAMHelpers.GetFileSize(path));
        // Only the last dot counts, and "PDF" is lower-cased; a name with no extension gives "".
        assertEquals("pdf", PDAMHelpers.getMimeType(path));
        assertEquals("", PDAMHelpers.getMimeType("/sdcard/README"));
    }
}
