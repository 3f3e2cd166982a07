package com.fenmevio.flexnet.dataaccess;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;

import java.net.URL;
import java.util.List;

/**
 * Downloads the image of each FlexPart so that it can be stored in the local database.
 *
 * The operation on background thread downloads each flexPart's image, stores it in a byte array and
 * then sends the list to addFlexPartList so that each flexPart is persisted to local database.
 * If any flexPart has no valid image URL, the result is null.
 *
 * Current implementation depends on Android Version
 * Android version 19+ reads the image bytes from the input stream
 * Android version 18 and lower encodes the downloaded Bitmap
 */
public class FlexPartSaverAsyncTask extends AsyncTask<Object, Integer, List<FlexPart>>
{
    private  OnFlexPartSavedListener _onFlexPartSavedListener;

    public FlexPartSaverAsyncTask(OnFlexPartSavedListener onFlexPartSavedListener)
    {
        _onFlexPartSavedListener = onFlexPartSavedListener;
    }

    /**
     * params[0] must be the List<FlexPart>. Each part's image is set in place, and the same list
     * is returned.
     */
    @Override
    protected List<FlexPart> doInBackground(Object... params)
    {
        List<FlexPart> flexParts = (List<FlexPart>)params[0];

        byte[] image;
        for (FlexPart flexPart : flexParts)
        {
            URL fullUrl = Utilities.getFullURLFromString(flexPart.getImageUrl(), false);
            // One unusable URL aborts the whole batch with null, even though earlier parts already
            // carry their downloaded images.
            if (fullUrl == null || TextUtils.isEmpty(fullUrl.getHost()))
                return null;

            // KITKAT is API 19, so API 19 and above take the stream path.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                //Get Image as Streams and write to byte array
                image = Utilities.getBytesFromInputStream(Utilities.getInputStreamFromURL(fullUrl));
            }
            else
            {
                image = Utilities.encodeBitmap(Utilities.getBitmapFromURL(fullUrl));
            }

            // Parts always get a non-null array. A failed download gives a length of 0.
            if(image == null) //in case that the image could not be obtained, array is left empty
                image = new byte[0];

            flexPart.setImage(image);
        }

        return flexParts;
    }

    /**
     * Runs on the UI thread, and also receives null when the batch was aborted.
     */
    @Override
    protected void onPostExecute(List<FlexPart> result)
    {
        FlexNetRepository repo = new FlexNetRepository();
        repo.addFlexPartList(result, ApplicationSettings.getInstance().getUserUuid(), _onFlexPartSavedListener);
    }
}
