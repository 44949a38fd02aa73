/*
 * Keeps a list of test methods (number, version, name, citation form) parsed from JSON and looks
 * them up by number and version. The constructor takes JSON cached in SharedPreferences, seeding
 * that cache from the bundled methods.json asset on first use, and parses it into the shared list.
 * It then queues a download whose result replaces the list once it parses into at least one entry.
 * Lookups and replacements are synchronized on the controller, so a lookup sees either the old
 * list or the complete new one.
 */
package de.nordezo.lovibond;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestMethodController {

    private static final String KEY_TEST_METHODS_JSON = "test.methods.json";
    private static final String METHODS_JSON_URL = "https://downloads.example/methods.json";
    private final Context context;
    private final SharedPreferences prefs;
    private final ArrayList<TestMethod> methods = new ArrayList<>();
    /**
     * One thread shared by every controller, so downloads from several instances run one at a time
     * in submission order.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(1);

    public TestMethodController(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("test.methods", Context.MODE_PRIVATE);

        String json = getJson();

        // A parse failure is only printed and leaves the list empty, but the download below is
        // still queued.
        try {
            fillWithJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns before the download ends, so lookups made right after construction see only the
        // cached or asset data.
        updateFromUrl();
    }

    /**
     * Linear, case-sensitive match on both number and version; with duplicate pairs the first in
     * list order wins, and null is returned when nothing matches.
     */
    public synchronized TestMethod getTestMethod(String method_no, String method_version) {
        for (TestMethod method : methods) {
            if (method.methodNumber.equals(method_no) && method.methodVersion.equals(method_version)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Once the key exists the stored string is returned unchanged; the asset is read only while
     * the key is absent.
     */
    private String getJson() {
        if (prefs.contains(KEY_TEST_METHODS_JSON)) {
            return prefs.getString(KEY_TEST_METHODS_JSON, "[]");
        }

        String fallbackJson = getFallbackAssetsJson();
        // apply() writes asynchronously; the caller gets the same string at once either way.
        prefs.edit().putString(KEY_TEST_METHODS_JSON, fallbackJson).apply();
        return fallbackJson;
    }

    private void updateFromUrl() {
        EXECUTOR_SERVICE.submit(() -> {
            try {
                String json = downloadUrlAsString(METHODS_JSON_URL);
                fillWithJson(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Parses into a separate list first, so a malformed array or an entry missing any of the four
     * keys (getString throws) leaves the current list untouched.
     */
    private synchronized void fillWithJson(String json) throws Exception {
        ArrayList<TestMethod> newMethods = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String method_no = jsonObject.getString("method_no");
            String method_version = jsonObject.getString("method_version");
            String method_name = jsonObject.getString("method_name");
            String citation_form = jsonObject.getString("citation_form");

            TestMethod testMethod = new TestMethod(method_no, method_version, method_name, citation_form);
            newMethods.add(testMethod);
        }

        // An empty array such as "[]" keeps the old entries instead of clearing them.
        if (newMethods.isEmpty()) return;

        methods.clear();
        methods.addAll(newMethods);
    }

    /**
     * Lines are joined without separators; JSON allows raw line breaks only between tokens, so
     * parsing is unaffected. Returns null when the asset cannot be read.
     */
    private String getFallbackAssetsJson() {
        try (InputStream is = context.getAssets().open("methods.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends a GET with 5000 ms connect and read timeouts and returns the body with "\n" after each
     * line; the finally block closes the reader and disconnects even when reading or the status
     * check throws.
     */
    public static String downloadUrlAsString(String urlString) throws Exception {
        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoInput(true);

            int responseCode = urlConnection.getResponseCode();
            // Any status but 200, including redirects and 204, is turned into an exception, which
            // updateFromUrl only prints.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP error code: " + responseCode);
            }

            InputStream inputStream = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            return stringBuilder.toString();

        } finally {
            if (reader != null) {
                reader.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Equality and hashing use all four fields, while getTestMethod matches on number and version
     * alone.
     */
    public static class TestMethod {
        public final String methodNumber;
        public final String methodVersion;
        public final String methodName;
        public final String citationForm;

        public TestMethod(String methodNumber, String methodVersion, String methodName, String citationForm) {
            this.methodNumber = methodNumber;
            this.methodVersion = methodVersion;
            this.methodName = methodName;
            this.citationForm = citationForm;
        }

        @Override
        public String toString() {
            return "TestMethod{" +
                    "methodNumber='" + methodNumber + '\'' +
                    ", methodVersion='" + methodVersion + '\'' +
                    ", methodName='" + methodName + '\'' +
                    ", citationForm='" + citationForm + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TestMethod that = (TestMethod) o;
            return Objects.equals(methodNumber, that.methodNumber) &&
                    Objects.equals(methodVersion, that.methodVersion) &&
                    Objects.equals(methodName, that.methodName) &&
                    Objects.equals(citationForm, that.citationForm);
        }

        @Override
        public int hashCode() {
            return Objects.hash(methodNumber, methodVersion, methodName, citationForm);
        }
    }
}
