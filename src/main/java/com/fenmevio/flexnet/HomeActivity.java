/*
 * Home screen that lists the signed-in user's operations or flex parts in a grid, which switches
 * between card and list layouts. On a fresh start it may open the user's default operation. It
 * then asks the user repository for entities: cached flex parts when the server is unreachable,
 * server flex parts on API 1.2 or higher, and operations otherwise. Results return through the
 * repository callbacks into onGetEntitiesResult, which sorts them by name and refills the static
 * list behind the adapter. Flex parts from the server that are marked offline load in the
 * background in WebViews, and each status change re-renders the list. A server-availability
 * listener toggles the no-connection bar.
 */
package com.fenmevio.flexnet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenmevio.flexnet.android.DocumentListAdapter;
import com.fenmevio.flexnet.android.FlexPartLoadingStatus;
import com.fenmevio.flexnet.android.IPropertyChanged;
import com.fenmevio.flexnet.bussinesslogic.ApiVersion;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.OfflineMenuItemsContentLoader;
import com.fenmevio.flexnet.bussinesslogic.Operation;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.dataaccess.FlexPartSaverAsyncTask;
import com.fenmevio.flexnet.dataaccess.OnFlexPartSavedListener;
import com.fenmevio.flexnet.dataaccess.SessionGuard;
import com.fenmevio.flexnet.dataaccess.UserRepository;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;
import com.fenmevio.flexnet.interfaces.IDisplayableEntity;
import com.fenmevio.flexnet.interfaces.OnLoadResponseListener;
import com.fenmevio.flexnet.interfaces.OnUserRepositoryResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeActivity extends BaseSessionActivity implements
        AdapterView.OnItemClickListener, OnUserRepositoryResultListener, DialogInterface.OnClickListener, OnFlexPartSavedListener {
    /**
     * Static, so it outlives a recreated activity; onCreate clears it only on a fresh start, and
     * getEntities skips the fetch while it holds entries.
     */
    private static List<IDisplayableEntity> _entitiesList;
    private ListAdapter _adapter;
    /**
     * False from the start of a fetch in getEntities until onGetEntitiesResult; onResume uses it
     * to decide whether the progress bar shows.
     */
    private boolean _operationListDownloadCompleted = true;
    private ControlProvider<ProgressBar> progressBar = new ControlProvider<>(this, R.id.topbar_progressbar);
    private ControlProvider<View> noConnectionBar = new ControlProvider<>(this, R.id.no_connection_indicator);
    private FlexNetRepository flexNetRepository = new FlexNetRepository();
    /**
     * WebViews of offline loads still running; each is removed and destroyed when its loader
     * reports success or error.
     */
    private List<WebView> _webViews;
    /**
     * Set in onDestroy; reloadFlexParts checks it so that loader callbacks arriving late do not
     * re-render this activity.
     */
    private boolean _hasStop;
    private IPropertyChanged<Boolean> serverAvailableListener;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _userAvatar = null;
        // Only a fresh launch drops entities left by an earlier instance; a restored one keeps
        // them and shows them without fetching.
        if (savedInstanceState == null) {
            _entitiesList = null;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);

        if (savedInstanceState == null) {
            // Guarded by the same fresh-start check, so restoring the activity does not reopen the
            // default operation.
            if (ApiVersion.higherOrEqual(1, 1) && !TextUtils.isEmpty(_user.getDefOperationCode())) {
                startOperation(new Operation(_user.getDefOperationCode(), null, _user.getDefOperationCode(), _user.getDefOperationRevision(), null));
            }
        }
        setupControls();
        populateControls();
        // Keeps the offline loaders' WebViews referenced while they load.
        if (_webViews == null) {
            _webViews = new ArrayList<>();
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back sends the whole task to the background instead of finishing the home
                // screen; returning true consumes the key.
                moveTaskToBack(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void setupControls() {
        // A list kept from a previous instance is reused rather than replaced.
        if (_entitiesList == null) {
            _entitiesList = new ArrayList<>();
        }
        setupToolBarAndMenu();

        setupNoConnectionViewBehaviour();

        backButton.get().setVisibility(View.GONE);

        // Tints the empty-list image with the dark control colour using MULTIPLY.
        emptyOperationListImage.get().getDrawable().setColorFilter(getResources().getColor(R.color.ds_control_dark),
                PorterDuff.Mode.MULTIPLY);
    }

    private void setupNoConnectionViewBehaviour() {
        // Acts only when the value actually changes. On a drop to unavailable, offline parts still
        // loading are marked failed with a no-network message, and updateEntitiesViewType then
        // redraws the grid so the new statuses show.
        serverAvailableListener = new IPropertyChanged<Boolean>() {
            @Override
            public void valueChanged(Boolean oldValue, Boolean newValue) {
                if (oldValue != newValue) {
                    if (!newValue) {
                        setFailedOnUnloadedEntities(String.format("%s: %s", getString(R.string.flexpart_load_failed),
                                getString(R.string.no_network)));
                    }
                    noConnectionBar.get().setVisibility(newValue ? View.GONE : View.VISIBLE);
                    updateEntitiesViewType();
                }
            }
        };
        // Removed again in onDestroy.
        SessionGuard.ServerAvailable.addListener(serverAvailableListener);

        // The listener reacts to changes only, so the state at setup time is applied here
        // directly.
        if (!SessionGuard.ServerAvailable.getValue()) {
            noConnectionBar.get().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSessionExpired() {
        Toast.makeText(this, R.string.session_timeout_no_relogin, Toast.LENGTH_SHORT).show();
        // Expiry shows a short toast first, then logs out.
        logout(false);
    }

    private void populateControls() {
        progressBar.get().setVisibility(View.GONE);

        // Built once over the static list, so later clearing and refilling that list and notifying
        // the adapter updates the grid.
        if (_adapter == null) {
            _adapter = new EntityAdapter(getApplicationContext(), _entitiesList);
        }
        entitiesGridView.get().setAdapter(_adapter);
        entitiesGridView.get().setOnItemClickListener(this);

        getEntities();
    }

    private void getEntities() {
        // A non-empty list is never refetched here, so a restored activity shows what it already
        // had.
        if (_entitiesList != null && _entitiesList.size() > 0)
            return;

        _operationListDownloadCompleted = false;

        // Source order: the local Realm cache when offline, flex parts on API 1.2 or newer, and
        // the older operations call otherwise.
        if (!SessionGuard.ServerAvailable.getValue()) {
            _userRepository.getFlexPartsFromRealm();
        } else if (ApiVersion.higherOrEqual(1, 2)) {
            _userRepository.getFlexParts(_user.getUILanguageId(), _user.getSessionToken());
        } else {
            _userRepository.getOperations(_user.getUILanguageId(), _user.getSessionToken());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        _hasStop = false;

        // The bar shows only while a fetch started by getEntities has not finished.
        progressBar.get().setVisibility(_operationListDownloadCompleted ? View.GONE : View.VISIBLE);

        ((DocumentListAdapter)_documentListView.get().getAdapter()).notifyDataSetChanged();

        updateEntitiesViewType();
    }

    /**
     * Applies the current mode. The button icon shows the other mode, and columns, spacing and
     * padding follow the mode. Padding is left, top and bottom from one dimension with right zero
     * in card mode, and all zero in list mode. The adapter is then told the mode and redrawn.
     */
    private void updateEntitiesViewType() {
        cardViewButton.get().setImageResource(isInCardView ? R.drawable.ic_view_list_white_24dp : R.drawable.ic_view_module_white_24dp);
        entitiesGridView.get().setBackgroundColor(getResources().getColor(isInCardView ? R.color.ds_button_pressed : R.color.ds_background));
        entitiesGridView.get().setNumColumns(getResources().getInteger(isInCardView ? R.integer.OperationCardsNumColumns :R.integer.OperationListNumColumns));
        entitiesGridView.get().setVerticalSpacing(isInCardView ? (int)getResources().getDimension(R.dimen.OperationGridSpacing) : 0);
        entitiesGridView.get().setPadding(isInCardView ? (int) getResources().getDimension(R.dimen.OperationGridCardsLeftPadding) : 0,
            isInCardView ? (int)getResources().getDimension(R.dimen.OperationGridCardsLeftPadding) : 0, 0,
            isInCardView ? (int)getResources().getDimension(R.dimen.OperationGridCardsLeftPadding) : 0);
        EntityAdapter entityAdapter = (EntityAdapter) entitiesGridView.get().getAdapter();
        entityAdapter.set_isCardView(isInCardView);
        entityAdapter.notifyDataSetChanged();
    }

    private class NameComparator implements Comparator<IDisplayableEntity> {
        @Override
        public int compare(IDisplayableEntity lhs, IDisplayableEntity rhs) {
            // Case-insensitive, so "alpha" sorts before "Beta", which a plain compareTo would
            // reverse.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }

    /**
     * Touches only exact FlexPart instances that are offline and still IS_LOADING. Finished or
     * already failed parts keep their status and message. It does not notify the adapter itself.
     */
    private void setFailedOnUnloadedEntities(String errorMsg) {
        for (IDisplayableEntity entity : _entitiesList) {
            boolean isOffline = entity.getClass() == FlexPart.class && ((FlexPart) entity).isOffline();
            if (!isOffline)
                continue;

            FlexPart offlineItem = ((FlexPart) entity);
            if (offlineItem.getFlexPartLoadingStatus() != FlexPartLoadingStatus.IS_LOADING)
                continue;

            offlineItem.setFlexPartLoadingStatus(FlexPartLoadingStatus.FAILED_TO_LOAD);
            offlineItem.setErrorMessage(errorMsg);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        IDisplayableEntity selectedEntity = (IDisplayableEntity) parent.getItemAtPosition(position);
        if (selectedEntity.getClass() == FlexPart.class) {
            final FlexPart flexPart = (FlexPart) selectedEntity;
            // A failed flex part opens the retry dialog instead of an operation; every other
            // entity, including operations, goes straight to OperationActivity.
            if (flexPart.getFlexPartLoadingStatus() == FlexPartLoadingStatus.FAILED_TO_LOAD) {
                showTryAgainDialog(flexPart);
                return;
            }
        }

        startOperation(selectedEntity);
    }

    @SuppressWarnings("unchecked")
    private void showTryAgainDialog(final FlexPart flexPart) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("FlexPart Error")
                .setMessage(flexPart.getErrorMessage())
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Retrying is offered only while the server is reachable; otherwise the dialog shows just
        // the error and Cancel.
        if (SessionGuard.ServerAvailable.getValue()) {
            dialogBuilder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // onGetFlexPartsResult copies the given list before the shared one is cleared,
                    // so passing the shared list here still keeps its entries when it re-renders.
                    reloadOfflineFlexPart((List<FlexPart>) (List<?>) _entitiesList, flexPart);
                }
            });
        }
        dialogBuilder.show();
    }

    private Intent startOperation(IDisplayableEntity operation) {
        // The entity and user travel as extras, with the enter and exit animation ids for
        // OperationActivity to use.
        Intent operationIntent = new Intent(getApplicationContext(), OperationActivity.class);
        operationIntent.putExtra("animIdIn", R.anim.up_in);
        operationIntent.putExtra("animIdOut", R.anim.up_out);
        operationIntent.putExtra("entity", operation);
        operationIntent.putExtra("user", _user);
        startActivity(operationIntent);
        overridePendingTransition(R.anim.down_in, R.anim.down_out);
        return operationIntent;
    }

    @Override
    public void onGetOperationsResult(List<Operation> operations) {
        // Copied element by element because a List<Operation> cannot be passed where a
        // List<IDisplayableEntity> is expected.
        List<IDisplayableEntity> entitiesList = new ArrayList<>();
        for (Operation operation : operations) {
            entitiesList.add(operation);
        }

        onGetEntitiesResult(entitiesList);
    }

    /**
     * Shows the user's flex parts. When they come from the server, the cached
     * menu items are replaced and offline flex parts are loaded.
     *
     * @param flexParts user flex parts
     * @param isFromCache true if getting flexParts from cache
     */
    @Override
    public void onGetFlexPartsResult(List<FlexPart> flexParts, boolean isFromCache) {
        List<IDisplayableEntity> entitiesList = new ArrayList<>();
        int size = flexParts.size();
        // Only server results clear this user's cached menu items, save the new ones
        // asynchronously and start offline loads. Re-renders from reloadFlexParts pass true, which
        // skips all three, so they neither loop nor restart loads.
        if (!isFromCache) {
            flexNetRepository.deleteMenuItemsForEmployee(ApplicationSettings.getInstance().getUserUuid());
            new FlexPartSaverAsyncTask(this).execute(flexParts);
            for (FlexPart flexPart : flexParts) {
                if (flexPart.isOffline()) {
                    // Each call re-renders the list through reloadFlexParts, so n offline parts
                    // cause n renders before the final one below.
                    reloadOfflineFlexPart(flexParts, flexPart);
                }
            }
        }
        // An empty server result adds the waiting employee here directly.
        if (size == 0 && UserRepository.waitingEmployee != null && !isFromCache) {
            flexNetRepository.addEmployee(UserRepository.waitingEmployee);
        }

        entitiesList.addAll(flexParts);
        onGetEntitiesResult(entitiesList);
    }

    /**
     * Executed when FlexParts are saved; stores the waiting employee, if any.
     */
    @Override
    public void onTaskCompleted() {
        if (UserRepository.waitingEmployee != null) {
            flexNetRepository.addEmployee(UserRepository.waitingEmployee);
        }
    }

    private void reloadOfflineFlexPart(final List<FlexPart> flexParts, final FlexPart currentFlexPart) {
        ApplicationSettings.getInstance().setCachePath(getCacheDir().getAbsolutePath());

        // Parts already finished are never loaded again, and get no WebView.
        if (currentFlexPart.getFlexPartLoadingStatus() != FlexPartLoadingStatus.IS_FINISHED_LOADING) {
            // A parent-less WebView per load, kept in _webViews until its callback releases it.
            final WebView webView = Utilities.configureWebViewSettings(new WebView(this));
            _webViews.add(webView);
            // The WebView is released once the load has reported.
            new OfflineMenuItemsContentLoader(currentFlexPart, webView, 3 * 60 * 1000, new OnLoadResponseListener() {
                @Override
                public void onLoadSuccess(String message) {
                    _webViews.remove(webView);
                    webView.destroy();
                    // Success marks the part finished, which stops it being loaded again, persists
                    // it and re-renders.
                    currentFlexPart.setFlexPartLoadingStatus(FlexPartLoadingStatus.IS_FINISHED_LOADING);
                    updateLoadedOfflineFlexPart(currentFlexPart);
                    reloadFlexParts(flexParts);
                }

                @Override
                public void onLoadError(String error) {
                    _webViews.remove(webView);
                    webView.destroy();
                    // The prefixed message is what the retry dialog later shows as its text.
                    currentFlexPart.setFlexPartLoadingStatus(FlexPartLoadingStatus.FAILED_TO_LOAD);
                    currentFlexPart.setErrorMessage(String.format("%s: %s", getString(R.string.flexpart_load_failed), error));
                    updateLoadedOfflineFlexPart(currentFlexPart);
                    reloadFlexParts(flexParts);
                }
            }).loadFlexPart();
            // Marked loading and re-rendered after the loader starts, so the grid shows the
            // in-progress state and a connection drop can mark it failed.
            currentFlexPart.setFlexPartLoadingStatus(FlexPartLoadingStatus.IS_LOADING);
            reloadFlexParts(flexParts);
        }
    }

    private void updateLoadedOfflineFlexPart(final FlexPart flexPart) {
        // The loader callbacks reach the repository through here, so the update runs on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flexNetRepository.updateMenuItem(flexPart, ApplicationSettings.getInstance().getUserUuid());
            }
        });
    }

    /**
     * Re-renders through onGetFlexPartsResult with isFromCache true, which only rebuilds the list.
     * The post is skipped at run time once the activity is destroyed, and a failure to post is
     * logged.
     */
    private void reloadFlexParts(final List<FlexPart> flexParts) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!_hasStop) {
                        onGetFlexPartsResult(flexParts, true);
                    }
                }
            });
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Sorts the given list in place, then replaces the contents of the static list rather than the
     * list itself, because the adapter holds that instance.
     */
    private void onGetEntitiesResult(List<IDisplayableEntity> operations) {
        _operationListDownloadCompleted = true;

        Collections.sort(operations, new NameComparator());

        progressBar.get().setVisibility(View.GONE);
        _entitiesList.clear();
        _entitiesList.addAll(operations);

        ((EntityAdapter) entitiesGridView.get().getAdapter()).notifyDataSetChanged();
        // An empty result swaps the grid for the empty view and hides the layout toggle, since
        // there is nothing to switch.
        if (_entitiesList.size() > 0) {
            entitiesGridView.get().setVisibility(View.VISIBLE);
            emptyOperationListView.get().setVisibility(View.GONE);
            cardViewButton.get().setVisibility(View.VISIBLE);
        } else {
            entitiesGridView.get().setVisibility(View.GONE);
            emptyOperationListView.get().setVisibility(View.VISIBLE);
            cardViewButton.get().setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public void changeSettingsClicked(View v) {
        ToggleButton toggleButton = (ToggleButton) v;
        // The toggle's checked state becomes the SPP discovery setting, and the toast confirms
        // which state was set.
        ApplicationSettings.getInstance().setSppEnabled(toggleButton.isChecked());
        Toast.makeText(this, toggleButton.isChecked() ? R.string.spp_device_discovery_on : R.string.spp_device_discovery_off, Toast.LENGTH_SHORT).show();
    }

    public void listCardViewButtonClicked(View v) {
        // Flips the mode and restyles at once; onResume applies the same mode again after a pause.
        isInCardView = !isInCardView;
        updateEntitiesViewType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Stops late loader callbacks from re-rendering, and removes the listener added in
        // setupNoConnectionViewBehaviour so the shared SessionGuard value no longer calls into
        // this activity.
        _hasStop = true;
        SessionGuard.ServerAvailable.removeListener(serverAvailableListener);
    }
}
