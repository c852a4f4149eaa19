package at.ralnelio.guides.commons.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import selrezo.platform.android.HttpCommunication;

public class Communication
{
    /**
     * Told about a request's progress: onConnecting before it is sent (the request can be
     * aborted from then on), onConnected once the answer is 200, onConnectionFailed otherwise.
     */
    public interface Listener
    {
        void onConnecting(HttpRequestBase httpRequest);

        void onConnected();

        void onConnectionFailed(int statusCode, String message);
    }

    /**
     * GETs uri with basic auth from a "user:password" string and returns the body. A failed
     * connection, given as status -1, or an answer other than 200 fails with an IOException.
     */
    public static String getRequest(URI uri, String auth, int connectionTimeoutMillis, int socketTimeoutMillis, Listener listener) throws IOException
    {
        HttpGet httpGet = new HttpGet(uri);
        httpGet.setConfig(RequestConfig.custom()
                .setConnectTimeout(connectionTimeoutMillis)
                .setSocketTimeout(socketTimeoutMillis)
                .build());
        if (auth != null)
        {
            httpGet.addHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }

        listener.onConnecting(httpGet);

        HttpResponse httpResponse;
        try
        {
            httpResponse = HttpClients.createDefault().execute(httpGet);
        }
        catch (IOException e)
        {
            listener.onConnectionFailed(-1, e.getMessage());
            throw e;
        }

        HttpCommunication.ResponseWrapper response = new HttpCommunication.ResponseWrapper(httpResponse);
        if (response.statusCode() != 200)
        {
            listener.onConnectionFailed(response.statusCode(), response.statusMessage());
            throw new IOException("GET " + uri + " answered " + response.statusCode() + " " + response.statusMessage());
        }

        listener.onConnected();
        return response.body();
    }

    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
