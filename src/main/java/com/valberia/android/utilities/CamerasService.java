/*
 * Runs as a started service that loads camera lists from the server and publishes them through the
 * CameraManager application object and broadcasts. The "mode" extra picks the load: "demoCameras"
 * fetches the public list, and any other value fetches the user's camera tree together with local
 * server info. Each load is throttled by a static timestamp with a 15-minute window and by a ready
 * flag that stops overlapping requests. Results go to CameraManager and are announced with
 * MY_CAMERAS or DEMO_CAMERAS, while failures send ERROR carrying the error text. onCreate and
 * setTimeRefreshCamListDefaultValue reset the timestamps to force a new fetch.
 */
package com.valberia.android.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valberia.android.CameraManager;
import com.valberia.android.model.CamerasFeedItem;
import com.valberia.android.model.LSUItem;
import com.valberia.android.model.ResponseObject;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.BackgroundTaskManager;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class CamerasService extends Service {
    /**
     * These are broadcast actions; ERROR is also the extra key for the error text.
     */
    public static final String ERROR = "com.valberia.android.utilities.CamerasService.ERROR";
    public static final String DEMO_CAMERAS = "com.valberia.android.utilities.CamerasService.DEMO_CAMERAS";
    public static final String MY_CAMERAS = "com.valberia.android.utilities.CamerasService.MY_CAMERAS";

    //init list cameras timer value = 0 for forced loading
    private static long timeUpdateGetCameraTree = 0;
    /**
     * Zero means not loaded yet. Being static, the timestamps are shared by every instance of the
     * service.
     */
    private static long timeUpdateDemoCameraTree = 0;

    /**
     * Emptied and refilled on each successful load of the user's cameras.
     */
    public static volatile ArrayList<LSUItem> lsuItems = new ArrayList<>();

    /**
     * Set by the two separate server calls and read together only after both have finished.
     */
    private volatile XMLObject camerasData;
    private volatile XMLObject lsuData;
    private CameraManager mApp;
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    final public int REFRESH_LIST_CAMERAS_TIME_OUT = 15*60*1000; //15 minutes
    /**
     * True while no request of that kind is running; set false when a request starts.
     */
    private boolean isMyCamerasTaskReady = true;
    private boolean isDemoCamerasTaskReady = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (CameraManager) getApplication();

        //reset cameras time
        timeUpdateGetCameraTree = 0;
        timeUpdateDemoCameraTree = 0;
    }

    private void getMyCameras() {
        boolean shouldRefresh = false;
        // A refresh happens when nothing has loaded yet or more than 900000 ms have passed. A call
        // 10 minutes after the last load (600000 ms) is skipped.
        if (CamerasService.timeUpdateGetCameraTree == 0) {
            shouldRefresh = true;
        } else if (System.currentTimeMillis() - CamerasService.timeUpdateGetCameraTree > REFRESH_LIST_CAMERAS_TIME_OUT) {
            shouldRefresh = true;
        }

        if (shouldRefresh) {
            // The time is recorded even when a request is already running or later fails, so the
            // next attempt waits 15 minutes unless the timestamps are reset.
            CamerasService.timeUpdateGetCameraTree = System.currentTimeMillis();
            if (isMyCamerasTaskReady) {
                isMyCamerasTaskReady = false;

                // The session keys are copied into a new map, so adding include_lsu leaves the map
                // returned by getUserSessionKeys untouched.
                HashMap<String, String> keyvalues = new HashMap<>(mApp.getUserSessionKeys());
                keyvalues.put("include_lsu", "1");
                BackgroundTaskManager taskManager = new BackgroundTaskManager();

                // Both calls go into one BackgroundTaskManager, whose progress listener combines
                // their results once they are done.
                taskManager.add(new ServerCall(this, "api/camera/", "getCameraTree", keyvalues, null)
                        .setOnCompleteListener(new ServerCall.OnCompleteListener() {
                            @Override
                            public void onComplete(RestResponse response, ResponseObject parsedResponse) {
                                camerasData = parsedResponse.getXmlObject();
                            }
                        }).setOnErrorListener(errorHandler)
                );

                taskManager.add(new ServerCall(this, "api/account/", "getLocalServerInfoIPhone", mApp.getUserSessionKeys(), null)
                        .setOnCompleteListener(new ServerCall.OnCompleteListener() {
                            @Override
                            public void onComplete(RestResponse response,
                                                   ResponseObject parsedResponse) {
                                // Any exception from a missing element is caught and logged here,
                                // so it never reaches the task manager.
                                try {
                                    XMLObject localServerInfo = parsedResponse.getXmlObject().get("LocalServerInfo");
                                    if (lsuData != null) lsuData.clear();

                                    lsuData = localServerInfo.get("Servers");
                                } catch (Exception e) {
                                    Log.e("Failed to fill server data");
                                }
                            }
                        }).setOnErrorListener(errorHandler));

                taskManager.setOnProgressListener(new BackgroundTaskManager.OnProgressListener() {
                    @Override
                    public void onTaskEnding(RestResponse response, int left, int succeeded, int failed) {

                    }

                    @Override
                    public void onComplete(RestResponse response, int left, int succeeded, int failed) {
                        // The lists are published only when no task is left and none failed, so a
                        // half-finished result never replaces the current cameras.
                        if (left == 0 && failed == 0) {
                            try {
                                ArrayList<CamerasFeedItem> items = new ArrayList<CamerasFeedItem>();
                                XMLObject cameras = camerasData.get("CameraTree");

                                // The list is cleared before it is refilled, so servers from
                                // earlier loads do not pile up.
                                lsuItems.clear();

                                if (lsuData != null) {
                                    for (XMLObject server : lsuData) {
                                        lsuItems.add(new LSUItem(server));
                                    }
                                }
                                // Folders go first and cameras after them, in the order parse
                                // returns each group.
                                items.addAll(CamerasFeedItem.parse(cameras.getAll("Folder")));
                                items.addAll(CamerasFeedItem.parse(cameras.getAll("Camera")));

                                mApp.setCameras(items);

                                Intent intent = new Intent();
                                intent.setAction(MY_CAMERAS);
                                sendBroadcast(intent);
                            } catch (Exception e) {
                                Log.e("Failed to fill server data");
                            }
                        }
                        // The guard is released once the batch ends, whether it succeeded or not.
                        if (left == 0) {
                            isMyCamerasTaskReady = true;
                        }
                    }
                });
                taskManager.start();
            }
        }
    }

    private void getDemoCameras() {
        boolean shouldRefresh = false;
        if (CamerasService.timeUpdateDemoCameraTree == 0) {
            shouldRefresh = true;
        } else if (System.currentTimeMillis() - CamerasService.timeUpdateDemoCameraTree > REFRESH_LIST_CAMERAS_TIME_OUT) {
            shouldRefresh = true;
        }

        if (shouldRefresh) {
            CamerasService.timeUpdateDemoCameraTree = System.currentTimeMillis();

            if (isDemoCamerasTaskReady) {
                isDemoCamerasTaskReady = false;
                // No session keys are sent, because this list is public.
                ServerCall serverCallDemoCams = new ServerCall(this, "api/public/", "getPublicCameraList", null, null)
                        .setOnCompleteListener(new ServerCall.OnCompleteListener() {
                    @Override
                    public void onComplete(RestResponse response, ResponseObject parsedResponse) {
                        XMLObject feed = parsedResponse.getXmlObject().get("Cameras");
                        // The guard is released on every reply, with or without a Cameras
                        // element.
                        isDemoCamerasTaskReady = true;
                        if (feed != null) {
                            ArrayList<CamerasFeedItem> items = CamerasFeedItem.parse(feed.getAll("Camera"));

                            mApp.setDemoCameras(items);

                            Intent intent = new Intent();
                            intent.setAction(DEMO_CAMERAS);
                            sendBroadcast(intent);

                        }
                    }
                }).setOnErrorListener(errorHandler);
                // This single call runs on its own rather than through a BackgroundTaskManager.
                serverCallDemoCams.execute();
            }
        }
    }

    private ServerCall.OnServerError errorHandler = new ServerCall.OnServerError() {
        @Override
        public boolean onError(ResponseObject parsedResponse) {
            // One handler serves every call, so it releases both guards no matter which request
            // failed.
            isMyCamerasTaskReady = true;
            isDemoCamerasTaskReady = true;

            Intent intent = new Intent();
            intent.setAction(ERROR);
            intent.putExtra(ERROR, parsedResponse.getError());
            sendBroadcast(intent);
            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or a missing mode extra throws here and is swallowed, so neither list
            // loads.
            if (intent.getStringExtra("mode").equals("demoCameras")) {
                getDemoCameras();
            } else {
                getMyCameras();
            }
        } catch (Exception e) {
            //empty
        }
        // The service keeps the default restart behaviour of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    public static void setTimeRefreshCamListDefaultValue() {
        // Zeroing the timestamps forces the next start in either mode to fetch, even inside the
        // 15-minute window. The ready flags are left as they are.
        CamerasService.timeUpdateGetCameraTree = 0;
        CamerasService.timeUpdateDemoCameraTree = 0;
    }
}
