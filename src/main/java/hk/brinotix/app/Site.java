/*
 * Chooses and holds the server base address the app talks to, picking among a build-configured
 * address and two hosted ones, and checks incoming links against it. The shared volatile home is
 * set by select, which restore drives from saved preferences ("choice", or "last" while drafts are
 * pending); remember and opened write those preferences. discovery asks the server's
 * api/connection-mode endpoint for a suggested mode without changing home. request and post build
 * HTTP calls under home's api/ path with cookie and Origin headers, while same, official,
 * shareAddress and checkoutAddress decide which URIs are accepted.
 */
package hk.brinotix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Site {
    /**
     * Base for the "ip" mode; discovery also probes it as a fallback, and official accepts its
     * host.
     */
    private static final String IP = BuildInfo.HOME;
    private static final String DOMAIN = "https://primary.example/cantonese/";
    private static final String COM_APEX = "https://secondary.example/cantonese/";
    private static final String COM_WWW = "https://www.secondary.example/cantonese/";
    /**
     * Volatile so a base chosen on one thread is seen by readers on others; origin, mode, same and
     * post all read it.
     */
    static volatile Uri home = Uri.parse(IP);
    static Uri origin() {
        Uri base = home;
        return Uri.parse(base.getScheme()+"://"+base.getEncodedAuthority());
    }
    /**
     * Only https links pass. For Stripe the text after the last slash of the path must match, so
     * /c/pay/cs_test_abc123 yields cs_test_abc123. For Payhip the path must be exactly /buy and
     * both the link and metadata[gsj_ref] parameters must be present. Hosts compare without case,
     * but the authority includes any port, so an explicit port fails.
     */
    static boolean checkoutAddress(Uri link) {
        if (link == null || !"https".equals(link.getScheme())) return false;
        String host = link.getEncodedAuthority();
        String path = link.getEncodedPath();
        if ("checkout.stripe.com".equalsIgnoreCase(host) && path != null) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            return id.matches("cs_(?:live|test)_[a-zA-Z0-9]{6,200}");
        }
        return "payhip.com".equalsIgnoreCase(host) && "/buy".equals(path)
                && link.getQueryParameter("link") != null
                && link.getQueryParameter("metadata[gsj_ref]") != null;
    }
    /**
     * Maps home back to a mode name by exact string comparison; any base equal to none of the
     * three hosted strings, the IP base included, reports "ip".
     */
    static String mode() {
        if (COM_APEX.equals(home.toString())) return "domain_com_apex";
        if (COM_WWW.equals(home.toString())) return "domain_com";
        if (DOMAIN.equals(home.toString())) return "domain";
        return "ip";
    }
    static boolean validMode(String value) {
        return "ip".equals(value) || "domain".equals(value)
                || "domain_com".equals(value) || "domain_com_apex".equals(value);
    }
    /**
     * Unknown values leave home unchanged; "ip" lands in the default branch.
     */
    static void select(String value) {
        if (!production() || !validMode(value)) return;
        switch (value) {
            case "domain":
                home = Uri.parse(DOMAIN); break;
            case "domain_com":
                home = Uri.parse(COM_WWW); break;
            case "domain_com_apex":
                home = Uri.parse(COM_APEX); break;
            default:
                home = Uri.parse(IP); break;
        }
    }
    static boolean production() {
        return true;
    }
    static boolean official(Uri link) {
        // Compares authority case-sensitively, so an uppercase host or an explicit port is
        // rejected here, unlike same, which ignores case.
        if (link == null || !"https".equals(link.getScheme()) || link.getUserInfo() != null) return false;
        String host = link.getEncodedAuthority();
        return Uri.parse(IP).getEncodedAuthority().equals(host) || "primary.example".equals(host) || "www.primary.example".equals(host)
                || "secondary.example".equals(host) || "www.secondary.example".equals(host);
    }
    /**
     * With no draft database file nothing is waiting. If reading the drafts throws, it reports
     * pending, so restore keeps the last used address.
     */
    static boolean pending(Context context) {
        if (!context.getDatabasePath("recording-drafts.db").exists()) return false;
        try { return Drafts.get(context).pending(); }
        catch (RuntimeException ignored) { return true; }
    }
    static void restore(Context context) {
        // Does nothing while Recorder.active is set, so home is not switched during a recording.
        if (!production() || Recorder.active != null) return;
        SharedPreferences prefs = context.getSharedPreferences("public-access", Context.MODE_PRIVATE);
        String last = prefs.getString("last", "domain");
        // Keep the previously used address while recording drafts are still waiting to be sent.
        select(pending(context) ? last : prefs.getString("choice", "ip"));
    }
    static void remember(Context context, String value) {
        // Invalid values are dropped silently; apply writes in the background.
        if (validMode(value)) context.getSharedPreferences("public-access", Context.MODE_PRIVATE)
                .edit().putString("choice", value).apply();
    }
    /**
     * Saves the current mode as "last", which restore reuses while drafts are pending.
     */
    static void opened(Context context) {
        context.getSharedPreferences("public-access", Context.MODE_PRIVATE)
                .edit().putString("last", mode()).apply();
    }
    /**
     * Probes the current base first; only if that fails and the current base is not IP does it try
     * IP. Returns the suggested mode or null.
     */
    static String discovery() {
        if (!production()) return null;
        String current = home.toString();
        String selected = probe(current);
        if (selected == null && !IP.equals(current)) selected = probe(IP);
        return selected;
    }
    // Asks the server which connection mode to use; null on any failure or oversized reply.
    private static String probe(String base) {
        HttpURLConnection connection = null;
        try {
            // base must end with a slash, as the hosted bases do, for the path to join correctly.
            connection = (HttpURLConnection) new URL(base + "api/connection-mode").openConnection();
            // A redirect is not followed, so a 3xx reply yields null.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(1800);
            connection.setReadTimeout(1800);
            if (connection.getResponseCode() != 200) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[512];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Gives up once the body would pass 2048 bytes: after 1600 bytes, a 512-byte
                    // read makes 2112 and returns null.
                    if (out.size() + count > 2048) return null;
                    out.write(buffer, 0, count);
                }
                // Non-JSON or a missing "mode" key throws and ends in the catch as null.
                String mode = new JSONObject(out.toString("UTF-8")).getString("mode");
                return validMode(mode) ? mode : null;
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
    /**
     * Links on the current home host pass; other hosts must be official. With a query, the path
     * must be /cantonese/ or /cantonese/android and the query exactly ref= plus 16 URL-safe
     * characters. Without one, the path must be /cantonese/s/ plus 88 such characters.
     */
    static boolean shareAddress(Uri link) {
        if (link == null || link.getUserInfo() != null || link.getFragment() != null) return false;
        if (!same(link) && (!production() || !official(link))) return false;
        String path = link.getEncodedPath();
        String query = link.getEncodedQuery();
        if (query != null) return ("/cantonese/".equals(path) || "/cantonese/android".equals(path))
                && query.matches("ref=[A-Za-z0-9_-]{16}");
        return path != null && path.matches("/cantonese/s/[A-Za-z0-9_-]{88}");
    }
    static boolean same(Uri link) {
        return link != null && home.getScheme().equals(link.getScheme())
                && home.getEncodedAuthority().equalsIgnoreCase(link.getEncodedAuthority())
                && link.getUserInfo() == null;
    }
    /**
     * Also needs the decoded path to equal home's, for example /cantonese/.
     */
    static boolean main(Uri link) {
        return same(link) && home.getPath().equals(link.getPath());
    }
    /**
     * Takes alternating keys and values. An odd count reads past the end; that failure, a
     * non-String key, or a JSON error is rethrown as IllegalArgumentException.
     */
    static JSONObject obj(Object... pairs) {
        JSONObject value = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
        return value;
    }
    /**
     * Redirects are off. The caller sets the method and body and must disconnect.
     */
    static HttpURLConnection request(String url, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(7000); c.setReadTimeout(15000);
        c.setRequestProperty("Cookie", cookie); c.setRequestProperty("Origin", origin().toString());
        return c;
    }
    /**
     * Plain calls accept only status 200.
     */
    static JSONObject post(String path, String cookie, JSONObject body) throws Exception {
        return post(path, cookie, body, false);
    }
    /**
     * Sends the install header, so status 202 is also accepted and 400 becomes IOException
     * "invalid".
     */
    static JSONObject requestInvitedSignup(
            String cookie, String email, String installTicket) throws Exception {
        return post("account-mail/activate/request",
                cookie, obj("email", email, "installTicket", installTicket), true);
    }
    private static JSONObject post(String path, String cookie, JSONObject body,
            boolean install) throws Exception {
        HttpURLConnection c = request(home.toString() + "api/" + path, cookie);
        try {
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (install) c.setRequestProperty("X-GSJ-Install", "registration-v1");
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = c.getResponseCode();
            // For example, a 202 is read as success for an install call but throws "HTTP 202" for
            // a plain one.
            if (status != 200 && !(install && status == 202)) { if (install && status == 400) throw new IOException("invalid"); throw new IOException("HTTP " + status); }
            try (InputStream input = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                // A response body over 32768 bytes fails with IOException.
                while ((count = input.read(buffer)) != -1) { out.write(buffer, 0, count); if (out.size() > 32768) throw new IOException(); }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }
}
