package com.zaltatro.rainbirdlib.Solem.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

///////////////////////////////////////////////////////////////////////////////////////////////
/// BLEUtils
/// Fichier: BLEUtils.java
//
// Gathers some useful primitives. Static functions
//
//
///////////////////////////////////////////////////////////////////////////////////////////////

public class BLEUtils {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// extractUuid()
    //
    // Extract the UUID from the advertising data.
    // Return the first 16-bit/128-bit UUID found.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static UUID extractUuid (final byte[] AdvDatas)
    {
        // This all-zero UUID is returned when no UUID field is found or the data ends early.
        UUID uuid = new UUID(0,0);

        String tmpBlock = "";
        byte block_len=0;
        byte block_type=0;
        int cur=0;
        boolean bSuccess = false;

        // Advertising data is a series of AD structures, each laid out as length, type, then
        // length-1 bytes of data.
        while ((cur < AdvDatas.length)&&(!bSuccess))
        {
            // The length byte counts the type byte as well. That is why skipping from the type
            // position by block_len lands on the next length byte.
            block_len = AdvDatas[cur];
            cur += 1;

            if (cur >= AdvDatas.length)
            {
                //oups
                return uuid;
            }
            block_type = AdvDatas[cur];

            switch (block_type)
            {
                case 2: // Partial list of 16-bit UUIDs
                case 3: // Complete list of 16-bit UUIDs
                    //ok 16-bit UUID found
                    if ((AdvDatas.length - (cur + 1)) < 2)
                    {
                        return uuid;
                    }
                    tmpBlock="0000";
                    // The UUID bytes arrive least-significant first, so the loop reads them in
                    // reverse. For example, bytes 0x0D 0x18 become "0000180D" inside the Bluetooth
                    // base UUID.
                    for (int i = (cur + 2); i >= (cur + 1); i--)
                    {
                        tmpBlock += String.format("%02X", AdvDatas[i]);
                    }
                    tmpBlock += "-0000-1000-8000-00805f9b34fb";
                    uuid =  UUID.fromString(tmpBlock);
                    bSuccess = true;
                    break;
                case 6: // Partial list of 128-bit UUIDs
                case 7: // Complete list of 128-bit UUIDs
                    // ok 128-bit UUID found
                    if ((AdvDatas.length - (cur + 1)) < 16)
                    {
                        return uuid;
                    }
                    tmpBlock = "";
                    // Reverses the 16 little-endian bytes into a 32-hex-digit string, which is
                    // then split 8-4-4-4-12 into the standard UUID form.
                    for (int i = (cur + 16); i >= (cur + 1); i--)
                    {
                        tmpBlock += String.format("%02X", AdvDatas[i]);
                    }
                    tmpBlock = tmpBlock.substring(0, 8) + "-" + tmpBlock.substring(8,12) + "-" + tmpBlock.substring(12,16) + "-" + tmpBlock.substring(16,20) + "-" + tmpBlock.substring(20,32);
                    uuid =  UUID.fromString(tmpBlock);
                    bSuccess = true;
                    break;
                default: // others
                    //Nothing
                    break;
            }//switch

            if (!bSuccess)
            {
                //skip to the next
                cur += (block_len & 0xFF);
            }//if
        }//while

        return uuid;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// getWholeName()
    //
    // Extract the complete local name from the advertising data.
    // Return an empty string if none is found.
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static String getWholeName (final byte[] AdvDatas)
    {
        String resultName = "";

        byte t_len=0;
        byte t_type=0;
        int cur=0;

        while (cur < AdvDatas.length)
        {
            t_len = AdvDatas[cur];
            cur += 1;
            // A zero length marks the padding at the end of the advertising data.
            if (t_len == 0)
            {
                break;
            }
            if (cur >= AdvDatas.length)
            {
                break;
            }
            t_type = AdvDatas[cur];
            if (t_type == 0)
            {
                break;
            }
            cur += 1;
            // copyOfRange pads with zeros when the declared length runs past the end of the array.
            // The length byte is read as unsigned (0 to 255).
            byte [] tmpData = Arrays.copyOfRange(AdvDatas, cur, (cur + ((t_len & 0xFF) - 1)));
            if (tmpData.length > 0)
            {
                // Type 9 is the Complete Local Name. A Shortened Local Name (type 8) is not used.
                if (t_type==9)
                {
                    //Complete local name
                    resultName = new String(tmpData, StandardCharsets.UTF_8);
                    break;
                }
            }
            cur += ((t_len & 0xFF) - 1);
        }//while

        return resultName;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// BLEUtils::isBluetoothLEStarted()
    //
    // Does this smartphone support Bluetooth LE & is the bluetooth LE activated
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isBluetoothLEStarted(final Context Context)
    {
        boolean bIsStarted = false;

        if (Context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            //le bluetooth est supporte
            final BluetoothManager BLEmanager = (BluetoothManager)Context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (BLEmanager != null)
            {
                BluetoothAdapter BLEadapter = BLEmanager.getAdapter();
                if (BLEadapter != null)
                {
                    bIsStarted = BLEadapter.isEnabled();
                }
            }
        }
        return bIsStarted;
    }

    ////////////////////////////////////////////////////////////////////
    //// BLEUtils::bundleNotification()
    //
    // Builds the bundle carried by a notification message.
    //
    ////////////////////////////////////////////////////////////////////
    public static Bundle bundleNotification (final int Url, final boolean bFonction, final int wResultat, final int wParametre, final BluetoothDevice __Device)
    {
        // The keys match those read by the code that receives these messages, so renaming a key
        // breaks that exchange.
        final Bundle cBundle = new Bundle(4);
        cBundle.putInt( "fr.solem.wfblbases.cteswfbl.urlaction", Url );
        cBundle.putBoolean( "fr.solem.wfblbases.cteswfbl.fonction", bFonction );
        cBundle.putInt( "fr.solem.wfblbases.cteswfbl.resultat", wResultat );
        cBundle.putInt( "fr.solem.wfblbases.cteswfbl.parametre", wParametre );
        cBundle.putParcelable("fr.solem.wfblbases.cteswfbl.bledevice", __Device);
        return cBundle;
    }//bundleNotification


    ////////////////////////////////////////////////////////////////////
    //// BLEUtils::notifyDfuDevice()
    //
    // Notifications devices in DFU mode
    //
    ////////////////////////////////////////////////////////////////////
    static public void notifyDfuDevice ( Handler __Handler, final int __type, int __major, int __minor,  BluetoothDevice __Device)
    {
        Message cMsg;
        try
        {
            cMsg = Message.obtain( __Handler );
            Bundle sBdl = bundleNotification ( __type, true, __major, __minor, __Device);
            // The receiver tells message kinds apart by their what code. A DFU-device notification
            // uses NOTIFIE_FIN_SSACTION.
            cMsg.what = CtesWFBL.NOTIFIE_FIN_SSACTION;
            cMsg.setData( sBdl );
            cMsg.sendToTarget();
        }
        catch ( Exception ex )
        {
            // ignored
        }
    }//notifyDfuDevice

}//class BLEUtils
