/*
 * Loads every controller for the alert helper view and saves a user-chosen order. Loading runs on
 * the calling thread. Saving runs on a single-thread executor that gives each item its list
 * position as priority and writes it according to its kind. It then posts to the main thread to
 * clear the view's adapter, unless isCancelled has been set. Both public methods reset isCancelled
 * before they start. RPC failures reach the view as load errors, and successful RPC updates are
 * ignored.
 */
package com.zaltatro.presenter;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStub;
import com.zaltatro.rainbirdlib.model.RBGroup;
import com.zaltatro.rainbirdlib.model.RBOrderedModel;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;

import callbacks.AlertHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainPresenterImpl extends BasePresenterImpl implements MainPresenter {
    private static final String TAG = "MainPresenterImpl";
    private final AlertHelper view;
    private final SharedPreferences sharedPreferences;
    private boolean groupsEnabled;

    /**
     * Set by updateControllers just before the task is queued, then read on the executor thread.
     */
    private ArrayList<RBOrderedModel> controllersToUpdate;

    /**
     * A single worker thread, so queued reorder tasks run one after another in the order they were
     * submitted.
     */
    ExecutorService mUpdateExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so the adapter is cleared on the main thread.
     */
    Handler mUpdateHandler = new Handler(Looper.getMainLooper());

    /**
     * Fired once when a reorder task ends, whether or not it failed.
     */
    public interface OnUpdateProcessedListener {
        void onProcessed();
    }

    public MainPresenterImpl(AlertHelper view) {
        this.view = view;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        groupsEnabled = sharedPreferences.getBoolean("groups_enabled", false);
    }


    /**
     * Fetch the controllers and pass them to the view
     */
    private void fetchControllersBackgroundTask() {
        // Runs synchronously on the caller's thread. The casts assume fetchAllControllers returns
        // an ArrayList of RBOrderedModel.
        final List<RBOrderedModel> controllers = (List<RBOrderedModel>) ControllerManager.getInstance().fetchAllControllers();
        view.onControllersLoaded((ArrayList<RBOrderedModel>) controllers);
    }


    /**
     * Persist the order of the controllers in the background
     */
    private void updateControllersBackgroundTask() {
        OnUpdateProcessedListener onUpdateProcessedListener = new OnUpdateProcessedListener() {
            @Override
            public void onProcessed() {
                mUpdateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the clear if isCancelled was set before the task finished.
                        if (!isCancelled) {
                            view.clearControllerAdapter();
                        }
                    }
                });
            }
        };

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // Priorities follow list order from 0, so the third item gets 2.
                    int index = 0;
                    for (RBOrderedModel controller : controllersToUpdate) {
                        controller.setOrderPriority(index++);
                        if (controller instanceof RBGroup) {
                            // The list's groups hold stubs only: their members are read back so the update keeps them.
                            ((RBGroup) controller).setControllers(ControllerManager.getInstance().getControllersFromGroupId(controller.getId()));
                            ControllerManager.getInstance().updateGroup((RBGroup) controller);
                        } else if (controller instanceof RBController) {
                            ControllerManager.getInstance().updateController((RBController) controller);
                        } else if (controller instanceof RBControllerStub) {
                            // The list holds stubs; the order is stored on their controllers.
                            RBController stored = ControllerManager.getInstance().getController(controller.getId());
                            if (stored != null) {
                                stored.setOrderPriority(controller.getOrderPriority());
                                ControllerManager.getInstance().updateController(stored);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception stops the loop partway through. Items already written keep
                    // their new priority, and the view gets an unknown error.
                    view.onLoadError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                    ZaltaTro.sendAnalyticsException(TAG, "doInBackground", e);
                }
                // Placed after the try, so the finish callback runs even after a failure.
                onUpdateProcessedListener.onProcessed();
            }
        };

        mUpdateExecutor.execute(r);
    }

    @Override
    public void communicationFailure(RPCCall call, JSONObject requestParams, String error) {
        view.onLoadError(error);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse response) {

    }

    @Override
    public void loadControllers() {
        isCancelled = false;
        fetchControllersBackgroundTask();
    }

    @Override
    public void updateControllers(ArrayList<RBOrderedModel> controllersArrList) {
        isCancelled = false;
        this.controllersToUpdate = controllersArrList;
        updateControllersBackgroundTask();
    }
}
