/*
 * Completion callback that FlexPartSaverAsyncTask hands to the repository's addFlexPartList.
 */
package com.fenmevio.flexnet.dataaccess;

public interface OnFlexPartSavedListener
{
    void onTaskCompleted();
}
