/*
 * Provides stateless helpers for a Solem controller integration. They turn a raw RSSI into a
 * signal level and decode a resource bitmap downsampled by a power of two. They also check a
 * controller's programs and return localized warning text, and build a localized status line from
 * a controller's running state. Finally they store a SolemTBOSController through ControllerManager
 * and add it to group 1. decodeSampledBitmapFromResource depends on calculateInSampleSize reading
 * the bounds that its first, bounds-only decode fills in.
 */
package com.zaltatro.rainbirdlib.Solem.ble;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.Solem.model.SolemController;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.database.ExecuteAfterUpdate;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBGroup;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

import java.util.ArrayList;

public class Utils {

    /**
     * Thresholds must stay ascending, because the level is the number of leading thresholds the
     * RSSI reaches, giving 0 to 4.
     */
    private static final int[] RSSILEVELS = {-100, -90, -80, -60};

    /**
     * For a given raw RSSI, return a relative signal level between 0 and (number of levels defined in RSSILEVELS) (included).
     **/
    public static int RssiRawToLevel(int rssi) {
        int level = 0;
        // The loop stops at the first threshold not reached. For example, -85 passes -100 and -90
        // but fails -80, so the level is 2; -50 passes all four and gives 4.
        while (level < RSSILEVELS.length && rssi >= RSSILEVELS[level]) {
            level++;
        }
        return level;
    }

    /**
     * Requires options.outWidth and outHeight to be already filled. It returns 1 when the image
     * fits, else the largest power of two for which both half-dimensions divided by it still
     * exceed the maximum. For example, 4000x3000 with a 1000x1000 limit gives halves 2000x1500; 1
     * passes, 2 fails because 750 is not above 1000, so the result is 2. The decode is then
     * 2000x1500, so the result can stay above the limit.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > maxHeight || width > maxWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > maxHeight
                    && (halfWidth / inSampleSize) > maxWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns an empty string when programming is reset or nothing is found. Otherwise it flags
     * programs in three int bitmasks, where bit prog set means program index prog has that fault.
     * For example, program index 2 with no start sets bit 4 in prgNoStart.
     */
    public static String checkProgrammingConsistency(SolemController controller) {
        String anommessage = "";
        int prgNoStart = 0;
        int prgNoWaterDays = 0;
        int prgNoDuration = 0;
        // Despite its name, this only sums run times, and it is only compared with zero below.
        int avgProgDuration = 0;
        if (!controller.isProgrammingReset()) {
            for (int prog = 0; prog < controller.getPrograms().size(); prog++) {
                RBProgram program = controller.getPrograms().get(prog);
                //Vérifier programmation non vide
                for (int station = 0; station < controller.getStations().size(); station++) {
                    // Station run times are indexed by the controller's station positions, so each
                    // program's station list must be at least that long.
                    int nDurrun = program.getStationProgramList().get(station).getRunTime();
                    avgProgDuration += nDurrun;
                    // The start and watering-day checks run only once per program, at its first
                    // station with a positive run time, and the break ends the scan there.
                    if (nDurrun > 0) {
                        //Vérifier que le programme contient des démarrages
                        boolean bStartFound = false;
                        for (RBStartTime start : program.getStartTimes()) {
                            if (start.getMinutesFromMidnight() != RBProgram.START_OFF) {
                                bStartFound = true;
                                break;
                            }
                        }
                        if (!bStartFound) prgNoStart = prgNoStart | (1 << prog);

                        //Vérifier que le programme contient des jours de fonctionnement
                        if ((program.getFrequency().getSolemValue() == 0)
                                && (Integer.parseInt(BitParsingUtility.booleanArrayToHexString(program.getFrequency().getCustomDays()), 16) == 0))
                            prgNoWaterDays = prgNoWaterDays | (1 << prog);
                        break;
                    }


                }
                //Vérifier que tous les départs ont une durée d'arrosage
                boolean bFoundDepart = false;
                // A second pass flags programs that have at least one start that is not START_OFF
                // but no station run time.
                for (RBStartTime start : program.getStartTimes()) {
                    if (start.getMinutesFromMidnight() != RBProgram.START_OFF) {
                        bFoundDepart = true;
                        break;
                    }
                }
                if (bFoundDepart) {
                    //Vérifier que le programme contient des durées d'arrosage
                    int nDurrun = 0;
                    for (int station = 0; station < controller.getStations().size(); station++) {
                        nDurrun += program.getStationProgramList().get(station).getRunTime();
                        // Stops once the running sum turns positive. nDurrun is then 0 only if
                        // every station checked so far had a run time of 0.
                        if (nDurrun > 0)
                            break;
                    }
                    if (nDurrun == 0) prgNoDuration = prgNoDuration | (1 << prog);

                }

            }
            // With no run time found, only this general message is returned; because the string is
            // no longer empty, the per-program messages below are skipped.
            if (avgProgDuration == 0)
                anommessage += ZaltaTroApplication.getApplication().getString(R.string.aucuneduree);

            if (anommessage.isEmpty()) {
                // Messages are appended in program order, each prefixed with the program name,
                // with no separator between them.
                for (int prog = 0; prog < controller.getPrograms().size(); prog++) {
                    if ((prgNoStart & (1 << prog)) != 0)
                        anommessage += String.format("%s : " + ZaltaTroApplication.getApplication().getString(R.string.sansdemarrage), controller.getPrograms().get(prog).getName());
                    if ((prgNoWaterDays & (1 << prog)) != 0)
                        anommessage += String.format("%s : " + ZaltaTroApplication.getApplication().getString(R.string.noWateringDay), controller.getPrograms().get(prog).getName());
                    if ((prgNoDuration & (1 << prog)) != 0)
                        anommessage += String.format("%s : " + ZaltaTroApplication.getApplication().getString(R.string.noDuration), controller.getPrograms().get(prog).getName());
                }
            }
        }
        return anommessage;
    }

    /**
     * Reuses the stored controller whose stick matches the original MAC address, or creates one of
     * the same type. It creates stations, reloads them, copies fields and the Bluetooth key, marks
     * the record complete and saves it. Group membership is handled only after the save completes.
     */
    public static void createController(final SolemTBOSController oController) {

        ControllerManager oCtrlMgr = ControllerManager.getInstance();
        RBController oNewController = oCtrlMgr.controllerForStick(oController.getControllerInfo().getNetworkInfo().getOriginalMacAddress());
        if (oNewController == null) {
            //Nouveau controlleur à ajouter à la base
            oNewController = oCtrlMgr.createRBController(oController.getType());
            oNewController.getControllerInfo().getNetworkInfo().setMacAddress(oController.getControllerInfo().getNetworkInfo().getOriginalMacAddress());
        }




        //Creation des stations en fonction du nombre de voies de la tête
        ArrayList<Integer> stationList = new ArrayList<Integer>();
        for (int i = 0; i < oController.getStations().size(); i++)
            stationList.add(i + 1);
        oCtrlMgr.createStationsForController(oNewController, stationList);

        StationRBDataSource oStationDataSource = new StationRBDataSource();
        // Replaces the in-memory stations with the rows stored for this controller id.
        oNewController.setStations(oStationDataSource.getStationsFromParentId(oNewController.getId(), oCtrlMgr.getTable()));
        // The cast requires the manager to have created a SolemTBOSController for this type. The
        // variable is final so the callback below can capture it.
        final SolemTBOSController finalNewController = (SolemTBOSController) oNewController;
        oController.copyFieldsTo(finalNewController);
        finalNewController.setBluetoothKey(oController.getBluetoothKey());
        finalNewController.setIncompleteRecord(false);
        oCtrlMgr.updateRBController(finalNewController, new ExecuteAfterUpdate() {
            @Override
            public void afterUpdate() {
                ControllerManager cMgr = ControllerManager.getInstance();
                if (cMgr != null) {
                    // Group id 1 serves as the all-controllers group; if it is absent, a group
                    // with the localized all-controllers name is created. The controller is added
                    // and the group saved only if it is not already a member.
                    RBGroup oAllCGroup = cMgr.getGroup(1L);
                    if (oAllCGroup == null)
                        oAllCGroup = cMgr.createGroup(ZaltaTroApplication.getContext().getString(R.string.allControllers));
                    if (!oAllCGroup.containsController(finalNewController.getId())) {
                        oAllCGroup.addController(finalNewController);
                        cMgr.updateGroup(oAllCGroup);
                    }
                }
            }
        });
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId, int reqWidth, int reqHeight) {


        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, without allocating pixels, so the
        // sample size can be computed before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);


        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns early with a single message for an active rain sensor alarm (sensor type 1, not in
     * manual test) or for the off state. Otherwise it builds program and station text, adds a
     * manual prefix, and then appends anomaly and sensor-fault lines.
     */
    public static String statusString(SolemController oSTController) {
        StringBuffer oStringBuffer = new StringBuffer();
        SolemController oController = oSTController;

        int nN = oController.getRunningProgram();

        int nDur;
        int nSt = oController.getRunningStation();
        String szStatName = "";

        //Avant toute chose, vérifier l'état du capteur de pluie
        if (oController.isSensorAlarm()&&(oController.getSensorType()==1)&& !oController.isManualTest()) {
            oStringBuffer.append(  ZaltaTroApplication.getContext().getString(R.string.rainSensorActive));
            return oStringBuffer.toString();
        }
        if (oController.getOffState() > 0) {
            oStringBuffer.append(  ZaltaTroApplication.getContext().getString(R.string.off));
            // An off state of 255 prints no day count. Other positive values print the count with
            // the singular word for 1; for example, 3 gives " 3 " followed by the plural day word.
            if (oController.getOffState() != 255) {
                oStringBuffer.append(String.format(" %d ", oController.getOffState()));
                if (oController.getOffState() == 1)
                    oStringBuffer.append(ZaltaTroApplication.getContext().getString(R.string.jour));
                else
                    oStringBuffer.append(ZaltaTroApplication.getContext().getString(R.string.jours));
            }
            return oStringBuffer.toString();
        } else if (nN > 0) {
            // Adding 64 maps program 1 to 'A' and 2 to 'B'.
            nN += 64;
            if (nSt > 0)
                oStringBuffer.append(String.format(ZaltaTroApplication.getContext().getString(R.string.programIsWatering), String.valueOf((char) nN)) + " ");
            else
                oStringBuffer.append(ZaltaTroApplication.getContext().getString(R.string.programme) + " " + String.valueOf((char) nN) + " " + ZaltaTroApplication.getContext().getString(R.string.encours));
        }
        if (nSt > 0) {
            // The running station number is 1-based. An unnamed station 4 shows as the upper-cased
            // valve word followed by "4".
            szStatName = oController.getStations().get(nSt - 1).getName();
            if (szStatName == null || szStatName.equals(""))
                szStatName = ZaltaTroApplication.getContext().getString(R.string.valve).toUpperCase() + " " + nSt;
            oStringBuffer.append(String.format("%s", szStatName));
            nDur = oController.getRemainingDuration();
            // Splits the remaining duration by 60 into two zero-padded fields, so 125 prints "
            // 02:05".
            oStringBuffer.append(String.format(" %02d:%02d", (nDur / 60), (nDur % 60)));

        }

        if (oController.isManualOrigin())
            oStringBuffer.insert(0, ZaltaTroApplication.getContext().getString(R.string.manuel) + " ");

        //Afficher erreur vannes presentes dans l'installation seulement
        String szAnomaly = "";
        if (oController.hasStationAnomaly()) {

            // Only installed stations are scanned, and they are listed 1-based; anomalies at
            // indexes 0 and 2 give "1, 3".
            for (int i = 0; i < oController.getStations().size(); i++) {
                if (oController.getStationAnomaly()[i]) {
                    if (!szAnomaly.isEmpty())
                        szAnomaly += ", ";

                    szAnomaly += String.valueOf(i + 1);
                }
            }
            // A newline is added only when text precedes it, so a lone anomaly or sensor line has
            // no leading break.
            if (oStringBuffer.length() > 0)
                oStringBuffer.append("\n");
            oStringBuffer.append(ZaltaTroApplication.getContext().getString(R.string.overflowOn) + " " + ZaltaTroApplication.getContext().getString(R.string.valve).toUpperCase() + " " + szAnomaly);
        }

        if (oController.isSensorDefault()) {
            if (oStringBuffer.length() > 0)
                oStringBuffer.append("\n");
            oStringBuffer.append(ZaltaTroApplication.getContext().getString(R.string.tbos_error) + " " + ZaltaTroApplication.getContext().getString(R.string.sensor));
        }

        return oStringBuffer.toString();
    }
}
