/*
 * Saves a document that a WebView page holds as a blob to a file and opens it in an external
 * viewer. The constructor registers a JavaScript bridge built around this listener on the given
 * WebView. Running readBlobContentScript in that page reads a page variable named documentBlob
 * with FileReader and passes the resulting data URL to the bridge. setMimetype must be called
 * before the content arrives, because the MIME type picks both the file extension and the viewer.
 */
package com.fenmevio.flexnet.bussinesslogic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.fenmevio.flexnet.interfaces.OnLoadResponseListener;
import com.fenmevio.flexnet.web.BlobDocumentLoaderScriptInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BlobDocumentLoader implements OnLoadResponseListener {
    /**
     * Assumes the page defines a global documentBlob; readAsDataURL yields text of the form
     * data:<type>;base64,<payload>.
     */
    public static String readBlobContentScript = "javascript:var reader = new FileReader();\n" +
            "reader.addEventListener('loadend', (e) => {\n" +
            "  window.FenmevioAndroidDocumentLoaderScriptInterface.documentLoaded(reader.result);\n" +
            "});" +
            "reader.readAsDataURL(documentBlob);\n";
    private String mimetype;
    private Context _context;

    public BlobDocumentLoader(Context context, WebView openWindow){
        _context = context;
        // This name must match window.FenmevioAndroidDocumentLoaderScriptInterface in
        // readBlobContentScript.
        openWindow.addJavascriptInterface(new BlobDocumentLoaderScriptInterface(this),"FenmevioAndroidDocumentLoaderScriptInterface");
    }

    @Override
    public void onLoadSuccess(String content) {

        // Keeps the text after the first comma, i.e. the base64 payload. With no comma, indexOf
        // returns -1 and the whole string is kept.
        String dataUrl = content.substring(content.indexOf(',') + 1);

        byte[] decodedData;
        try {
            decodedData = Base64.decode(dataUrl, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            decodedData = null;
        }

        // For example, "application/pdf" gives "pdf" and so ".pdf"; an unknown type gives no
        // extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
        if(extension != null )
            extension = "." + extension;
        else
            extension = "";

        // The name comes from the payload's hash plus the extension, so identical content maps to
        // the same file. createNewFile leaves an existing file in place, and the stream then
        // overwrites it.
        File file = new File(DocumentLoader.externalFilesDir + Integer.toString(dataUrl.hashCode()) + extension);
        try {
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(decodedData);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            // No viewer is started for a missing or partly written file.
            e.printStackTrace();
            return;
        }
        // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimetype);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        _context.startActivity(intent);
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    /**
     * Errors have no effect here.
     */
    @Override
    public void onLoadError(String message) {

    }
}
