/*
 * WebChromeClient that gives a WebView native dialogs and a media picker. JavaScript confirm and
 * geolocation prompts become AlertDialogs whose buttons or cancel resolve the pending callback.
 * For a file input it stores the page's callback in both FileChooserData holders, prepares photo
 * and video capture intents that write to new files in the public Pictures and Movies folders, and
 * starts a chooser for result under INPUT_FILE_REQUEST_CODE. The holders come from the
 * constructor's caller, so whoever handles that result can read the callback and the capture file
 * paths from them.
 */
package com.fenmevio.flexnet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FlexWebClient extends WebChromeClient{

    /**
     * Must be an Activity, since onShowFileChooser casts it to start the chooser for result.
     */
    private Context context;

    private FileChooserData imageFileChooserData;
    private FileChooserData videoFileChooserData;

    private enum MultimediaType{
        IMAGE,
        VIDEO
    }
    public static final String TAG = FlexWebClient.class.getSimpleName();
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Mutable state shared with the creator: the pending WebView callback, the capture target as a
     * "file:" URI string, and the same target as a File.
     */
    public static class FileChooserData{
        public ValueCallback<Uri[]> mFilePathCallback;
        public String mCameraPhotoPath;
        public File photoFile;

        public FileChooserData(ValueCallback<Uri[]> filePathCallback, String cameraPhotoPath) {
            mFilePathCallback = filePathCallback;
            mCameraPhotoPath = cameraPhotoPath;
            photoFile = null;
        }
    }

    public FlexWebClient(Context context, FileChooserData imageFileChooserData, FileChooserData videoFileChooserData) {
        this.context = context;
        this.imageFileChooserData = imageFileChooserData;
        this.videoFileChooserData = videoFileChooserData;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)  {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                result.cancel();
                            }
                        })
                .create()
                .show();

        // Returning true means this client shows the dialog, and result is resolved by one of the
        // buttons, or cancelled when the dialog is dismissed with back or a tap outside it.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {

        // A callback left from an earlier chooser is completed with null, which WebView treats as
        // a cancelled selection, before the new one is stored.
        if (imageFileChooserData.mFilePathCallback != null) {
            imageFileChooserData.mFilePathCallback.onReceiveValue(null);
        }
        imageFileChooserData.mFilePathCallback = filePathCallback;

        if (videoFileChooserData.mFilePathCallback != null) {
            videoFileChooserData.mFilePathCallback.onReceiveValue(null);
        }
        // The same callback goes into both holders, so either holder can answer the one pending
        // request.
        videoFileChooserData.mFilePathCallback = filePathCallback;

        PackageManager packageManager = context.getPackageManager();
        Intent takePictureIntent = null;
        Intent takeVideoIntent = null;
        // Without any camera both capture intents stay null, setupMultimediaIntent passes null
        // through, and the chooser offers only the content picker.
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        takePictureIntent = setupMultimediaIntent(takePictureIntent, imageFileChooserData, MultimediaType.IMAGE);
        takeVideoIntent = setupMultimediaIntent(takeVideoIntent, videoFileChooserData, MultimediaType.VIDEO);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

        List<Intent> intentList = new ArrayList<>();
        if (takePictureIntent != null) {
            intentList.add(takePictureIntent);
        }
        if (takeVideoIntent != null) {
            intentList.add(takeVideoIntent);
        }
        // Example: with a camera and both files created, extraIntents is [photo capture, video
        // capture], listed alongside the content picker; if only the video file failed, it holds
        // just the photo intent.
        Intent[] extraIntents = new Intent[intentList.size()];
        extraIntents = intentList.toArray(extraIntents);

        final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.choose_file));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);


        ((Activity)context).startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

        // Returning true tells WebView this client now owns filePathCallback and will call
        // onReceiveValue on it.
        return true;
    }

    /**
     * Returns the intent with EXTRA_OUTPUT set to a new file, or null if the file cannot be
     * created; an intent no activity can handle is returned unchanged, with no output file and the
     * holder untouched.
     */
    private Intent setupMultimediaIntent(Intent intent, FileChooserData fileChooserData, MultimediaType multimediaType){
        // Ensure that there's a camera activity to handle the intent
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            fileChooserData.photoFile = null;
            try {
                fileChooserData.photoFile = createMultimediaFile(multimediaType);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "Unable to create multimedia file", ex);
            }
            // Continue only if the File was successfully created
            if (fileChooserData.photoFile != null) {
                // The "file:" prefix makes the stored path a URI string, matching Uri.fromFile
                // below.
                fileChooserData.mCameraPhotoPath = "file:" + fileChooserData.photoFile.getAbsolutePath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(fileChooserData.photoFile));
            } else {
                intent = null;
            }
        }

        return intent;
    }

    private File createMultimediaFile(MultimediaType multimediaType) throws IOException {
        // Create a multimedia file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile inserts random digits between prefix and suffix, giving names like
        // JPEG_yyyyMMdd_HHmmss_<digits>.jpg, so two captures in the same second still get
        // different files.
        String fileName = (multimediaType == MultimediaType.IMAGE ? "JPEG_" : "MP4_") + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(
                multimediaType == MultimediaType.IMAGE ?
                        Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);

        // The return value is ignored; if the folder cannot be made, createTempFile throws
        // IOException, which setupMultimediaIntent catches and logs.
        storageDir.mkdirs();

        return File.createTempFile(
                fileName, /* prefix */
                multimediaType == MultimediaType.IMAGE ? ".jpg" : ".mp4", /* suffix */
                storageDir /* directory */
        );
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        new AlertDialog.Builder(context)
                .setMessage(origin + " wants to use your device location.")
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // invoke(origin, allow, retain) with retain false: the choice is
                                // not remembered, so the page can be prompted again later.
                                callback.invoke(origin, true, false);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                callback.invoke(origin, false, false);
                            }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog with back or a tap outside it counts as a
                                // denial, so the callback is always answered.
                                callback.invoke(origin, false, false);
                            }
                        })
                .create()
                .show();
    }

}
