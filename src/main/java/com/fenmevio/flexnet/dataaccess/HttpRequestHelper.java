/*
 * Builds a request in steps and starts it as an HttpRequestAsyncTask on the main thread. Callers
 * call newRequest, then addParameter for each pair, then execute or executeWithContext. newRequest
 * clears the parameters and the success callback, so anything added before it is lost. Callback
 * names are resolved on the context object as public methods taking one String; a name that does
 * not resolve is logged and leaves no callback. The error callback is fixed at construction and
 * shared by every request.
 */
package com.fenmevio.flexnet.dataaccess;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.web.HttpContextUtils;

import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.http.protocol.HttpContext;

class HttpRequestHelper {

	protected static Logger log = Logger.getLogger(HttpRequestHelper.class);

	private Object context;
	private String _url;
	private Method callback;
	private Method errorCallback;
	private boolean _isPost;

	private Vector<Pair<String, String>> parameters = new Vector<Pair<String, String>>();

	public HttpRequestHelper(Object context, String errorCallbackName) {
		this.context = context;
		try{
			if (errorCallbackName != null && !"".equals(errorCallbackName)){
				errorCallback = context.getClass().getMethod(errorCallbackName, new Class<?>[] { String.class });
			}

		}catch(Exception e){
			log.error(e);
		}

	}

	void addParameter(String parameterName, String paramterValue) {
		parameters.add(new Pair<String, String>(parameterName, paramterValue));
	}

	void newRequest(String url, String callbackName) {

		newRequest(url, callbackName, false);
	}

	void newRequest(String url, String callbackName, boolean isPost) {
		_url = url;
		_isPost = isPost;
		try {
			callback = null;		//resetting it
			if (callbackName != null && !"".equals(callbackName)) {
				callback = context.getClass().getMethod(callbackName, new Class<?>[] { String.class });
			}
		} catch (Exception e) {
			log.error(e);
		}

		// A new Vector is used rather than clear(), so a task that has already started keeps the
		// parameters it was given.
		parameters = new Vector<Pair<String, String>>();
	}

	AsyncTask<?, ?, ?> execute() {
		return execute(new HttpRequestAsyncTask(null, _isPost));
	}
	
	private AsyncTask<?, ?, ?> execute(final HttpRequestAsyncTask task) {

		Looper looper = Looper.getMainLooper();
		// AsyncTask.execute is called on the main thread. From any other thread the start is
		// posted there, and the task is returned before it has begun.
		if (looper.getThread() == Thread.currentThread()) {
			log.debug("Calling service " + _url);
			task.execute( //
					context, // Activity/Context
					callback, // onPostExecute Method
					errorCallback, // onErrorExecute Method
				 	_url, // URL
					parameters); // Parameters
		} else { // Mark task to be Executed on UI Thread
			log.debug("Switching to UI thread");
			// The request is taken as it is now, so a later newRequest does not change it.
			final String url = _url;
			final Method taskCallback = callback;
			final Vector<Pair<String, String>> taskParameters = parameters;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					log.debug("Calling service " + url);
					task.execute(context, taskCallback, errorCallback, url, taskParameters);
				}
			});
		}

		return task;
	}
	
	AsyncTask<?, ?, ?> executeWithContext() {
		// The HttpContext prepared for the URL is sent with the request, and the task then calls
		// HttpContextUtils.updateCookies for that URL.
		HttpContext httpContext = HttpContextUtils.prepareHttpContext(_url);
		
		return execute(new HttpRequestAsyncTask(httpContext, _isPost));
	}
}
