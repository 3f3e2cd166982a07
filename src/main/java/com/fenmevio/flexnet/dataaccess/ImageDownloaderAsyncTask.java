/*
 * Downloads a Bitmap in the background and delivers it on the main thread. execute takes four
 * positional arguments: an ImageView, a URL, a map and a cache key. The result is stored in the
 * map under the key when both are given, even if it is null. It is shown in the view only when it
 * is non-null, and it is passed to the callback whenever one exists.
 */
package com.fenmevio.flexnet.dataaccess;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.fenmevio.flexnet.android.IAction;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.interfaces.IDisplayableEntity;

import java.net.URL;
import java.util.HashMap;

public class ImageDownloaderAsyncTask extends AsyncTask<Object, Integer, Bitmap>
{
	ImageView _imageView;
	HashMap<IDisplayableEntity, Bitmap> _hashmap;
	IDisplayableEntity _key;
	private IAction<Bitmap> _callback;
	
	public ImageDownloaderAsyncTask(){
		
	}
	
	public ImageDownloaderAsyncTask(IAction<Bitmap> callback){
		_callback = callback;
	}
	
	@Override
	protected Bitmap doInBackground(Object... params)
	{
		_imageView = (ImageView) params[0];
		URL url = (URL) params[1];
		_hashmap = (HashMap<IDisplayableEntity, Bitmap>) params[2];
		_key = (IDisplayableEntity) params[3];
		
		// A missing URL or one without a host yields null with no network access.
		if (url == null || TextUtils.isEmpty(url.getHost()))
			return null;
		
		return Utilities.getBitmapFromURL(url);
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		// If both has some value
		if (_hashmap != null & _key != null)
		{
			_hashmap.put(_key, result);
		}
		
		if (result != null && _imageView != null)
		{
			_imageView.setImageBitmap(result);
		}
		
		if(_callback != null){
			_callback.execute(result);
		}
	}
}
