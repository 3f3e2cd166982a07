/*
 * Runs one HTTP request on a background thread and hands the body to a callback method found by
 * reflection. execute takes five positional arguments: the object the callbacks run on, the
 * success Method, the error Method, the URL and a Vector of name/value pairs. The pairs become a
 * query string for GET or a JSON body for POST. Any exception sets _connectionWithServerError, and
 * onPostExecute then calls the error method with the exception's message instead of the success
 * method.
 */
package com.fenmevio.flexnet.dataaccess;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.web.HttpContextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

class HttpRequestAsyncTask extends AsyncTask<Object, Void, String>
{
    private Object _context;
    private Method _method;
    private Method _noConnectionWithServerMethod;
    private String _url;
    private Vector<Pair<String, String>> _urlParams;
    /**
     * Set only by the catch in doInBackground. It tells onPostExecute that the result string is an
     * exception message, not a server reply.
     */
    private boolean _connectionWithServerError;

    private HttpContext _httpContext;

    private boolean _isPost;

    protected static Logger logger = Logger.getLogger(HttpRequestAsyncTask.class);
    /**
     * Logs once, when the class is loaded, whether loading happened on the main thread.
     */
    static
    {
        logger.debug("HTTP task initialized form UI:" + (Looper.getMainLooper().getThread() == Thread.currentThread()));
    }

    public HttpRequestAsyncTask()
    {
        this(null);
    }

    public HttpRequestAsyncTask(HttpContext httpContext)
    {
        this(httpContext, false);
    }

    public HttpRequestAsyncTask(HttpContext httpContext, boolean isPost)
    {
        _httpContext = httpContext;

        _isPost = isPost;
    }

    protected void onPreExecute()
    {
        _connectionWithServerError = false;
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... params)
    {
        try
        {
            // A wrong count or type of arguments throws here and is reported through the error
            // method, like a network failure.
            _context = params[0];
            _method = (Method) params[1];
            _noConnectionWithServerMethod = (Method) params[2];
            _url = params[3].toString();
            _urlParams = (Vector<Pair<String, String>>) params[4];

            HttpClient httpclient = new DefaultHttpClient();

            final HttpParams httpParameters = httpclient.getParams();
            // Both limits are 60000 ms, so a connection attempt and each wait for data may take up
            // to one minute.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);

            HttpUriRequest request;
            if (_isPost)
            {
                request = CreateHttpPost();
            }
            else
            {
                request = CreateHttpGet();
            }

            HttpResponse httpResponse;
            if (_httpContext != null)
            {
                httpResponse = httpclient.execute(request, _httpContext);

                // Runs only when a context was given and a reply arrived, because a failed execute
                // throws before reaching it.
                HttpContextUtils.updateCookies(httpResponse, _url);
            }
            else
            {
                httpResponse = httpclient.execute(request);
            }

            HttpEntity httpEntity = httpResponse.getEntity();

            // With no entity the result is null, and the success method then receives null.
            if (httpEntity != null)
            {
                InputStream inputStream = httpEntity.getContent();
                String response = convertStreamToString(inputStream);
                inputStream.close();
                return response;
            }
            else
                return null;
        }
        catch (Exception e)
        {
            _connectionWithServerError = true;
            // getLocalizedMessage can be null, so the error method may receive null as its
            // message.
            return e.getLocalizedMessage();
        }
    }

    @NonNull
    private HttpGet CreateHttpGet()
    {
        StringBuilder sb = new StringBuilder(_url);
        // GET carries the parameters only in the URL built here. No headers or body are set.
        sb.append(Utilities.createUrlParamsString(_urlParams));
        return new HttpGet(sb.toString());
    }

    @NonNull
    private HttpPost CreateHttpPost()
    {
        HttpPost httpPost = new HttpPost(_url);

        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-type", "application/json");

        try
        {
            JSONObject params = new JSONObject();

            // Each pair becomes a string member of one flat JSON object. A repeated name keeps its
            // last value.
            for (Pair<String, String> parameter : _urlParams)
            {
                params.put(parameter.first, parameter.second);
            }
            httpPost.setEntity(new StringEntity(params.toString(), "UTF-8"));

        }
        catch (Exception e)
        {
            // The POST is still returned and sent, possibly without a body.
            logger.error(e);
        }
        return httpPost;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            // When the chosen method is null the result is dropped. Only the error path logs it.
            if (_connectionWithServerError)
            {
                logger.error("Error while connecting to server: " + result);
                if (_noConnectionWithServerMethod != null)
                {
                    invokeHandler(_noConnectionWithServerMethod, result, _url, _urlParams);
                }
            }
            else // Do Normal Request Callback
            {
                if (_method != null)
                {
                    invokeHandler(_method, result, _url, _urlParams);
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    private void invokeHandler(Method method, String result, String url, Vector<Pair<String, String>> _urlParams) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        // A three-parameter handler also receives the URL and the parameter Vector. Any other
        // handler is called with the result alone, so it must take one String.
        if (method.getParameterTypes().length == 3)
        {
            method.invoke(_context, result, url, _urlParams);
        }
        else
            method.invoke(_context, result);
    }

    private static String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            // Lines are rejoined with \n, so a non-empty body ends with a newline and CR LF
            // endings become LF. On IOException the text read so far is returned.
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            logger.error(e);
        }
        return sb.toString();
    }
}
