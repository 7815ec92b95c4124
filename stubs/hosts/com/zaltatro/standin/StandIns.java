/*
 * Starts the stand-ins for the hosts the app talks to, all on this machine (see ControllerStandIn
 * and CloudStandIn), and points the app's settings at them:
 *   controller: discovery UDP 127.0.0.1:33667, JSON-RPC http://127.0.0.1:80/stick:80 and
 *               https://127.0.0.1:443/stick
 *   cloud:      http://127.0.0.1:8089/phone-api, relay websocket ws://127.0.0.2:80/<MAC>
 *   Flume sign-in: http://127.0.0.1:<free port>/login (FlumeSignInStandIn)
 * As a program (runs until stopped):
 *   java -cp target/test-classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar \
 *        com.zaltatro.standin.StandIns [MODEL] [PASSWORD]
 * MODEL is a ControllerType name (ESP_ME, ESP_TM2, ST8X_WF2, ESP_RZXe2, ESP_ME3, ESP_2WIRE, ...).
 * In-process (tests, the start runner): StandIns.start(model, password) then pointAppHere().
 */
package com.zaltatro.standin;

import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.Config;

public final class StandIns {
    public static final String HOST = "127.0.0.1";
    /** a second loopback address, so the relay can have port 80 beside the controller's */
    public static final String RELAY_HOST = "127.0.0.2";
    public static final int DISCOVERY_PORT = 33667, HTTP_PORT = 80, HTTPS_PORT = 443, CLOUD_PORT = 8089, RELAY_PORT = 80;

    public final ControllerStandIn controller;
    public final CloudStandIn cloud;
    public final FlumeSignInStandIn flume;

    private StandIns(ControllerStandIn controller, CloudStandIn cloud, FlumeSignInStandIn flume) {
        this.controller = controller;
        this.cloud = cloud;
        this.flume = flume;
    }

    /** starts a controller of the model (password null = none) and the cloud, on the fixed ports */
    public static StandIns start(String model, String password) throws Exception {
        ControllerStandIn controller = new ControllerStandIn(model);
        controller.password = password;
        CloudStandIn cloud = new CloudStandIn();
        FlumeSignInStandIn flume = new FlumeSignInStandIn();
        try {
            controller.start(HOST, DISCOVERY_PORT, HTTP_PORT, HTTPS_PORT);
            cloud.start(HOST, CLOUD_PORT, RELAY_HOST, RELAY_PORT);
            flume.start(HOST, 0);
        } catch (Exception e) {
            controller.stop();
            cloud.stop();
            flume.stop();
            throw e;
        }
        controller.serverUrl = cloud.url();
        cloud.flume = flume;
        return new StandIns(controller, cloud, flume);
    }

    /** the app's settings: controller discovery and AP fallback go to HOST, every cloud URL and Flume's sign-in here */
    public StandIns pointAppHere() {
        Config.controllerHost = HOST;
        for (Config.ServerEnvironment environment : Config.ServerEnvironment.values()) environment.URL = cloud.url();
        ZaltaTro.FLUME_URL = ZaltaTro.FLUME_ENDPOINT_URL = flume.url();
        return this;
    }

    public void stop() {
        controller.stop();
        cloud.stop();
        flume.stop();
    }

    public static void main(String[] args) throws Exception {
        StandIns s = start(args.length > 0 ? args[0] : "ESP_ME", args.length > 1 ? args[1] : null);
        System.out.println("[stand-ins] controller " + s.controller.sip.model + " (model " + s.controller.sip.modelId + ", MAC "
                + s.controller.mac + ", serial " + s.controller.sip.serial + ") on " + HOST + ": UDP " + DISCOVERY_PORT
                + ", HTTP " + HTTP_PORT + ", HTTPS " + HTTPS_PORT);
        System.out.println("[stand-ins] cloud " + s.cloud.url() + ", relay ws://" + RELAY_HOST + ":" + RELAY_PORT + "/<MAC>");
        System.out.println("[stand-ins] Flume sign-in " + s.flume.url());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
