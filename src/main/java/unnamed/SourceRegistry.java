package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Downloads the app's feeds and server files, keeping a copy of each in the app's cache dir.
 * With setDataRefreshed(false) the next openStream serves the cached copy when there is one;
 * with true it downloads again and rewrites the copy. Gzip content (magic bytes 1f 8b) is
 * un-gzipped. Also holds the list of source page URLs saved from the conf feed (getItems).
 * Every URL goes through resolve(), which honours the "pronostics.server" system property.
 */
public class SourceRegistry {
    /** Feeds 1 to 4: conf, pronos (conseils), bookmaker matches, competitions. */
    private static final String[] FEEDS = {
            null,
            "https://tips.example/app/conf.xml",
            "https://tips.example/app/pronos.xml",
            "https://tips.example/app/matchs.xml",
            "https://tips.example/app/competitions.xml"
    };
    private static final String SALT_URL = "https://app.example/pronostics-foot/salt.php";
    private static final String[] HOSTS = {"tips.example", "football-tips.example", "app.example"};
    private static final int TIMEOUT = 30000;

    private final Context context;
    private boolean dataRefreshed = true;
    private List<String> items = new ArrayList<>();

    /**
     * context gives the cache dir (null: the system temp dir).
     */
    public SourceRegistry(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
        refresh();
    }

    public static class Request {
        public final String url;
        public final String cacheFileName;

        public Request(String url) {
            this(url, null);
        }

        public Request(String url, String cacheFileName) {
            this.url = url;
            this.cacheFileName = cacheFileName;
        }
    }

    /**
     * With the system property pronostics.server set (e.g. http://127.0.0.1:8123), an URL on one
     * of the app's hosts, https://HOST/rest, becomes &lt;server&gt;/HOST/rest. Other URLs, and
     * all URLs when the property is unset, are returned unchanged.
     */
    public static String resolve(String url) {
        String server = System.getProperty("pronostics.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        for (String host : HOSTS) {
            String prefix = "https://" + host + "/";
            if (url.startsWith(prefix) || url.equals("https://" + host)) {
                return server.replaceAll("/+$", "") + "/" + url.substring("https://".length());
            }
        }
        return url;
    }

    /**
     * A file name for the cached copy of url.
     */
    public static String cacheKey(String url) {
        return Integer.toHexString(url.hashCode());
    }

    /**
     * The source page URLs saved by AppPreferences.saveSources.
     */
    public static List<String> getSourceUrls() {
        List<String> urls = new ArrayList<>();
        Context context = AnalyticsManager.getInstance().context;
        if (context == null) {
            return urls;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int size = prefs.getInt("sources_size", 0);
        for (int i = 0; i < size; i++) {
            String url = prefs.getString("sources_" + i, null);
            if (url != null && !url.isEmpty()) {
                urls.add(url);
            }
        }
        return urls;
    }

    public void setDataRefreshed(boolean dataRefreshed) {
        this.dataRefreshed = dataRefreshed;
    }

    public int getRemoteTimestamp(int feed) {
        return getRemoteTimestamp(FEEDS[feed]);
    }

    /**
     * The Last-Modified time of url in epoch seconds (HTTP HEAD), or -1 when unknown.
     */
    public int getRemoteTimestamp(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            connection.setRequestMethod("HEAD");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            long lastModified = connection.getHeaderFieldDate("Last-Modified", -1);
            return lastModified < 0 ? -1 : (int) (lastModified / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public InputStream openStream(int feed) throws IOException {
        return openStream(new Request(FEEDS[feed], "feed" + feed + ".xml"));
    }

    public InputStream openStream(Request request) throws IOException {
        return openStream(request, false);
    }

    /**
     * Serves the cached copy when data is not refreshed, else downloads it. With offlineFallback,
     * a failed download falls back to the cached copy when there is one.
     */
    public InputStream openStream(Request request, boolean offlineFallback) throws IOException {
        File file = cacheFile(request);
        if (!dataRefreshed && file.exists() && file.length() > 0) {
            return unzip(new FileInputStream(file));
        }
        try {
            byte[] data = fetch(request.url);
            File tmp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
            return unzip(new ByteArrayInputStream(data));
        } catch (IOException e) {
            if (offlineFallback && file.exists() && file.length() > 0) {
                return unzip(new FileInputStream(file));
            }
            throw e;
        }
    }

    /**
     * The body of url as UTF-8 text, or "" when it cannot be fetched.
     */
    public String download(String url) {
        try {
            return new String(fetch(url), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The salt the server mixes into the encrypted password.
     */
    public String fetchSalt() {
        return download(SALT_URL).trim();
    }

    /**
     * Reloads the source page URLs saved from the conf feed.
     */
    public void refresh() {
        items = getSourceUrls();
    }

    public List<String> getItems() {
        return items;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static InputStream unzip(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        int b1 = buffered.read();
        int b2 = buffered.read();
        buffered.reset();
        if (b1 == 0x1f && b2 == 0x8b) {
            return new GZIPInputStream(buffered);
        }
        return buffered;
    }

    private File cacheFile(Request request) {
        File dir = new File(context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir")), "sources");
        dir.mkdirs();
        String name = request.cacheFileName != null ? request.cacheFileName : cacheKey(request.url);
        return new File(dir, name);
    }
}
