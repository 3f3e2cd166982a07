/*
 * Asks a server for its information through two URLs at once, the new-API and old-API forms from
 * Settings.getServerInfo. Both requests share one HttpRequestHelper and one error callback. Each
 * reply handler checks IsSuccess, and a success cancels the other request before the listener gets
 * the ServerInformation. _isFirstResponseReceived makes the first failure of any kind silent and
 * reports the second, so the listener hears of an error only when both requests fail.
 */
package com.fenmevio.flexnet.dataaccess;

import android.os.AsyncTask;

import com.fenmevio.flexnet.bussinesslogic.ServerInformation;
import com.fenmevio.flexnet.bussinesslogic.Settings;
import com.fenmevio.flexnet.interfaces.IServerRepository;
import com.fenmevio.flexnet.interfaces.OnServerInfoResultListener;

import org.json.JSONObject;

public class ServerRepository extends BaseRepository<OnServerInfoResultListener> implements IServerRepository
{

	private boolean _isFirstResponseReceived;
	private HttpRequestHelper requestHelper;
	private AsyncTask<?, ?, ?> lastNewApiTask;
	private AsyncTask<?, ?, ?> lastOldApiTask;
	
	public ServerRepository(OnServerInfoResultListener context)
	{
		super(context);
		requestHelper = new HttpRequestHelper(this, "onNoConnectionWithServerResponse");
	}

	@Override
	public AsyncTask<?, ?, ?>[] getServerInfo(String server)
	{
		// Cancelling the earlier pair keeps replies for a previous server from consuming the
		// freshly reset flag.
		if (lastNewApiTask != null) lastNewApiTask.cancel(true);		
		if (lastOldApiTask != null) lastOldApiTask.cancel(true);
		
		_isFirstResponseReceived = false;
		
		String newServerUrl = Settings.getServerInfo(server, true);
		// newRequest clears the helper's parameters and callback, so the first task must be
		// started before the second request is set up.
		requestHelper.newRequest(newServerUrl, "onNewApiGetServerInfoResponse");
		lastNewApiTask = requestHelper.execute();
		
		String oldServerUrl = Settings.getServerInfo(server, false);
		requestHelper.newRequest(oldServerUrl, "onOldApiGetServerInfoResponse");
		lastOldApiTask = requestHelper.execute();
		
		return new AsyncTask<?, ?, ?>[] {lastNewApiTask, lastOldApiTask};
	}
	
	public void onNewApiGetServerInfoResponse(String response)
	{
		onGetServerInfoResponse(response, true);
	}
	
	public void onOldApiGetServerInfoResponse(String response)
	{
		onGetServerInfoResponse(response, false);
	}
	
	private void onGetServerInfoResponse(String response, boolean isNewApi)
	{
		JSONObject jobj;
		try
		{
			jobj = super.translateToJSON(response);

			if (!super.isCommunicationSuccessful(jobj))
			{
				String message = super.getErrorMessageFromJSon(jobj);

				// The error is reported only when both API requests have failed
				if (_isFirstResponseReceived)
				{
					_context.onConnectionError(message, true);
				}
				else
				{
					_isFirstResponseReceived = true;
				}
			}
			else
			{
                
                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the other
                // request's reply is not handled as well.
                if(isNewApi)
                    lastOldApiTask.cancel(true);
                else
                    lastNewApiTask.cancel(true);
                
				String apiVersion = jobj.getString("ApiVersion");
				// ThreeDPassportEnabled is optional. A server that does not send it counts as
				// disabled.
				boolean is3DPassportEnabled = false;
				
				if(jobj.has("ThreeDPassportEnabled"))
					is3DPassportEnabled = jobj.getBoolean("ThreeDPassportEnabled");
				
				ServerInformation serverInfo = new ServerInformation(apiVersion, is3DPassportEnabled);

				_context.onGetServerInfoResult(serverInfo);
			}
		}
		catch (Exception e)
		{
			// Parse errors and a null response land here and use the same first-silent,
			// second-reported rule as server errors.
			log.error(e);

			if (_isFirstResponseReceived)
			{
				_context.onConnectionError(e.getMessage(), false);
			}
			else
			{
				_isFirstResponseReceived = true;
			}
		}
	}
	
	/**
	 * Shared by both requests; like the other errors, a lost connection is reported only after
	 * both requests fail.
	 */
	public void onNoConnectionWithServerResponse(String msg)
	{
		if (_isFirstResponseReceived)
			_context.onNoConnectionWithServer(msg);
		else
			_isFirstResponseReceived = true;
	}
}
