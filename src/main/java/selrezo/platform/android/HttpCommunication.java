/*
 * Sends HTTP requests (a file upload, a raw-byte POST, a form POST and a GET), each through a new
 * DefaultHttpClient, and wraps each response in ResponseWrapper. ResponseWrapper reads the
 * response entity on first use and caches both the bytes and the decoded text. streamToString is
 * shared: the wrapper uses it to decode its cached bytes, and callers can apply it to the stream
 * returned by getInputstreamFromUrl. The variadic header and parameter arrays are read as
 * alternating name and value pairs.
 */
package selrezo.platform.android;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.FileEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class HttpCommunication
{
    public static ResponseWrapper uploadFile(File file, String contentType, String uploadUrl, String... headers) throws Exception
    {
        HttpClient httpClient = new DefaultHttpClient();
        // The URI constructor throws URISyntaxException for malformed input such as an unescaped
        // space; getRequest instead replaces spaces before building its request.
        HttpPost httpPost = new HttpPost(new URI(uploadUrl));

        FileEntity entity = new FileEntity(file, contentType);
        httpPost.setEntity(entity);

        if (headers != null)
        {
            // Headers are consumed in name, value pairs. An odd-length array fails on its last
            // name: three strings add one header, then reading index 3 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < headers.length; i += 2)
            {
                httpPost.addHeader(headers[i], headers[i + 1]);
            }
        }

        HttpResponse httpResponse = httpClient.execute(httpPost);

        return new ResponseWrapper(httpResponse);
    }

    public static ResponseWrapper postRequest(String uploadUrl, byte[] body) throws IOException
    {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(uploadUrl);

        ByteArrayEntity entity = new ByteArrayEntity(body);
        httpPost.setEntity(entity);

        HttpResponse httpResponse = httpClient.execute(httpPost);

        return new ResponseWrapper(httpResponse);
    }

    public static ResponseWrapper postRequest(String uploadUrl, String... parameters) throws IOException
    {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(uploadUrl);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        // A null parameter array leaves the list empty, so the request is sent with an empty form
        // body.
        if (parameters != null)
        {
            for (int i = 0; i < parameters.length; i += 2)
            {
                nvps.add(new BasicNameValuePair(parameters[i], parameters[i + 1]));
            }
        }

        // The pairs are URL-encoded as a form body, so "a","1","b","2" is sent as a=1&b=2.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps));

        HttpResponse httpResponse = httpClient.execute(httpPost);

        return new ResponseWrapper(httpResponse);
    }

    public static ResponseWrapper getRequest(String requestUrl) throws IOException
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Only spaces are percent-encoded ("a b" becomes "a%20b"), and all other characters are
        // passed through unchanged.
        HttpGet httpGet = new HttpGet(requestUrl.replaceAll(" ", "%20"));
        HttpResponse httpResponse = httpClient.execute(httpGet);

        return new ResponseWrapper(httpResponse);
    }

    public static InputStream getInputstreamFromUrl(String requestUrl)
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try
        {
            HttpGet httpGet = new HttpGet(requestUrl.replaceAll(" ", "%20"));
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Only status 200 returns a stream. Any other status, or any exception, ends in null,
            // so callers must check for null. The returned stream is left open for the caller to
            // read and close.
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                HttpEntity httpEntity = httpResponse.getEntity();

                return httpEntity.getContent();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static String streamToString(InputStream stream, String charset) throws IOException
    {
        if (stream == null)
        {
            return null;
        }

        BufferedReader bufferedReader;

        // A null charset falls back to the platform default charset.
        if (charset == null)
        {
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
        }
        else
        {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    stream, charset));
        }

        StringBuilder result = new StringBuilder();

        char[] buffer = new char[1024];
        int read;

        // Reads in chunks of up to 1024 characters until end of stream; the stream is not closed
        // here.
        while ((read = bufferedReader.read(buffer)) != -1)
        {
            result.append(buffer, 0, read);
        }

        return result.toString();
    }

    public static class ResponseWrapper
    {
        private HttpResponse mRes;
        /**
         * A null cache means either not yet read or a failed read, so a failed read is tried again
         * on the next call.
         */
        private byte[] mRawBody = null;
        private String mBodyString = null;

        public ResponseWrapper(HttpResponse httpResponse)
        {
            if (httpResponse == null)
            {
                throw new InvalidParameterException("Parameter httpResponse must not be null");
            }

            this.mRes = httpResponse;
        }

        public int statusCode()
        {
            return mRes.getStatusLine().getStatusCode();
        }

        public String statusMessage()
        {
            return mRes.getStatusLine().getReasonPhrase();
        }

        /**
         * Builds the text from rawBody(), so calling body() first also fills the byte cache.
         */
        public String body()
        {
            if (mBodyString != null)
            {
                return mBodyString;
            }

            byte[] rawBody = rawBody();

            if (rawBody == null)
            {
                return null;
            }

            ByteArrayInputStream inputStream = new ByteArrayInputStream(rawBody);

            try
            {
                // Decodes with the platform default charset, because null is passed as the
                // charset.
                mBodyString = streamToString(inputStream, null);
                inputStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mBodyString = null;
            }

            return mBodyString;
        }

        public byte[] rawBody()
        {
            if (mRawBody != null)
            {
                return mRawBody;
            }

            // The bytes are cached once they are read, so later calls to rawBody() or body() do
            // not read the entity content again.
            HttpEntity httpEntity = mRes.getEntity();
            if (httpEntity != null)
            {
                // Try-with-resources closes the content stream even when a read fails.
                try (InputStream inputStream = httpEntity.getContent())
                {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int read;
                    byte[] data = new byte[1024];

                    while ((read = inputStream.read(data)) != -1)
                    {
                        buffer.write(data, 0, read);
                    }

                    buffer.flush();

                    mRawBody = buffer.toByteArray();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    mRawBody = null;
                }
            }


            // Returns null when the response has no entity or reading it failed.
            return mRawBody;
        }
    }
}
