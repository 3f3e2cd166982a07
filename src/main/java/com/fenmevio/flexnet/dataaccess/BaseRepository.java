/*
 * Base for repositories that hold a typed listener and a per-class logger, and read server JSON
 * replies whose IsSuccess flag and ErrorMessage text describe the outcome.
 */
package com.fenmevio.flexnet.dataaccess;

import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.interfaces.IBaseRepository;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BaseRepository<TResponseListener> implements IBaseRepository {
	
	TResponseListener _context;
	protected Logger log;
	
	public BaseRepository(TResponseListener context){		
		_context = context;
		log = Logger.getLogger(this.getClass());
	}
	
	/**
	 * Because of the cast, a reply whose top level is not a JSON object throws ClassCastException
	 * rather than JSONException.
	 */
	public JSONObject translateToJSON(String response) throws JSONException{		
		return (JSONObject)new JSONTokener(response).nextValue();
	}

	public boolean isCommunicationSuccessful(JSONObject obj) throws JSONException {
		return obj.getBoolean("IsSuccess");
	}
	
	public String getErrorMessageFromJSon(JSONObject obj) throws JSONException {
		return obj.getString("ErrorMessage");
	}
}
