/*
 * Shows a list of displayable entities as list rows or grid cards. Each getView call inflates a
 * new item view, because the recycled view argument is ignored. It dims entities that are unusable
 * offline, marks offline FlexParts with their loading state, and fills the icon from a static
 * bitmap cache, an asynchronous download or the entity's own image bytes.
 */
package com.fenmevio.flexnet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmevio.flexnet.android.FlexPartLoadingStatus;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.Settings;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.dataaccess.ImageDownloaderAsyncTask;
import com.fenmevio.flexnet.dataaccess.SessionGuard;
import com.fenmevio.flexnet.interfaces.IDisplayableEntity;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class EntityAdapter extends BaseAdapter {
	private Context _context;
	private List<IDisplayableEntity> _entities;
	/**
	 * Static, so every adapter shares this cache. Entities are the keys, so lookups depend on
	 * their equals and hashCode. The map is passed to each ImageDownloaderAsyncTask together with
	 * the entity.
	 */
	private static HashMap<IDisplayableEntity, Bitmap> _bitmapsHashMap = new HashMap<>();
	private boolean _isCardView;
	
	public void set_isCardView(boolean value)
	{
		_isCardView = value;
	}
	
	/**
	 * Installs a new empty map, so later lookups miss and the images are downloaded again.
	 */
	public static void clearCache()
	{
		_bitmapsHashMap = new HashMap<>();
	}

	public EntityAdapter(Context context, List<IDisplayableEntity> entities){
		_context = context;
		_entities = entities;
	}
	
	@Override
	public int getCount() {
		// A null entity list gives an empty adapter.
		return _entities != null ? _entities.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return _entities != null ? _entities.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		final IDisplayableEntity entity = _entities.get(pos);
		LayoutInflater inflater = LayoutInflater.from(_context);
		View itemView = inflater.inflate(_isCardView ? R.layout.operation_card_view_item :  R.layout.operation_list_view_item , parent, false);

		if (_isCardView)
		{
			// Makes the card square, using integer division. For example, a 900 px parent, 3
			// columns and 12 px spacing give 900/3 − 12 = 288, so the card is 288×288.
			int cardWidth = parent.getWidth() / _context.getResources().getInteger(R.integer.OperationCardsNumColumns) 
					- _context.getResources().getDimensionPixelSize(R.dimen.OperationGridSpacing);
			itemView.setLayoutParams(new AbsListView.LayoutParams(cardWidth, cardWidth));
		}
		(((TextView)itemView.findViewById(R.id.operation_label))).setText(entity.getName());

		final ImageView imgView = (ImageView)itemView.findViewById(R.id.operation_icon);
		final ImageView offlineImgView = (ImageView)itemView.findViewById(R.id.offline_icon);
		ProgressBar pb = (ProgressBar)itemView.findViewById(R.id.loading_indicator);
		pb.setVisibility(View.INVISIBLE);

		//the item stays enabled only if it is an offline FlexPart or the server is available
		boolean isEnabled = entity.getClass() == FlexPart.class && ((FlexPart)entity).isOffline() ||
				SessionGuard.ServerAvailable.getValue();
		
		boolean isOffline = entity.getClass() == FlexPart.class && ((FlexPart)entity).isOffline();
		if (!isEnabled){
			itemView.setAlpha(0.4f);
			itemView.setOnClickListener(null);
			itemView.setEnabled(false);
		}
		// if isOffline show the offline icon
		if(isOffline){
			offlineImgView.setImageBitmap (BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_offline));
			offlineImgView.setVisibility(View.VISIBLE);
			FlexPartLoadingStatus status = ((FlexPart)entity).getFlexPartLoadingStatus();
			// A FlexPart with no loading status is treated as finished loading.
			status = status == null ? FlexPartLoadingStatus.IS_FINISHED_LOADING : status;
			switch (status){
				// While the FlexPart loads, the spinner replaces the icon and the item cannot be
				// clicked.
				case IS_LOADING:
					pb.setVisibility(View.VISIBLE);
					imgView.setVisibility(View.INVISIBLE);
					itemView.setOnClickListener(null);
					break;
				case FAILED_TO_LOAD:
					offlineImgView.setImageBitmap (BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_error));
					pb.setVisibility(View.GONE);
					break;
				case IS_FINISHED_LOADING:
					offlineImgView.setImageBitmap (BitmapFactory.decodeResource(_context.getResources(), R.drawable.ic_offline));
					pb.setVisibility(View.GONE);
					break;
			}
		}

		// Because && binds tighter than ||, the cache or download path is taken when the URL is
		// non-empty or when there are no image bytes. The byte path runs only when the URL is null
		// or empty and bytes are present.
		if(entity.getImageUrl() != null && !entity.getImageUrl().isEmpty() || entity.getImage() == null){
			// A key mapped to null counts as a cache miss and starts a new download.
			if(_bitmapsHashMap.containsKey(entity) && _bitmapsHashMap.get(entity) != null){
				imgView.setImageBitmap(_bitmapsHashMap.get(entity));
			}
			else{
				// Clears the icon so the new item shows nothing until the download finishes.
				imgView.setImageBitmap(null);
				final URL imageUrl = Utilities.getFullURLFromString(GetImageUrlEncoded(entity.getImageUrl()), false);
				ImageDownloaderAsyncTask imageDownloader = new ImageDownloaderAsyncTask();
				imageDownloader.execute(imgView, imageUrl, _bitmapsHashMap, entity);
			}
		}
		else if(entity.getImage() != null){
			final byte [] image = entity.getImage();
			imgView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		}
		return itemView;
	}

	/**
	 * Removes whichever portal images prefix matches, checking getPortalImagesUrl(true) before
	 * getPortalImagesUrl(false). It then encodes the rest as UTF-8 and adds getPortalImagesUrl()
	 * in front. For example, "dir/my icon.png" becomes "dir/my%20icon.png" after the prefix. A
	 * null URL returns null.
	 */
	private  String GetImageUrlEncoded(String url) {
		if (url == null) return null;
		if (url.startsWith(Settings.getPortalImagesUrl(true)))
			url = url.substring(Settings.getPortalImagesUrl(true).length());
		else if (url.startsWith(Settings.getPortalImagesUrl(false)))
			url = url.substring(Settings.getPortalImagesUrl(false).length());
		try {
			String encoded = URLEncoder.encode(url, "UTF-8");
			// Replace the + with %20 so that spaces are encoded as %20 rather than plus signs, and
			// keep the path separators of subfolders
			String urlWithReplacedEncodedChars = encoded.replace("+", "%20").replace("%2F", "/");
			return Settings.getPortalImagesUrl() + urlWithReplacedEncodedChars;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			return null;
		}
	}
}
