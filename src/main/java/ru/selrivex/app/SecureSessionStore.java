package ru.selrivex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Keeps the signed-in session in app-private preferences, so that the messaging service and the
 * notification actions work without the web app.
 */
@CapacitorPlugin(name = "SecureSession")
public class SecureSessionStore extends Plugin {
    private static final String PREFS = "secure_session";
    private static final String API_URL = "apiUrl";
    private static final String TOKEN = "token";
    private static final String PRIVATE_KEY = "privateKey";

    @PluginMethod
    public void save(PluginCall call) {
        prefs(getContext()).edit()
            .putString(API_URL, call.getString(API_URL))
            .putString(TOKEN, call.getString(TOKEN))
            .putString(PRIVATE_KEY, call.getString(PRIVATE_KEY))
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        prefs(getContext()).edit().clear().apply();
        call.resolve();
    }

    static String apiUrl(Context context) {
        return prefs(context).getString(API_URL, null);
    }

    static String token(Context context) {
        return prefs(context).getString(TOKEN, null);
    }

    /**
     * The PKCS#8 key, Base64 as WebCrypto exports "pkcs8". Null when none is saved; a key that
     * cannot be read throws.
     */
    static PrivateKey privateKey(Context context) throws GeneralSecurityException {
        String key = prefs(context).getString(PRIVATE_KEY, null);
        if (key == null || key.isEmpty()) return null;
        return KeyFactory.getInstance("EC")
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
