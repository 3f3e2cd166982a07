/*
 * Tracks an ordered list of open documents and which one is current, and reports every change to
 * registered listeners in registration order. The list and its open and locked flags are static,
 * so all instances share them and they outlive any single activity. The current document, adapter,
 * listeners and context belong to each instance. initModel has to run before documents are added
 * or removed, because both notify its adapter. onResume then replays availability, lock,
 * visibility and the current document through warmUp.
 */
package com.fenmevio.flexnet.android;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fenmevio.flexnet.bussinesslogic.Document;
import com.fenmevio.flexnet.bussinesslogic.DocumentLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DocumentBrowserModel
{
    /**
     * Static: every instance and every activity sees the same list until clearDocuments empties
     * it.
     */
    private static List<Document> _documentList = new LinkedList<Document>();
    private static boolean _documentListOpened = false;
    private static boolean _documentListLocked = false;

    private ArrayList<IDocumentBrowserEventsListener> _listeners = new ArrayList<IDocumentBrowserEventsListener>(); 
    private NotifyProperty<Document> _currentDocument;
    private DocumentListAdapter _documentListAdapter;
    private Activity ctx;

    public DocumentBrowserModel()
    {
        // When the current document changes, the listener refreshes the thumbnail of the document
        // being left, if there was one.
        _currentDocument = new NotifyProperty<Document>(null);
        _currentDocument.addListener(new IPropertyChanged<Document>()
        {
            @Override
            public void valueChanged(Document oldValue, Document newValue)
            {
                if(oldValue != null)
                    oldValue.refreshThumbnail();
            }
        });
    }

    public boolean isOpen()
    {
        return _documentListOpened;
    }
    
    public boolean isLocked()
    {
        return _documentListLocked;
    }
    
    public boolean isAvailable()
    {
        return _documentList.size() > 0;
    }
    
    public boolean isOnDocumentScreen()
    {
        // True only when a document is current and the activity passed to initModel implements
        // IDocumentBrowser.
        return _currentDocument.getValue() != null && this.ctx instanceof IDocumentBrowser;
    }
    
    public Document getCurrentDocument()
    {
        return _currentDocument.getValue();
    }
    
    public void showDocumentList(boolean open)
    {
        // Requests to open an empty list are ignored, and any real change of visibility also
        // clears the lock.
        if(open && _documentList.size() == 0)
            return;
        
        if(_documentListOpened != open)
        {
            setLockState(false);
            
            _documentListOpened = open;
            onDocumentListVisibilityChanged(open, true);
        }
    }
    
    public boolean removeDocument(Document document)
    {
        // Loading is stopped even when the document turns out not to be in the list.
        document.stopWebViewLoading();

        // The index is taken before removal, so afterwards it points at the following document:
        // removing B from [A,B,C] leaves [A,C], the forward search starts at C and the backward
        // search at A.
        int positionInDocumentList = _documentList.indexOf(document);

        if(!_documentList.remove(document))
            return false;

        DocumentLoader.removeFromDocumentCache(document);
        onDocumentRemoved(document);

        // When the list becomes empty, listeners are told to hide it and that no documents are
        // available.
        if(_documentList.size() == 0)
        {
            onDocumentListVisibilityChanged(false, true);
            onDocumentListAvailabilityChanged(false);
        }

        _documentListAdapter.notifyDataSetChanged();

        // A replacement is chosen only when the removed document was the one being shown; external
        // documents are skipped in both directions.
        if(isOnDocumentScreen() && document == getCurrentDocument())
        {
            if(_documentList.size() > 0)
            {
                for(int i = positionInDocumentList; i < _documentList.size() ; i++)
                {
                    Document doc = _documentList.get(i);
                    if(!doc.isExternal())
                    {
                        openDocument(doc);
                        return true;
                    }
                }

                for(int i = positionInDocumentList - 1; i >= 0 ; i--)
                {
                    Document doc = _documentList.get(i);
                    if(!doc.isExternal())
                    {
                        openDocument(doc);
                        return true;
                    }
                }
            }

            // No internal document is left to show, so the current document is cleared and
            // listeners are asked to close the browser.
            _currentDocument.setValue(null);
            onCloseDocumentBrowser();
        }

        return true;
    }
    
    public void openDocument(Document document)
    {
        if(document == null)
            return;
        
        // External documents go to another app and never become current.
        if(document.isExternal())
        {
            DocumentLoader.openInExternalApp(document);

            return;
        }

        _currentDocument.setValue(document);
        onOpenDocument(document);
    }
    
    public void setLockState(boolean locked)
    {
        if(locked != _documentListLocked)
        {
            _documentListLocked = locked;

            onDocumentListLockChanged(locked);
        }
    }

    public void closeDocumentView()
    {
        _currentDocument.setValue(null);
        onCloseDocumentBrowser();
        
        // A locked list stays visible after the document view closes.
        if(!isLocked()) // Hide document list
            onDocumentListVisibilityChanged(false, true);
    }

    public void initModel(Activity ctx, int itemViewResource, ListView list)
    {
        this.ctx = ctx;
        
        if(_documentList == null)
            _documentList = new LinkedList<Document>();
    
        _documentListAdapter = new DocumentListAdapter(ctx, itemViewResource, _documentList, list);
        list.setAdapter(_documentListAdapter);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setCacheColorHint(0);
    }
    
    public void onResume(boolean isMaster)
    {
        // The adapter's event broker is bound on resume; deinitialize unbinds it.
        _documentListAdapter.setDocumentEventBroker(this);
        warmUp(isMaster);
    }
    
    public void deinitialize()
    {
        if(_documentListAdapter != null)
            _documentListAdapter.setDocumentEventBroker(null);
    }

    public void addDocument(Document document)
    {
        // Documents are unique by URL; a second add with the same URL is ignored without notifying
        // anyone.
        if(hasDocument(document.getUrl()))
            return;
        
        _documentList.add(document);

        _documentListAdapter.notifyDataSetChanged();
        
        onDocumentListAvailabilityChanged(true);
    }
    
    /**
     * Static reset of the shared list and flags; it notifies no listener and touches no adapter.
     */
    public static void clearDocuments()
    {
        DocumentLoader.cleanDocumentCache();
        
        if(_documentList != null)
            _documentList.clear();

        _documentListOpened = false;
        _documentListLocked = false;
    }

    public void clearOfflineDocuments()
    {
        // Iterates over a copy because removeDocument changes the shared list.
        LinkedList<Document> documentList = new LinkedList<Document>(_documentList);

        for (Document document : documentList)
        {
            // Only documents whose URL starts with "blob" are removed, each one through the full
            // removeDocument path.
            if(document.getUrl().startsWith("blob"))
                removeDocument(document);
        }
    }

    public boolean hasDocument(String url)
    {
        return getDocument(url) != null;
    }

    public Document getDocument(String url)
    {
        // Linear search; the first document whose URL equals the argument wins.
        for(Document doc : _documentList)
            if(doc.getUrl().equals(url))
                return doc;
        return null;
    }


    public void warmUp(boolean isMaster)
    {
        onDocumentListAvailabilityChanged(_documentList.size() > 0);

        onDocumentListLockChanged(isLocked());
        
        // The open state is kept only for a master, or when the list is both locked and open;
        // otherwise it is forced closed. Both paths skip the slow animation.
        if((isLocked() && isOpen()) || isMaster)
        {
            onDocumentListVisibilityChanged(isOpen(), false);
        }
        else
        {
            _documentListOpened = false;
            onDocumentListVisibilityChanged(_documentListOpened, false);
        }
        
        // Only a master replays the current document to its listeners.
        if(isMaster && _currentDocument.getValue() != null)
            onOpenDocument(_currentDocument.getValue());
    }
    
    public void addDocumentEventListener(IDocumentBrowserEventsListener documentEventsListener)
    {
        _listeners.add(documentEventsListener);
    }
    
    public boolean removeDocumentEventListener(IDocumentBrowserEventsListener documentEventsListener)
    {
        return _listeners.remove(documentEventsListener);
    }
    
    private void onCloseDocumentBrowser()
    {
        if(_listeners.size() > 0)
            for(IDocumentBrowserEventsListener listener: _listeners)
                listener.closeDocumentBrowserRequested();
    }
    
    private void onDocumentListLockChanged(boolean lockDocumentList)
    {
        if(_listeners.size() > 0)
            for(IDocumentBrowserEventsListener listener: _listeners)
                listener.onDocumentListLockChanged(lockDocumentList);
    }
    
    private void onOpenDocument(Document document)
    {
        if(_listeners.size() > 0)
            for(IDocumentBrowserEventsListener listener: _listeners)
                listener.onOpenDocument(document);
    }
    
    private void onDocumentListAvailabilityChanged(boolean available)
    {
        if(_listeners.size() > 0)
            for(IDocumentBrowserEventsListener listener: _listeners)
                listener.onDocumentListAvailabilityChanged(available);
    }
    
    private void onDocumentRemoved(Document document)
    {
        if(_listeners.size() > 0)
            for(IDocumentBrowserEventsListener listener: _listeners)
                listener.onDocumentRemoved(document);
    }
    
    private void onDocumentListVisibilityChanged(boolean visible, boolean slowAnim)
    {
        if(_listeners.size() > 0)
            for(IDocumentBrowserEventsListener listener: _listeners)
                listener.onDocumentListVisibilityChanged(visible, slowAnim);
    }
}
