/*
 * Finds controller devices on the local network over UDP. Each probe sends the discovery text
 * three times to port 33667 and compares each reply payload, rendered as uppercase hex, with the
 * wanted MAC. testDatagram(mac) first listens for replies on a separate socket bound to port 33668
 * and, if that finds nothing, repeats the probe in legacy form, reading replies on the sending
 * socket. manuallyScanNetwork instead walks every value of the last address octet and probes each
 * reachable host directly.
 */
package com.zaltatro.rainbirdlib.rpc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class LANBroadCastSocket {
    final static private String TAG = LANBroadCastSocket.class.getSimpleName();

    /**
     * ASCII text sent as every discovery payload; it is not final, so any caller can replace it
     * before the next probe.
     */
    public static String DISCOVERY_IDENTIFIER = "RBD-ANDROID";

    public LANBroadCastSocket() {
    }

    /**
     * When Config.controllerHost is set, that host is resolved and probed directly, which can
     * throw UnknownHostException. Otherwise the subnet broadcast address comes from the Wi-Fi DHCP
     * lease.
     */
    private InetAddress getBroadcastAddress() throws UnknownHostException {
        if (Config.controllerHost != null) return InetAddress.getByName(Config.controllerHost);

        Context context = ZaltaTroApplication.getContext();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        byte[] broadcastAddressBytes = new byte[4];
        if (dhcp != null) {
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            for (int k = 0; k < 4; k++)
                broadcastAddressBytes[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        } else {
            broadcastAddressBytes[0] = (byte) 0xff;
            broadcastAddressBytes[1] = (byte) 0xff;
            broadcastAddressBytes[2] = (byte) 0xff;
            broadcastAddressBytes[3] = (byte) 0xff;
        }

        return InetAddress.getByAddress(broadcastAddressBytes);
    }

    /**
     * The broadcast address is recomputed for the legacy attempt. The 3000 ms applies to the
     * sending socket, which only sends in the first attempt but also receives in the legacy one.
     */
    public ArrayList<StickAddressInfo> testDatagram(String mac) throws IOException {
        ArrayList<StickAddressInfo> stickAddressInfoList = testDatagram(mac, getBroadcastAddress(), 3000, 33668);
        if (stickAddressInfoList.isEmpty()) {
            stickAddressInfoList = testDatagramLegacy(mac, getBroadcastAddress(), 3000);
        }
        return stickAddressInfoList;
    }

    /**
     * With a non-null mac the result holds at most one entry, because the loop stops at the first
     * match. With a null mac every reply is kept until the listener goes 2000 ms without data. The
     * timeout argument is set only on the sending socket, which never receives here.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public ArrayList<StickAddressInfo> testDatagram(String mac, InetAddress inetAddress, int timeout, int socketPort) throws IOException {
        ArrayList<StickAddressInfo> hostFoundList = new ArrayList<>();

        DatagramSocket socket = null;
        DatagramSocket incomingSocket = null;

        try{
            Log.d(TAG, "Broadcast addr: " + inetAddress.toString());
            int BUF_LEN = 256;
            byte[] buffer = new byte[BUF_LEN];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            socket = new DatagramSocket();
            String command = DISCOVERY_IDENTIFIER;
            // Copies the text into the 256-byte buffer, so the discovery text must fit in 256
            // bytes.
            stringToPacket(command, packet);

            // Always use the host port as the destination port
            int port = 33667;
            packet.setPort(port);
            // Broadcast this DISCOVERY Packet
            packet.setAddress(inetAddress);
            packet.setLength(command.length());
            socket.setSoTimeout(timeout);
            Log.d(TAG, "Sending from socket:(" +
                    socket.getLocalSocketAddress().toString() + ":" +
                    socket.getLocalPort() + ")");
            // Binding a fixed port throws if another socket already holds it. It is bound before
            // the probes go out, so a fast reply is not lost.
            incomingSocket = new DatagramSocket(socketPort);                                            // This is the socket the Stick is sending to ie. broadcasting to
            // The same datagram goes out three times. Nothing removes repeated replies, so with a
            // null mac one device can appear more than once.
            for(int i=0; i<3; i++) {
                socket.send(packet);
            }

            byte[] receiveBuffer = new byte[BUF_LEN];
            DatagramPacket response = new DatagramPacket(receiveBuffer, receiveBuffer.length);

            // Each receive waits up to 2000 ms. A quiet period of that length is the normal way
            // the loop ends when no match arrives.
            incomingSocket.setSoTimeout(2000);
            Log.d(TAG, "Listening from socket:(" +
                    incomingSocket.getLocalSocketAddress().toString() + ":" +
                    incomingSocket.getLocalPort() + ")");
            int count = 0;

            while (true) {
                try {
                    Log.d(TAG, "UDP Receive cycle #" + (count));
                    incomingSocket.receive(response);
                } catch(SocketTimeoutException socketTimeoutException) {
                    FirebaseCrashlytics.getInstance().recordException(socketTimeoutException);
                    break;
                }
                count++;

                // Replies are compared as uppercase hex with no separators, so bytes 0x00 0x1A
                // give "001A"; mac must use that form to match.
                String responseLine = stringFromPacket(response);
                String host = response.getAddress().toString();
                Log.d(TAG, responseLine + " (from " +  host + ":" + incomingSocket.getLocalPort() + ")");
                if(mac != null) {
                    if (mac.equals(responseLine)) {
                        // The third flag is true only when listening on 33668, so unicast probes
                        // from manuallyScanNetwork on 33667 record false.
                        hostFoundList.add(new StickAddressInfo(host, responseLine, incomingSocket.getLocalPort() == 33668));
                        Log.d(TAG, responseLine + " (from " +  host + ":" + incomingSocket.getLocalPort() + ") MATCH");
                        break;
                    }
                } else {
                    hostFoundList.add(new StickAddressInfo(host, responseLine, false));
                }
            }

        // On timeout, release any network the process is bound to
        } catch (SocketTimeoutException socketException) {
            FirebaseCrashlytics.getInstance().recordException(socketException);
            ConnectivityManager connectivityManager = (ConnectivityManager)ZaltaTroApplication.getContext().getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.bindProcessToNetwork(null);
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
            if (incomingSocket != null) {
                incomingSocket.close();
            }

        }
        return hostFoundList;
    }

    /**
     * Only the received length is encoded, not the whole 256-byte buffer.
     */
    static String stringFromPacket(DatagramPacket packet) {
        return(bytesToHex(packet.getData(), packet.getLength()));
    }

    /**
     * Uses the platform default charset. A line longer than the packet buffer makes
     * System.arraycopy throw IndexOutOfBoundsException.
     */
    static void stringToPacket(String line, DatagramPacket packet) {
        byte[] lineBytes = line.getBytes();
        System.arraycopy(lineBytes, 0,
                packet.getData(), 0, lineBytes.length);
        packet.setLength(lineBytes.length);
    }

    /**
     * Two uppercase hex digits per byte; negative bytes print unsigned, so {0x0A, (byte) 0xFF}
     * gives "0AFF". length must not exceed bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int length) {
        // Can read this in pairs.
        String hexText = "";
        for (int i = 0; i < length; i++) {
            hexText += String.format("%02X", bytes[i]);
        }
        return hexText;
    }

    /**
     * Probes up to 256 hosts one by one and stops early once a reply equals mac. If the broadcast
     * address cannot be computed, the result is an empty list.
     */
    public ArrayList<StickAddressInfo> manuallyScanNetwork(String mac) {
        ArrayList<StickAddressInfo> stickAddrList = new ArrayList<>();
        InetAddress broadcastAddr; // will contain broadcast IP
        try {
            broadcastAddr = getBroadcastAddress();
            // A broadcast address usually belongs to no interface, so this can be null, and
            // isReachable then tests through any interface.
            NetworkInterface iface = NetworkInterface.getByInetAddress(broadcastAddr);

            for(short i = 0; i <= 255; i++) {
                try {
                    String broadcastIP = broadcastAddr.toString().substring(1);
                    broadcastIP = broadcastIP.substring(0,broadcastIP.lastIndexOf('.') + 1) + i;

                    InetAddress ping = InetAddress.getByName(broadcastIP);

                    if (ping.isReachable(iface, 200, 50)) {
                        // Unicast probe with a 50 ms send timeout, listening on port 33667 itself
                        // rather than 33668.
                        ArrayList<StickAddressInfo> stickAddrInfoList = testDatagram(mac, ping, 50, 33667);
                        // Only single-entry results are kept. With a null mac a host that sent
                        // several replies is skipped.
                        if (stickAddrInfoList.size() == 1) {
                            stickAddrList.addAll(stickAddrInfoList);
                            if (stickAddrInfoList.get(0).getStickMacAddr().equals(mac)) {
                                break;
                            }
                        }
                    }
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return stickAddrList;
    }

    /**
     * Sends the same three probes, but replies are read on the sending socket's own ephemeral
     * port, each waiting up to timeout ms. Every entry is flagged false.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public ArrayList<StickAddressInfo> testDatagramLegacy(String mac, InetAddress inetAddress, int timeout) throws IOException {
        ArrayList<StickAddressInfo> hostFoundList = new ArrayList<>();

        DatagramSocket socket = null;

        try{
            Log.d(TAG, "Broadcast addr: " + inetAddress.toString());
            int BUF_LEN = 256;
            byte[] buffer = new byte[BUF_LEN];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            socket = new DatagramSocket();
            String command = DISCOVERY_IDENTIFIER;
            stringToPacket(command, packet);

            // Always use the host port as the destination port
            int port = 33667;
            packet.setPort(port);
            packet.setAddress(inetAddress);
            packet.setLength(command.length());
            socket.setSoTimeout(timeout);
            Log.d(TAG, "Sending from socket:(" +
                    socket.getLocalSocketAddress().toString() + ":" +
                    socket.getLocalPort() + ")");
            for(int i=0; i<3; i++) {
                socket.send(packet);
            }

            byte[] receiveBuffer = new byte[BUF_LEN];
            DatagramPacket response = new DatagramPacket(receiveBuffer, receiveBuffer.length);

            int count = 0;

            while (true) {
                try {
                    Log.d(TAG, "UDP Receive cycle #" + (count));
                    // Replies go to the port the probe came from, so no fixed listening port is
                    // needed and no bind conflict can arise.
                    socket.receive(response);
                } catch(SocketTimeoutException socketTimeoutException) {
                    FirebaseCrashlytics.getInstance().recordException(socketTimeoutException);
                    break;
                }
                count++;

                String responseLine = stringFromPacket(response);
                String host = response.getAddress().toString();
                Log.d(TAG, responseLine + " (from " +  host + ":" + socket.getLocalPort() + ")");
                if(mac != null) {
                    if (mac.equals(responseLine)) {
                        hostFoundList.add(new StickAddressInfo(host, responseLine, false));
                        Log.d(TAG, responseLine + " (from " +  host + ":" + socket.getLocalPort() + ") MATCH");
                        break;
                    }
                } else {
                    hostFoundList.add(new StickAddressInfo(host, responseLine, false));
                }
            }

            // On timeout, release any network the process is bound to
        } catch (SocketTimeoutException socketException) {
            FirebaseCrashlytics.getInstance().recordException(socketException);
            ConnectivityManager connectivityManager = (ConnectivityManager)ZaltaTroApplication.getContext().getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.bindProcessToNetwork(null);
            }
        } finally {
            // Closing the socket releases its ephemeral port after either a match or a timeout.
            if (socket != null) {
                socket.close();
            }
        }
        return hostFoundList;
    }
}
