package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.presenter.LoadControllerInterface;
import com.zaltatro.presenter.LoadEditControllerClass;
import com.zaltatro.presenter.LoadEditUniControllerClass;
import com.zaltatro.rainbirdlib.model.RBWeatherData;

import callbacks.BaseView;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.standin.StandIns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The controller dashboard (ControllerDetailActivityNewer / ControllerHomepageDetailActivityNewer)
 * started as the home screen starts it (extra "ControllerID_Extra"), for a controller stored
 * through ControllerManager and connected to the stand-in controller, with the cloud stand-in
 * serving the weather.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerDashboardTest {

    private StandIns hosts;
    private RBController controller;

    @After
    public void tearDown() {
        RPCRequestManager.getInstance().disconnectClient();
        if (hosts != null) hosts.stop();
    }

    @Test
    public void opensAnEspTm2WithItsProgramsStatusAndWeather() throws Exception {
        startController("ESP_TM2", ControllerType.ESP_TM2);
        loadSchedule();

        ControllerDetailActivityNewer screen = open(ControllerDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        // info card, tab (status and weather) card, then programs A and B of the stand-in
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 4);
        assertTrue(texts(cards).contains("Garden"));
        assertTrue(texts(cards).contains(screen.getString(R.string.nextIrrigation)));
        // weather from the cloud stand-in, on the card and kept on the controller
        await(() -> ControllerManager.getInstance().getController(controller.getId()).weatherData != null);
        await(() -> texts(cards).stream().anyMatch(t -> t.matches("-?\\d+\u00B0 -?\\d+\u00B0")));
    }

    @Test
    public void opensAnEspMe3WithItsProgramsStatusAndWeather() throws Exception {
        startController("ESP_ME3", ControllerType.ESP_ME3);
        // the card tap's loader for universal controllers reads the schedule and the state
        Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        new LoadEditUniControllerClass(loader, loader).fetchController(controller.getId());
        await(() -> loader.loaded || loader.failure != null);
        assertEquals(null, loader.failure);
        assertEquals(2, ((RBProgramBasedController) ControllerManager.getInstance().getController(controller.getId())).getEnabledPrograms().size());

        ControllerHomepageDetailActivityNewer screen = open(ControllerHomepageDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() >= 4);
        assertTrue(texts(cards).contains(screen.getString(R.string.nextIrrigation)));
        await(() -> texts(cards).stream().anyMatch(t -> t.matches("-?\\d+\u00B0 -?\\d+\u00B0")));
    }

    @Test
    public void turnsIrrigationOffAndOn() throws Exception {
        startController("ST8X_WF2", ControllerType.ST8X_WF2);
        loadNetworkStatus();
        ControllerDetailActivityNewer screen = open(ControllerDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        await(() -> cards.getChildCount() >= 2);

        // the tab card's "turn controller off" button
        clickText(cards, screen.getString(R.string.turnControllerOff));
        await(() -> !hosts.controller.sip.irrigationOn);
        await(() -> texts(cards).contains(screen.getString(R.string.irrigationOff)));

        // "controller off" on the status line asks, then turns it back on
        clickText(cards, screen.getString(R.string.controllerOffPanel));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> hosts.controller.sip.irrigationOn);
        await(() -> !texts(cards).contains(screen.getString(R.string.irrigationOff)));
    }

    @Test
    public void deletesAProgramAndTheControllerScheduleFollows() throws Exception {
        startController("ESP_TM2", ControllerType.ESP_TM2);
        loadSchedule();
        ControllerDetailActivityNewer screen = open(ControllerDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 4);

        // program A's card (after the info and tab cards): delete, then confirm
        card(cards, 2).findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> java.util.Arrays.stream(hosts.controller.sip.runMinutes[0]).sum() == 0);
        assertEquals(20, hosts.controller.sip.runMinutes[1][3]);
        await(() -> ((RBProgramBasedController) ControllerManager.getInstance().getController(controller.getId())).getEnabledPrograms().size() == 1);
    }

    @Test
    public void setsAZonePhotoFromTheGalleryAndTheCardShowsItAfterReopening() throws Exception {
        startController("ST8X_WF2", ControllerType.ST8X_WF2);
        RPCResponse stations = sip(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, 0);
        RPCResponseManager.getInstance().handleAvailableStationsResponse(controller,
                RPCTunnelSIP.decodeTunnelSIPResponse(stations.getResult(), ((SIPRPCResponse) stations).getSentCommand()));
        // zone 1 in use, as the zones screen stores it
        controller = ControllerManager.getInstance().getController(controller.getId());
        controller.getStationWithNumber(1).setEnabled(true);
        ControllerManager.getInstance().updateStationsAndPrograms(controller);
        loadNetworkStatus();
        ControllerDetailActivityNewer screen = open(ControllerDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 2);

        // zone 1's camera button opens the gallery; the gallery hands back a picture
        card(cards, 2).findViewById(R.id.cameraButton).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        java.io.File picture = new java.io.File(screen.getCacheDir(), "garden.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
        String imageName = ControllerManager.getInstance().getController(controller.getId()).getEnabledStations().get(0).getImageName();
        assertNotNull(imageName);

        ControllerDetailActivityNewer reopened = open(ControllerDetailActivityNewer.class);
        RecyclerView again = reopened.findViewById(R.id.stationCards);
        await(() -> again.getAdapter() != null && again.getAdapter().getItemCount() > 2);
        android.widget.ImageView photo = card(again, 2).findViewById(R.id.programImage);
        assertTrue(photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(imageName, ControllerManager.getInstance().getController(controller.getId()).getEnabledStations().get(0).getImageName());
    }

    // ---------------------------------------------------------------------------------------

    /** the screen side of the loader, as the home screen plays it: it only records the outcome */
    public static class Loader extends Activity implements LoadControllerInterface, BaseView {
        volatile boolean loaded;
        volatile String failure;

        @Override public void onControllerLoaded(RBController c, RBWeatherData[] w) { loaded = true; }
        @Override public void onSuccess(RBController c, RBWeatherData[] w) { loaded = true; }
        @Override public void onFailedToLoadSchedule() { failure = "schedule"; }
        @Override public void onLoadCommunicationFailure(RPCCall source, String data, String message) { failure = source + " " + message; }
        @Override public void onError() { failure = "error"; }
        @Override public void onUnknownError() { failure = "unknown"; }
        @Override public void onLoadingSettings(String message) { }
        @Override public void onServerLoading() { }
        @Override public void onServerLoadComplete() { }
        @Override public void onLoadingSchedule() { }
        @Override public void onNeedsLNKUpdate(boolean b) { }
        @Override public void onGatingEnded(String message) { }
        @Override public void onNeedsFirmwareUpdateISK(RBController c) { }
        @Override public void onNeedsFirmwareUpdate(RBController c, int major, int minor) { }
        @Override public void showDuplicateMacDialogOnConnect() { }
        @Override public void updateFirmwareOnHttp(java.io.File file, java.io.InputStream stream) { }
        @Override public void updateFirmwareUploadProgress(String name, int percentage) { }
        @Override public void endFirmwareUpdateProgress() { }
        @Override public void endProgress() { }
        @Override public void updateProgress() { }
        @Override public void onReconnecting() { }
        @Override public void onReconnectUpdate(String message) { }
        @Override public void onFailedToReconnect(String error) { failure = error; }
    }


    private void startController(String model, ControllerType type) throws Exception {
        hosts = StandIns.start(model, "secret").pointAppHere();
        Context context = ZaltaTroApplication.getContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNetwork");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        controller = ControllerManager.getInstance().createRBController(type);
        controller.setName("Garden");
        controller.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
        controller.getControllerInfo().setPassword("secret");
        controller.getControllerInfo().setZipCode("92118");
        controller.getControllerInfo().setCountryCode("US");
        controller.setSerialNumber(hosts.controller.sip.serial);
        ControllerManager.getInstance().updateController(controller);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] result = {null};
        RPCRequestManager.getInstance().setCurrentTargetIP(activity, "", controller, new RPCRequestManager.OnIPSetListener() {
            @Override public void connectionUpdate(String message) { }
            @Override public void onControllerMismatch(ControllerMismatchType t, String m) { result[0] = "mismatch " + t; }
            @Override public void onIPset(String error) { result[0] = error; }
        });
        await(() -> result[0] != null);
        assertEquals("", result[0]);
    }

    /**
     * What the card tap on the home screen loads before it opens the dashboard: stations, schedule
     * and the stick's network status (kept by LoadEditControllerClass).
     */
    private void loadSchedule() {
        RPCResponse stations = sip(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, 0);
        RPCResponseManager.getInstance().handleAvailableStationsResponse(controller,
                RPCTunnelSIP.decodeTunnelSIPResponse(stations.getResult(), ((SIPRPCResponse) stations).getSentCommand()));
        controller = ControllerManager.getInstance().getController(controller.getId());
        ESPMESIPProcessing processing = (ESPMESIPProcessing) controller.getCustomSIPProcessing();
        List<Integer> pages = new ArrayList<>(List.of(0x00));
        int programCount = controller.getType().getMaximumAvailablePrograms();
        for (int i = 0; i < programCount; i++) { pages.add(0x10 + i); pages.add(0x60 + i); }
        for (int i = 0; i < processing.getRunTimePages(); i++) pages.add(0x80 + i);
        for (int page : pages) {
            RPCResponse reply = custom(processing.createGetScheduleCommand(page));
            try {
                processing.interpretScheduleResponse(new JSONObject(reply.getResult()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        ControllerManager.getInstance().updateStationsAndPrograms(controller);
        controller = ControllerManager.getInstance().getController(controller.getId());
        loadNetworkStatus();
    }

    /** the loader's network-status step: LoadEditControllerClass keeps what the stick says */
    private void loadNetworkStatus() {
        List<RPCResponse> replies = new ArrayList<>();
        RPCRequestManager.getInstance().getNetworkStatus(callback(replies));
        await(() -> !replies.isEmpty());
        try {
            LoadEditControllerClass.internetConnected = new JSONObject(replies.get(0).getResult()).getBoolean("internetUp");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** the card at an adapter position, scrolled into view */
    private static View card(RecyclerView cards, int position) {
        cards.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> cards.findViewHolderForAdapterPosition(position) != null);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(ZaltaTroApplication.getContext(), screen);
        intent.putExtra("ControllerID_Extra", controller.getId());
        ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return started.get();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
