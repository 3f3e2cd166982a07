package com.fenmevio.flexnet.bussinesslogic;

/**
 * Told when a document is ready to open, or why it is not: error 0 when no application opens its
 * type, 1 when its download failed.
 */
public interface IDocumentDownloadHandler {
    void onSuccess(Document document);

    void onError(Document document, int error);
}
