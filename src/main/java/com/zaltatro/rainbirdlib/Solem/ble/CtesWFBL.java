/*
 * Shared int codes and Bundle key strings for BLE scanning and DFU detection. A scan reports
 * through a notification helper with an action code naming the scan, and a result code: IRLT_* for
 * success, IECHEC_* for failure. The INBUNDLE_* strings name Bundle entries.
 */
package com.zaltatro.rainbirdlib.Solem.ble;

public class CtesWFBL {

    public final static int STATION_NAME_SIZE=12;
    public final static int BL_NAME_SIZE=12;
    public final static int IRRI_MAX_START_TIME=8;
    public final static int IRRI_MAX_STATIONS_IS=12;
    public final static int IRRI_OFF_PERMANENT=255;
    public final static int IRRI_MAX_PGMES=3; // Nbre de programme exploité
    public final static int IRRI_MAX_MINSTARTTIME =1440;
    public final static int IRRI_PGM_CYCLE_PERSONNALISE=0;


    /**
     * Action code sent by the main scan's timeout; the DFU scan sends ACTION_BLE_DFUSCAN (51)
     * instead, so receivers tell the two scans apart by this value.
     */
    public static final int ACTION_BLE_SCANNER =50;

    public static final int MY_PERMISSIONS_REQUEST=123;

    // ERREURS
    public static final int IECHEC_HRSTPS=11;
    public static final int IECHEC_PBACTION=13;
    public static final int IECHEC_PBPRODUIT=14;

    // NOTIFICATIONS
    public final static int NOTIFIE_NEW_DEVICE = 1;
    public final static int NOTIFIE_OLD_DEVICE = 2;
    public final static int NOTIFIE_FIN_SSACTION=53;
    //
    // Transport Aller+Retour
    public final static String INBUNDLE_IN_DFU="fr.solem.wfblbases.cteswfbl.indfu";
    public final static String INBUNDLE_IN_INST="fr.solem.wfblbases.cteswfbl.ininstall";
    public final static String INBUNDLE_NOTIFICATION_URL_ACTION = "fr.solem.wfblbases.cteswfbl.urlaction";
    public final static String INBUNDLE_NOTIFICATION_FONCTION = "fr.solem.wfblbases.cteswfbl.fonction";
    public final static String INBUNDLE_NOTIFICATION_PARAMETRE = "fr.solem.wfblbases.cteswfbl.parametre";
    public final static String INBUNDLE_NOTIFICATION_CODE_RESULTAT = "fr.solem.wfblbases.cteswfbl.resultat";
    public final static String INBUNDLE_NOTIFICATION_DEVICE = "fr.solem.wfblbases.cteswfbl.bledevice";
    /**
     * Read with getLong by the main scan's timeout, which removes a nearby device whose stored
     * time differs from now by more than 10 seconds.
     */
    public final static String INBUNDLE_BLESEENAT = "fr.solem.wfblbases.cteswfbl.seenAt";
    public final static String INBUNDLE_NAME = "fr.solem.wfblbases.cteswfbl.name";
    public final static String INBUNDLE_TYPE = "fr.solem.wfblbases.cteswfbl.type";
    /**
     * Same string as INBUNDLE_NOTIFICATION_DEVICE, so both names address one Bundle entry.
     */
    public final static String INBUNDLE_BLEDEVICE = "fr.solem.wfblbases.cteswfbl.bledevice";
    public final static String INBUNDLE_RSSI = "fr.solem.wfblbases.cteswfbl.rssi";
    public final static String INBUNDLE_MADRESSE = "fr.solem.wfblbases.cteswfbl.madresse";

    // Actions dans scan BLE
    public final static int ACTION_BLE_DFUSCAN =51;


    /**
     * The DFU scan's result depends on the advertised name. It gives IRLT_SUCCES_IN_DFU for an
     * exact match with the expected DFU name, _IN_I for a trailing "I" and _IN_N for a trailing
     * "N". Any other name gives IECHEC_PBPRODUIT, and a timeout gives IECHEC_HRSTPS.
     */
    public static final int IRLT_SUCCES=1;
    public static final int IRLT_SUCCES_IN_DFU=3;
    public static final int IRLT_SUCCES_IN_I=4; // In bootLoader ancienne version
    public static final int IRLT_SUCCES_IN_N=5; // Not in DFU

}
