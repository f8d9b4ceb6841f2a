/*
 * Connects JavaScript calls to the Google Play in-app update API. The two actions in execute each
 * fetch AppUpdateInfo asynchronously through requestUpdateInfo, which stores it in the shared
 * updateInfo field and then runs a follow-up that either reports whether an update is available or
 * launches the update flow. The JavaScript callback is answered later from those task listeners,
 * not by execute's return value. On each resume, an update flow already in progress is relaunched
 * as immediate, and results for the shared request code are logged when not OK.
 */
package com.veldetra.plugin.inappupdates;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class InAppUpdatesPlugin extends CordovaPlugin {

    /**
     * Request code passed to every startUpdateFlowForResult call and checked in onActivityResult
     * to recognise the update flow's result.
     */
    private final int MY_REQUEST_CODE = 0;
    private AppUpdateManager appUpdateManager;
    /**
     * Latest info from a successful query; null until the first success, and read by
     * isUpdateAvailable and startUpdateFlow.
     */
    private AppUpdateInfo updateInfo;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Created once here; the other methods assume initialize has run first.
        appUpdateManager = AppUpdateManagerFactory.create(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("checkForUpdates")) {
            // args[0] is the AppUpdateType value later passed to isUpdateTypeAllowed; a missing or
            // non-integer argument makes getInt throw JSONException, which propagates to Cordova.
            return this.checkForUpdates(args.getInt(0), callbackContext);
        } else if (action.equals("updateApp")) {
            return this.updateApp(args.getInt(0), callbackContext);
        }
        // Returning false makes Cordova treat the action as unknown.
        return false;
    }

    private boolean checkForUpdates(int type, CallbackContext callbackContext) {
        // Returns true at once; success or error reaches JavaScript only when the Play task
        // completes.
        return requestUpdateInfo(callbackContext, () -> isUpdateAvailable(type, callbackContext));
    }

    /**
     * onArrival runs only on success, and failure sends an error directly, so exactly one of them
     * answers the callback; the true result only means the action was accepted.
     */
    private boolean requestUpdateInfo(CallbackContext callbackContext, Runnable onArrival) {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo updateInfo) {
                        // Stored before onArrival runs so the follow-up reads the fresh info
                        // rather than a previous one.
                        InAppUpdatesPlugin.this.updateInfo = updateInfo;
                        onArrival.run();
                    }
                })
                .addOnFailureListener(e -> callbackContext.error("Couldn't find an available update!"));
        return true;
    }

    private boolean isUpdateAvailable(int type, CallbackContext callbackContext) {
        // All three must hold: an available update whose requested type is not allowed still ends
        // in the error branch.
        if (updateInfo != null
                && updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && updateInfo.isUpdateTypeAllowed(type)) {
            // A null callback means the caller only wants the boolean and will reply itself.
            if (callbackContext != null) {
                callbackContext.success();
            }
            return true;
        } else {
            if (callbackContext != null) {
                callbackContext.error("Couldn't find an available update!");
            }
            return false;
        }
    }

    private boolean updateApp(int type, CallbackContext callbackContext) {
        return requestUpdateInfo(callbackContext, () -> startUpdateFlow(type, callbackContext));
    }

    private boolean startUpdateFlow(int type, CallbackContext callbackContext) {
        // Passing null keeps the check silent, so this method sends the only reply.
        if (isUpdateAvailable(type, null)) {
            try {
                // Registers this plugin so the flow's activity result reaches onActivityResult.
                cordova.setActivityResultCallback(this);
                if (appUpdateManager.startUpdateFlowForResult(
                        updateInfo,
                        type,
                        cordova.getActivity(),
                        MY_REQUEST_CODE
                )) {
                    // Success here means the flow was launched, not that the update was installed.
                    callbackContext.success();
                    return true;
                }
                callbackContext.error("Couldn't update the app!");
                return false;
            } catch (IntentSender.SendIntentException e) {
                callbackContext.error("Couldn't update the app!");
                return false;
            }
        }

        callbackContext.error("Couldn't find an available update!");
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only logs; the JavaScript callback was already answered when the flow started.
        if (requestCode == MY_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Log.e("AppUpdate", "Update flow failed! Result code: " + resultCode);
        }
    }

    public void onStateUpdate(InstallState state) {
        state.installStatus();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Queried again on every resume, independent of any pending JavaScript call.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(
                        appUpdateInfo -> {
                            if (appUpdateInfo.updateAvailability()
                                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                                // If an in-app update is already running, resume the update.

                                try {
                                    cordova.setActivityResultCallback(this);
                                    // Relaunched as IMMEDIATE whatever type the original request
                                    // used.
                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo,
                                            AppUpdateType.IMMEDIATE,
                                            cordova.getActivity(),
                                            MY_REQUEST_CODE
                                    );
                                } catch (IntentSender.SendIntentException e) {
                                    // No callback exists here, so a launch failure is dropped
                                    // without a report.
                                    return;
                                }
                            }
                        });
    }
}
