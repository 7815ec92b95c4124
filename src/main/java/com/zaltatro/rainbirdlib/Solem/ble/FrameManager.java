package com.zaltatro.rainbirdlib.Solem.ble;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zaltatro.rainbirdlib.Solem.model.SolemController;
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

import org.joda.time.DateTime;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class FrameManager {

    public static  final byte CMD_ID 			          = (byte)0x01;
    public static  final byte CMD_SET_TIME 		          = (byte)0x03;
    public static  final byte CMD_MANUAL         	      = (byte)0x09;
    public static  final byte CMD_WR_PRG 		          = (byte)0x0F;
    public static  final byte CMD_RD_PRG 		          = (byte)0x11;
    public static  final byte CMD_STATUT 		          = (byte)0x13;
    public static  final byte CMD_WR_CARAC 		          = (byte)0x15;
    public static  final byte CMD_RD_CARAC 		          = (byte)0x17;
    public static  final byte CMD_INSTALL_CODE 	          = (byte)0x19;
    public static  final byte CMD_WR_CODE                 = (byte)0x1B;
    public static  final byte CMD_BOOTLOADER             = (byte)0x1D;
    public static  final byte CMD_INSTALL_NAME		      = (byte)0x1F;
    public static  final byte CMD_MODE_INSTALL			  = (byte)0x21;
    public static  final byte CMD_INSTALL_END			  = (byte)0x23;
    public static  final byte CMD_SAVE_BACKUP			  = (byte)0x25;
    public static  final byte CMD_RESTORE_BACKUP          = (byte)0x27;
    public static  final byte CMD_CLEAR_PROG              = (byte)0x29;

    // action demandée par une trame CMD_MANUAL (1er octet de data, après l'IT)
    public static  final byte MANUAL_STOP                 = (byte)0x00; // arrêt de l'arrosage en cours
    public static  final byte MANUAL_TEST_VALVES          = (byte)0x01; // test de toutes les vannes : durée (s) sur 3 octets
    public static  final byte MANUAL_RUN_STATION          = (byte)0x02; // une vanne (1..n) puis durée (s) sur 3 octets
    public static  final byte MANUAL_RUN_PROGRAM          = (byte)0x03; // un programme (1 = A, comme runningProgram du statut)
    public static  final byte MANUAL_OFF                  = (byte)0x10; // arrêt : nombre de jours (0 = permanent)
    public static  final byte MANUAL_ON                   = (byte)0x11; // remise en marche




    protected static final int INDEX_CODE               = 0 ;
    protected static final int INDEX_LENGTH             = 1 ;
    protected static final int INDEX_IT					= 2 ;
    protected static final int INDEX_DATA			  	= 3 ;
    protected static final int ERROR_NACK = 0xF0;
    // trame = [code, longueur, (IT,) données..., checksum LSB, checksum MSB] (cf. updateChecksum),
    // la longueur compte les octets entre elle et le checksum.
    // IT présent pour 01 03 09 0B 0D 0F 11 13 15 17 (réponses en cascade : IT décroît jusqu'à 0),
    // absent pour 07 19 1B 1D 1F 23 25 27 29 et leurs réponses (données dès l'octet [2],
    // cf. installCodeAnswer, restoreBackupAnswer). Réponse = code + 1.
    // Refus : [code + 1, 1, 0xF0, erreur (non nulle), checksum] (cf. checkAnswer).
    public static final int[] BATTERY_LEVELS = {60,65,70,75,80}; // seuils des niveaux de batterie


    private final Context mContext;
    protected int iProgram = -1;
    protected int firstITforProgram = -1;
    public ArrayList<String> mErrorsArray;
    public Bundle mInfoBundle;
    public SolemController controller;


    public FrameManager(Context context, SolemController controller){
        mContext = context;
        this.controller = controller;
        mErrorsArray = new ArrayList<>(1);
        mInfoBundle = new Bundle();
    }


///////////////////////////////////////////
///////////////////////////////////////////
/// fonctions de base bas-niveau
///////////////////////////////////////////
///////////////////////////////////////////

    // calcule le checksum de la trame à envoyer et le remplace dans les 2 derniers octets
    protected static void updateChecksum(byte[] dataToSend) {
        int checksum = 0;

        for (int i = 0; i < dataToSend.length - 2; i++) {
            checksum += (dataToSend[i] & 0xFF);
        }

        dataToSend[dataToSend.length - 2] = (byte) (checksum % 256);
        dataToSend[dataToSend.length - 1] = (byte) (checksum / 256);
    }

    // calcule le checksum des composants d'une liste de trame et remplace les 2 derniers octets
    protected static void updateChecksum(ArrayList<byte[]> frameList) {
        for (byte[] frame : frameList)
            updateChecksum(frame);
    }

    // construit une trame complète [code, longueur, octets..., checksum LSB, checksum MSB]
    // la longueur compte les octets entre elle et le checksum (IT compris quand la commande en a un)
    protected static byte[] buildFrame(byte code, byte... body) {
        byte[] frame = new byte[body.length + 4];
        frame[INDEX_CODE] = code;
        frame[INDEX_LENGTH] = (byte) body.length;
        System.arraycopy(body, 0, frame, INDEX_IT, body.length);
        updateChecksum(frame);
        return frame;
    }

    // ajoute les 2 octets de checksum à une trame [code, longueur, ...] déjà remplie
    protected static byte[] withChecksum(byte[] frame) {
        byte[] fullFrame = Arrays.copyOf(frame, frame.length + 2);
        updateChecksum(fullFrame);
        return fullFrame;
    }

    // convertit 2 octets (poids fort en premier) en entier
    protected static int intValue(byte msb, byte lsb) {
        return ((lsb & 0xFF) + ((msb << 8) & 0xFF00));
    }

    // convertit 3 octets (poids fort en premier) en entier
    protected static int int3Value(byte msb, byte mb, byte lsb) {
        return ((lsb & 0xFF) + ((mb << 8) & 0xFF00) + ((msb << 16) & 0xFF0000));
    }

    // convertie 1 octet en entier
    protected static int byteValue(byte value) {
        return value & 0xFF;
    }

    // converti un octet de batterie en pallier pour l'interface
    protected static int batteryToLevel(byte b) {
        int level = 0;
        while (level < BATTERY_LEVELS.length && b >= BATTERY_LEVELS[level]) level++;
        return level;
    }

    public int bytes2bigendian (byte msb, byte mb, byte lsb){
        return (lsb&0xFF) + ((mb << 8 ) & 0xFF00) + ((msb << 16 ) & 0xFF0000);
    }

    // indique si la commande déclenche une cascade de réponse
    // dans ce cas, il faudra alors attendre que la dernière soit arrivée
    public static boolean isDecrementalCommand(int commandCode) {
        return commandCode == CMD_ID
                || commandCode == CMD_MANUAL
                || commandCode == CMD_RD_OUTPUT_NAME
                || commandCode == CMD_RD_PRG
                || commandCode == CMD_STATUT
                || commandCode == CMD_RD_CARAC;
    }

    /// Constantes identifiant les différentes commandes à envoyer


    public static final byte CMD_WR_OUTPUT_NAME 	  	  = (byte)0x0B;
    public static final byte CMD_RD_OUTPUT_NAME 	  	  = (byte)0x0D;
    public static final byte CMD_WRITE_NAME 	  		  = (byte)0x07;

    // détermine si une réponse est attendue pour la commande
    public static boolean isResponseExpected(byte[] frame) {
        return true;
    }

    // détermine si la réponse au message indique la fin du traitement de la commande
    public boolean isLastAnswerForCommand(byte[] answerFrame) {

        if (answerFrame.length < 3) return true;

        int commandCode = answerFrame[0] - 0x01;
        if(isDecrementalCommand(commandCode)) {
            if (answerFrame[INDEX_IT] == 0) return true;
            if (byteValue(answerFrame[INDEX_IT]) == ERROR_NACK) return true; // NACK : IT à 0xF0 (cf. checkAnswer)
            return false;
        }
        else return true;
    }

///////////////////////////////////////////
///////////////////////////////////////////
/// fonctions de gestion générales
///////////////////////////////////////////
///////////////////////////////////////////

    // regarde si la trame reçue est une réponse en erreur (et récupère l'erreur si nécessaire)
    protected int checkAnswer(byte[] answerFrame) {
        int error = 0;

        //regarde si l'octet IT est à 0xF0
        //et si la longueur annoncée est de 1 octet
        if (answerFrame.length>3 && byteValue(answerFrame[INDEX_IT])==ERROR_NACK && answerFrame[INDEX_LENGTH]==1) error=answerFrame[INDEX_DATA];


        if (error != 0) {
            String errorString = String.format("%d", error & 0xFF);
            getErrorsArray().add(errorString);
        }
        return error;
    }

    // trie les données reçues dans la réponse selon la commande reçue
    protected void manageAnswer(byte[] answerFrame) {
        try {
        int commandCode = answerFrame[0] - 0x01;


            switch (commandCode) {
                case CMD_ID:
                    identificationAnswer(answerFrame);
                    break;
                case CMD_SET_TIME:
                    setTimeAnswer(answerFrame);
                    break;
                case CMD_MANUAL:
                case CMD_STATUT:
                    statusAnswer(answerFrame);
                    break;
                case CMD_RD_PRG:
                    readConfigAnswer(answerFrame);
                    break;
                case CMD_RD_CARAC:
                    readCaracAnswer(answerFrame);
                    break;
                case CMD_INSTALL_CODE:
                    installCodeAnswer(answerFrame);
                    break;
                case CMD_RD_OUTPUT_NAME:
                    outputNameReadAnswer(answerFrame);
                    break;
                case CMD_RESTORE_BACKUP:
                    restoreBackupAnswer(answerFrame);
                    break;
            }
        } catch (Exception e)
        {
            return;
        }
    }

///////////////////////////////////////////
///////////////////////////////////////////
/// fonction helper pour générer un bundle à renvoyer
/// en fonction d'une liste de réponse
///////////////////////////////////////////
///////////////////////////////////////////

    // Traiter l'ensemble des réponses, les uns après les autres, en renvoyant
    // un bundle comportant éventuellement des erreurs détectées
    public Bundle getResultBundle(ArrayList<byte[]> answerArray) {

        // crée le bundle
        Bundle result = new Bundle();

        getErrorsArray().clear();
        getInfoBundle().clear();

        // traite chacune des réponses
        byte[] answerFrame;
        for (Object answerFrameO : answerArray) {
            answerFrame = (byte[]) answerFrameO;
            checkAnswer(answerFrame);
        }

        // si des erreurs ont été relevées, les ajoute au bundle
        if (getErrorsArray().size() != 0) {
            // regarde et gère les erreurs
            result.putStringArrayList("erreurs", getErrorsArray());
        } else {
            for (Object answerFrameO : answerArray) {
                answerFrame = (byte[]) answerFrameO;
                manageAnswer(answerFrame);
            }
            result.putBundle("informations", getInfoBundle());
        }
        return result;
    }

    public ArrayList<String> getErrorsArray() {
        return mErrorsArray;
    }

    public Bundle getInfoBundle() {
        return mInfoBundle;
    }


///////////////////////////////////////////
///////////////////////////////////////////
/// fonctions pour générer les requêtes
/// de chaque commande à envoyer
///////////////////////////////////////////
///////////////////////////////////////////

    public ArrayList<byte[]> bootloaderRequest() {
        ArrayList<byte[]> requests = new ArrayList<>(1);
        byte[] request = buildFrame(CMD_BOOTLOADER);
        requests.add(request);
        return requests;
    }

    public ArrayList<byte[]> cancelRestoreBackupRequest() {
        ArrayList<byte[]> requests = new ArrayList<>();
        // même trame que restoreBackupRequest avec 255 : plus de restauration en attente (cf. restoreBackupAnswer)
        byte[] dataToSend = buildFrame(CMD_RESTORE_BACKUP, (byte)0xFF);
        requests.add(dataToSend);
        return requests;
    }

    public ArrayList<byte[]> factoryResetRequest() {
        ArrayList<byte[]> requests = new ArrayList<>();
        byte[] dataToSend = buildFrame(CMD_CLEAR_PROG);
        requests.add(dataToSend);
        return requests;
    }

    public ArrayList<byte[]> configurationRequest(SolemController mController){

        ArrayList<byte[]> requests = new ArrayList<>();

        requests.addAll(writeCaracRequest(mController));
        int prgNumber;
        for (prgNumber=0 ; prgNumber<3 ; prgNumber++)
            requests.addAll(configIrri(mController,prgNumber));

        return requests;
    }

     public ArrayList<byte[]> configIrri (SolemController mController, int prgNumber){

        Calendar now = Calendar.getInstance();

        RBProgram prog = mController.getProgramWithNumber(prgNumber);
        ArrayList<RBStartTime> stTimes = prog.getStartTimes();
        final int nStations = prog.getStationProgramList().size();
        final int[] runTimes = new int[nStations];
        for (int i = 0; i < nStations; i++) {
            runTimes[i] = prog.getStationProgramList().get(i).getRunTime();
        }

        ArrayList<byte[]> WorkList = new ArrayList<>(2);

        byte cValue = (byte) ((0xFF & prgNumber) | 0x10);

        // Occurence nominale
        WorkList.add(withChecksum(new byte[] {
                CMD_WR_PRG,
               14,
               0x00,
                cValue,

                // délai entre sorties et ajustement saisonnier
                (byte) (prog.getInterOutputsDelay()>>8),
                (byte) (prog.getInterOutputsDelay()&0xFF),
                (byte) (prog.getSeasonalAdjust()>>8),
                (byte) (prog.getSeasonalAdjust()&0xFF),

                /*Frequency*/
                (byte)(prog.getFrequency().getSolemValue()&0xFF),
                (byte)Integer.parseInt(BitParsingUtility.booleanArrayToHexString(prog.getFrequency().getCustomDays()),16),
                (byte) (prog.getFrequency().getCyclicDays()& 0xFF),
                (byte) (prog.getFrequency().getDaysRemaining()& 0xFF),

                (byte) (now.get(Calendar.DAY_OF_MONTH)),
                (byte) (now.get(Calendar.MONTH)+1),
                (byte) ((now.get(Calendar.YEAR)>>8)&0xFF),
                (byte) (now.get(Calendar.YEAR)&0xFF),

        }));

        // Starts
        // 8 X 2bytes
        byte[] Starts = new byte[]{
                CMD_WR_PRG,
                18,
                0x01,
                cValue,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
        };
        for (int i = 0; i < 8; i++) {
            int s = stTimes.get(i).getMinutesFromMidnight();
            if (s < 0 || s > 1440) s = 1440; // = off
            Starts[4 + i * 2] = (byte) ((s >> 8) & 0xFF);
            Starts[5 + i * 2] = (byte) (s & 0xFF);
        }

        WorkList.add(withChecksum(Starts));


        // Durations
        byte[] Durations1 = new byte[]{
                CMD_WR_PRG,
                17,
                0x02,
                cValue,
                0x00, 0x00, 0x00,// sation 01
                0x00, 0x00, 0x00,// sation 02
                0x00, 0x00, 0x00,// sation 03
                0x00, 0x00, 0x00,// sation 04
                0x00, 0x00, 0x00// sation 05
        };
        // la dernière durée lue est conservée d'une station à l'autre
        int v = 0;
        {
            int i;
            for (i = 0; i < 5; i++) {
                if (i < runTimes.length) {
                    v = runTimes[i];
                }
                if (v > 0) {
                    Durations1[4 + i * 3] = (byte) ((v >> 16) & 0xFF);
                    Durations1[5 + i * 3] = (byte) ((v >> 8) & 0xFF);
                    Durations1[6 + i * 3] = (byte) (v & 0xFF);
                }
            }
        }
        WorkList.add(withChecksum(Durations1));


        // Durations
        byte[] Durations2 = new byte[]{
                CMD_WR_PRG,
                17,
                0x03,
                cValue,
                0x00, 0x00, 0x00,// sation 06
                0x00, 0x00, 0x00,// sation 07
                0x00, 0x00, 0x00,// sation 08
                0x00, 0x00, 0x00,// sation 09
                0x00, 0x00, 0x00};// sation 10
        {
            int i;
            for (i = 0; i < 5; i++) {
                int s = i + 5;
                if (s < runTimes.length) {
                    v = runTimes[s];
                }
                if (v > 0) {
                    Durations2[4 + i * 3] = (byte) ((v >> 16) & 0xFF);
                    Durations2[5 + i * 3] = (byte) ((v >> 8) & 0xFF);
                    Durations2[6 + i * 3] = (byte) (v & 0xFF);
                }
            }
        }
        WorkList.add(withChecksum(Durations2));


        return WorkList;

    }

    // envoie la date et l'heure du système au contrôleur
    public ArrayList<byte[]> setTimeRequest() {

        // récupère l'heure et la date du système
        Calendar calendar = Calendar.getInstance();

        ArrayList<byte[]> requests = new ArrayList<>(3);
        // créée la trame a envoyer pour l'initialisation de la date/heure
        byte[] dataToSend = new byte[]{
                CMD_SET_TIME,
                7, // IT + 6 octets, comme les autres trames
                0,
                (byte)(calendar.get(Calendar.YEAR)-1900),
                (byte)(calendar.get(Calendar.MONTH)+1),
                (byte)calendar.get(Calendar.DAY_OF_MONTH),
                (byte)calendar.get(Calendar.HOUR_OF_DAY),
                (byte)calendar.get(Calendar.MINUTE),
                (byte)calendar.get(Calendar.SECOND)
        };
        requests.add(withChecksum(dataToSend));
        return requests;
    }

    // demande le nom et le n° série du contrôleur
    public ArrayList<byte[]> identificationRequest() {
        ArrayList<byte[]> requests = new ArrayList<>();
        byte[] dataToSend = buildFrame(CMD_ID, (byte)0x00);
        requests.add(dataToSend);
        return requests;
    }

    public ArrayList<byte[]> installCodeRequest() {


        ArrayList<byte[]> requests = new ArrayList<>(1);
        // pas de données : code, longueur 0 et la place du checksum
        byte[] dataToSend = new byte[]{CMD_INSTALL_CODE, 0x00, 0x00, 0x00};
        requests.add(dataToSend);

        updateChecksum(requests);
        return requests;
    }

    public ArrayList<byte[]> installNameRequest(String installName) {


        ArrayList<byte[]> requests = new ArrayList<>(1);

        byte[] inputBytes = installName.getBytes(StandardCharsets.UTF_8);


        // code, longueur, nom sur 12 octets (complété par des 0), checksum
        byte[] dataToSend = new byte[2 + CtesWFBL.BL_NAME_SIZE + 2];
        dataToSend[INDEX_CODE] = CMD_INSTALL_NAME;
        dataToSend[INDEX_LENGTH] = (byte) CtesWFBL.BL_NAME_SIZE;
        requests.add(dataToSend);

        // insere les octets du nom dans le tableau des requêtes à la position [2]
        System.arraycopy(inputBytes, 0, requests.get(0), 2, Math.min(inputBytes.length, requests.get(0).length - 4));
        updateChecksum(requests);

        return requests;
    }

    public ArrayList<byte[]> installEndRequest(int bluetoothKey) {

        ArrayList<byte[]> requests = new ArrayList<>(1);

        // clé bluetooth sur 3 octets, poids fort en premier (cf. installCodeAnswer)
        byte[] dataToSend = buildFrame(CMD_INSTALL_END,
                (byte)(bluetoothKey >> 16), (byte)(bluetoothKey >> 8), (byte)bluetoothKey);
        requests.add(dataToSend);

        return requests;
    }
    // renvoie la liste des trames pour récupérer le budget mensuel, le délai et quelle vanne utilise le délai
    public ArrayList<byte[]> readCaracRequest() {

        ArrayList<byte[]> requests = new ArrayList<>();

        byte[] dataToSend = buildFrame(CMD_RD_CARAC, (byte)0x00);
        requests.add(dataToSend);
        return requests;

    }

    // demande pour ouvrir les vannes manuellement utilisés par le mode de contrôle direct
    public ArrayList<byte[]> manualRunValvesRequest(int testDuration) {
        ArrayList<byte[]> requests = new ArrayList<>(1);

        // durée en secondes sur 3 octets, poids fort en premier
        byte[] dataToSend = buildFrame(CMD_MANUAL, (byte)0x00, MANUAL_TEST_VALVES,
                (byte)(testDuration >> 16), (byte)(testDuration >> 8), (byte)testDuration);
        requests.add(dataToSend);
        return requests;
    }

    // demande pour arrêter les vannes manuellement utilisés par le mode de contrôle direct
    public ArrayList<byte[]> manualStopRequest() {
        ArrayList<byte[]> requests = new ArrayList<>(1);

        byte[] dataToSend = buildFrame(CMD_MANUAL, (byte)0x00, MANUAL_STOP);
        requests.add(dataToSend);
        return requests;
    }

    // demande de lancer un programme manuellement
    public ArrayList<byte[]> manualRunProgramRequest(int programNumber) {

        ArrayList<byte[]> requests = new ArrayList<>(1);

        // numéro du programme tel que donné par l'écran (1 = A)
        byte[] dataToSend = buildFrame(CMD_MANUAL, (byte)0x00, MANUAL_RUN_PROGRAM, (byte)programNumber);
        requests.add(dataToSend);
        return requests;
    }

    // demande d'arrêter les vannes
    public ArrayList<byte[]> manualOffRequest(int stationNumber) {

        ArrayList<byte[]> requests = new ArrayList<>(1);
        if (stationNumber==255) stationNumber = 0;

            // nombre de jours d'arrêt (0 = arrêt permanent)
            byte[] dataToSend = buildFrame(CMD_MANUAL, (byte)0x00, MANUAL_OFF, (byte)stationNumber);
            requests.add(dataToSend);
            return requests;
    }

    public ArrayList<byte[]> manualOnRequest() {

        ArrayList<byte[]> requests = new ArrayList<>(1);

        byte[] dataToSend = buildFrame(CMD_MANUAL, (byte)0x00, MANUAL_ON);
        requests.add(dataToSend);
        return requests;
    }

    public ArrayList<byte[]> statusRequest() {

        ArrayList<byte[]> requests = new ArrayList<>(1);

        byte[] dataToSend = buildFrame(CMD_STATUT, (byte)0x00);
        requests.add(dataToSend);
        return requests;
    }

    // prépare le test d'une vanne : durée en secondes, vanne 1..n
    public ArrayList<byte[]> testValvesRequest(int testDuration, int testStationNumber) {

        ArrayList<byte[]> requests = new ArrayList<>(1);
        byte[] dataToSend = buildFrame(CMD_MANUAL, (byte)0x00, MANUAL_RUN_STATION, (byte)testStationNumber,
                (byte)(testDuration >> 16), (byte)(testDuration >> 8), (byte)testDuration);
        requests.add(dataToSend);

        return requests;
    }

    /// demande à écrire la caracteristique constructeur ou exploitant
    // ui splitée en 2 trames respectivement taguées de N° 0/1
    public ArrayList<byte[]> writeCaracRequest(SolemController contr) {

        ArrayList<byte[]> requests = new ArrayList<>();
        byte[] dataToSend;

        // trame [0] délai de la vanne maître
        dataToSend = new byte[] {
                CMD_WR_CARAC,
                17,
                0/*id*/,
                (byte)contr.getMasterValveDelay(),
                (byte)1,
                0,0,
                0,0,
                0,0,
                0,0,
                0,0,
                0,0,
                0,0,
        };
        for (int jj=0 ; jj < 7 ; jj++) // remplit le tableau avec les data
        {
            dataToSend[5+jj*2] = (byte)(contr.monthlyWaterBudgets[jj]>>8);
            dataToSend[6+jj*2] = (byte)(contr.monthlyWaterBudgets[jj]);
        }
        requests.add(withChecksum(dataToSend));

        //trame [1] mois [8..12]
        dataToSend = new byte[] {
                CMD_WR_CARAC,
                16,
                1/*id*/,
                0,0,
                0,0,
                0,0,
                0,0,
                0,0,
                0,0,0/*flags stations*/,
                0,0/*jour off*/
        };
        for(int jj=0 ; jj < 5 ; jj++) // remplit le tableau avec les data
        {
            dataToSend[3+jj*2] = (byte)(contr.monthlyWaterBudgets[jj+7]>>8);
            dataToSend[4+jj*2] = (byte)(contr.monthlyWaterBudgets[jj+7]);
        }

        byte data1=0;// stockera les infos de l'octet 13
        for(int jj = 0 ; jj<4 ; jj++){ // remplit data1 avec les infos des stations 0..3
            data1 |= ((contr.getStations().size()>jj && contr.getStations().get(jj).useMasterValve())?1:0)<<(7-jj*2);
            data1 |= ((contr.getStations().size()>jj && contr.getStations().get(jj).isSensorEnabled())?1:0)<<(6-jj*2);
        }
        dataToSend[13] = (byte)data1;

        data1=0;// efface data1 et stocke les infos octet 14
        for(int jj = 0 ; jj<4 ; jj++){ // remplit data1 avec les infos des stations 4..7
            data1 |= ((contr.getStations().size()>jj+4 && contr.getStations().get(jj+4).useMasterValve())?1:0)<<(7-jj*2);
            data1 |= ((contr.getStations().size()>jj+4 && contr.getStations().get(jj+4).isSensorEnabled())?1:0)<<(6-jj*2);
        }
        dataToSend[14] = (byte)data1;

        data1=0;// efface data1 et stocke les infos octet 15
        for(int jj = 0 ; jj<4 ; jj++){ // remplit data1 avec les infos des stations 8..11
            data1 |= ((contr.getStations().size()>jj+8 && contr.getStations().get(jj+8).useMasterValve())?1:0)<<(7-jj*2);
            data1 |= ((contr.getStations().size()>jj+8 && contr.getStations().get(jj+8).isSensorEnabled())?1:0)<<(6-jj*2);
        }
        dataToSend[15] = (byte)data1;

        dataToSend[16] = (byte)(contr.getCalendarDayOff_day());
        dataToSend[17] = (byte)(contr.getCalendarDayOff_month());
        requests.add(withChecksum(dataToSend));

        return requests;
    }


    public ArrayList<byte[]> writeCode(int value) {
        ArrayList<byte[]> requests = new ArrayList<>(1);
        // nouvelle clé bluetooth sur 3 octets, poids fort en premier (cf. installCodeAnswer)
        byte[] dataToSend = buildFrame(CMD_WR_CODE, (byte)(value >> 16), (byte)(value >> 8), (byte)value);
        requests.add(dataToSend);
        return requests;
    }

    /// save Backup
    public ArrayList<byte[]>     saveBackupRequest() {

        ArrayList<byte[]> requests = new ArrayList<>();

        byte[] dataToSend = buildFrame(CMD_SAVE_BACKUP);
        requests.add(dataToSend);
        return requests;
    }

    /// restore Backup request
    public ArrayList<byte[]> restoreBackupRequest(int last) {

        ArrayList<byte[]> requests = new ArrayList<>();

        requests.add(withChecksum(new byte[] {CMD_RESTORE_BACKUP,1,(byte)last}));
        return requests;

    }

    // restore Backup
    public void     restoreBackupAnswer(byte[] frame) {

        int responseData= frame[2] & 0xFF;
        if (responseData == 255) responseData = 0;

        {
            controller.setBackupDelay(responseData);
        }

    }

    // gère l'état et les durées restantes reçus du contrôleur
    protected void statusAnswer(byte[] dataFrame) {

        int dataType = dataFrame[INDEX_IT];
        switch (dataType) {
            case 0:
                // proviens du contrôleur
                try {
                    controller.setSensorAlarm((dataFrame[5] & 0x1) != 0);
                    for (int i = 1; i <= 6; i++) {
                        controller.getStationAnomaly()[i-1] = ( dataFrame[5] >> i & 0x1) == 1 ;
                    }
                    controller.setSensorDefault(((dataFrame[5] >> 7) & 0x1) == 1);
                    controller.setBackupDelay(dataFrame[6] & 0xFF);

                } catch (Exception e) { }

                break;


            // Decoder1 time head / time tail / flags
            case 1:
                try {
                    // si pas de vanne en cours d'ouverture, rien ne sert de continuer
                    if (controller.getRunningStation()<=2 || controller.getRunningStation()>7) return;

                    //commence à récupérer la durée de la vanne en cours d'ouverture

                    //créée un tableau à partir de l'octet concerné
                    int v1 = (controller.getRunningStation() - 3)*3;
                    int v = int3Value((byte)(dataFrame[3+v1]&0xF), dataFrame[1+3+v1], dataFrame[2+3+v1]);

                    //stocks les minutes et secondes dans des variables
                    int remainingHours = v / 3600;
                    int remainingMins = (v % 3600) / 60;
                    int remainingSecs = v % 60;
                    if (remainingSecs!=0)remainingMins++;//arrondi a la minute supérieure
                    int remainingMinsTotal = remainingHours * 60 + remainingMins;
                    controller.setRemainingDuration(remainingMinsTotal);

                } catch (Exception e) {

                }
                break;

            // Status
            case 2:
                try {
                    // on teste l'octet N°3
                    if ((dataFrame[3]&0x40)==0x40)
                    {
                        controller.setOffState(0);
                    }
                    else
                    {
                        // mais si vannes auxiliaires
                        controller.setOffState(255);
                        int activeStation = (int) dataFrame[4]&0x3F;
                        if ((activeStation>=1)&&(activeStation<=15))
                        {
                            controller.setOffState(activeStation);
                        }
                    }

                    // récupère la présence de défaut de batterie
                    controller.setBatteryLevel(batteryToLevel(dataFrame[10]));
                    controller.setBatteryAlarm(dataFrame[10] < 50);

                    controller.setHourAlarm(( dataFrame[3] & 0x20) == 0x20);

                    // récupère le programme et la station en cours
                    controller.setRunningProgram( dataFrame[8]);
                    controller.setRunningStation( dataFrame[9]);

                    // récupère le mode manuel si à l'origine manu
                    int manualModeOrigin = (dataFrame[3] & 0xF);
                    controller.setManualTest(manualModeOrigin == 1);
                    controller.setManualOrigin(manualModeOrigin > 0 && manualModeOrigin < 5);

                    if (controller.getRunningStation()<=0 || controller.getRunningStation()>2) return;
                    //commence à récupérer la durée de la vanne en cours d'ouverture


                    //créée un tableau à partir de l'octet concerné
                    int v1 = (controller.getRunningStation() - 1)*3;
                    int v = int3Value((byte)(dataFrame[3+v1+9]&0xF), dataFrame[1+3+v1+9], dataFrame[2+3+v1+9]);

                    //stocks les minutes et secondes dans des variables
                    int remainingHours = v / 3600;
                    int remainingMins = (v % 3600) / 60;
                    int remainingSecs = v % 60;
                    if (remainingSecs!=0)remainingMins++;//arrondi a la minute supérieure
                    int remainingMinsTotal = remainingHours * 60 + remainingMins;
                    controller.setRemainingDuration(remainingMinsTotal);


                } catch (Exception e) {

                }
                break;

            default:
                break;
        }


    }


        // gère les trames reçues en réponse à la lecture des caractéristiques
        public void readCaracAnswer(byte[] dataFrame)
        {

            int itFrame = dataFrame[INDEX_IT];
            switch (itFrame)
            {
                // seuils hauts des stations
                case 0:
                    for(int jj=0 ; jj<6 ; jj++)
                    {
                        if (jj < controller.getStationsHighThreshold().length)
                            controller.getStationsHighThreshold()[jj] = intValue(dataFrame[jj*2+3],dataFrame[jj*2+4]);
                    }
                    break;

                // capteur, débit et VID
                case 1:
                    controller.setSensorType(dataFrame[INDEX_DATA] & 0xFF);
                    controller.setSettlingTime(dataFrame[INDEX_DATA+1] & 0xFF);
                    controller.setFlowOffset(dataFrame[INDEX_DATA+2] & 0xFF);
                    controller.setFlowCaliber((intValue(dataFrame[INDEX_DATA+3], dataFrame[INDEX_DATA+4]))/(float)100);
                    controller.setLowThreshold(intValue(dataFrame[INDEX_DATA+5], dataFrame[INDEX_DATA+6]));
                    controller.setIQFunctionalitiesEnabled((dataFrame[INDEX_DATA+7] & 0x2) != 0);
                    String verStr2 = "";
                    for (int i = 0; i < 6; i++)verStr2 += String.format("%02X", dataFrame[INDEX_DATA+8+i]);
                    controller.setVid(verStr2);

                    break;

                // budgets 8..12, flags des vannes et jour off
                case 2:
                    // rempli les 5 derniers budgets restants
                    for(int jj=0 ; jj<5 ; jj++)
                        controller.monthlyWaterBudgets[jj+7] = intValue(dataFrame[jj*2+3],dataFrame[jj*2+4]);

                    // remplis les flags pour les vannes
                    for(int jj=0 ; jj<4 ; jj++)
                    {
                        if(controller.getStations().size()>jj){
                            RBStation st = controller.getStations().get(jj);
                            st.setUseMasterValve( (dataFrame[13] & (1<<(7 - jj*2)) )!=0 );
                            st.setSensorEnabled(( dataFrame[13] & (1 << (6 - jj*2))) != 0);
                        }
                    }

                    for(int jj=0 ; jj<4 ; jj++)
                    {
                        if(controller.getStations().size()>jj+4){
                            RBStation st = controller.getStations().get(jj+4);
                            st.setUseMasterValve( (dataFrame[14] & (1<<(7 - jj*2)) )!=0 );
                            st.setSensorEnabled(( dataFrame[14] & (1 << (6 - jj*2))) != 0);
                        }
                    }

                    for(int jj=0 ; jj<4 ; jj++)
                    {
                        if(controller.getStations().size()>jj+8){
                            RBStation st = controller.getStations().get(jj+8);
                            st.setUseMasterValve( (dataFrame[15] & (1<<(7 - jj*2)) )!=0 );
                            st.setSensorEnabled(( dataFrame[15] & (1 << (6 - jj*2))) != 0);
                        }
                    }

                    if( (dataFrame[16]&0xFF)==0 || (dataFrame[17]&0xFF)==0 )
                    {
                        controller.setCalendarDayOff_day(-1);
                        controller.setCalendarDayOff_month(-1);
                    } else {
                        controller.setCalendarDayOff_day(dataFrame[16]);
                        controller.setCalendarDayOff_month(dataFrame[17]);
                    }
                    break;

                case 3:
                    controller.setMasterValveDelay(dataFrame[3]);
                    for(int jj=0 ; jj<7 ; jj++)
                        controller.monthlyWaterBudgets[jj]= intValue(dataFrame[5+jj*2],dataFrame[6+jj*2]);
                    break;
                default:break;
            }
        }


        // lance la lecture de la configuration des programmes
        public ArrayList<byte[]>     readConfigRequest() {
            ArrayList<byte[]> requests = new ArrayList<>();


            // programmes : toutes les trames arrivent à la suite, IT décroissant jusqu'à 0
            requests.add(buildFrame(CMD_RD_PRG, (byte)0x00));


            // noms des sorties
            requests.add(buildFrame(CMD_RD_OUTPUT_NAME, (byte)0x00));
            return requests;

        }


        // demande de lire le mode d'arrosage des programmes pour remplir la liste
        protected void readConfigAnswer(byte[] dataFrame) {

            int iProgrammeFrame = dataFrame[INDEX_DATA] & 0xF;// data1 = cValue

            // on reçoit programm1, iTt, ... programm2, iTt, ...
            // en cas d'erreur protocole on skip les messages ...
            if (firstITforProgram == -1)
            {
                firstITforProgram = dataFrame[INDEX_IT];
                iProgram = iProgrammeFrame;
            }
            else
            {
                if (iProgram != iProgrammeFrame)
                {// message pour programme ignoré
                    return;
                }
            }
            int itFrame = firstITforProgram - dataFrame[INDEX_IT];

            if (iProgrammeFrame >= controller.getPrograms().size()) return;
            RBProgram selectedProgram = controller.getPrograms().get(iProgrammeFrame);
            ArrayList<RBStartTime> stTimes = selectedProgram.getStartTimes();
            try {
                switch (itFrame) {

                    case 0:
                        selectedProgram.setInterOutputsDelay(((dataFrame[4] & 0xFF) <<8) + (dataFrame[5] & 0xFF) );
                        selectedProgram.setSeasonalAdjust(((dataFrame[6] & 0xFF) <<8) + (dataFrame[7] & 0xFF) );

                        selectedProgram.getFrequency().setTypeFromSolemValue(byteValue(dataFrame[8]));

                        selectedProgram.getFrequency().setCustomDays(BitParsingUtility.getDaysSetBoolArrayFromHex(String.format("%02X",(int) (dataFrame[9]) & 0xFF)));
                        selectedProgram.getFrequency().setCyclicDays((dataFrame[10]) & 0xFF);
                        selectedProgram.getFrequency().setDaysRemaining((dataFrame[11]) & 0xFF);

                        break;

                    case 1:
                        // assigne les heures de démarrage pour le programme
                        int iHeure = 4;
                        for (int i = 0; i < 8; i++) {
                            int t = intValue(dataFrame[iHeure++], dataFrame[iHeure++]);
                            if (t >= 1440) {
                                stTimes.get(i).setMinutesFromMidnight(RBProgram.START_OFF);
                            } else {
                                stTimes.get(i).setMinutesFromMidnight(t);
                            }
                        }
                        selectedProgram.orderStartTimes();
                        break;


                    case 2:
                        // assigne les durées pour les vannes du programme
                        iHeure = 4;
                        for (int i = 0; i < 5; i++) {
                            int v = int3Value(dataFrame[iHeure++],dataFrame[iHeure++],dataFrame[iHeure++]);
                            long stationNumber = i + 1;
                            RBStationProgram stationProgram=selectedProgram.getStationProgramForStationId(stationNumber);
                            StationProgramRBDataSource dao= new StationProgramRBDataSource();
                            if(stationProgram==null){
                                RBStationProgram newStationProgram=dao.createStationProgram(stationNumber,selectedProgram.getId(),v);
                                selectedProgram.getStationProgramList().add(newStationProgram);
                            }else{
                                stationProgram.setRunTime(v);
                            }
                        }
                        break;

                    case 3:
                        firstITforProgram = -1;
                        iProgram = -1;
                        int v = int3Value(dataFrame[4], dataFrame[5], dataFrame[6]);
                        long one = 6;
                        RBStationProgram stationProgram=selectedProgram.getStationProgramForStationId(one);
                        StationProgramRBDataSource dao = new StationProgramRBDataSource();

                        if (stationProgram == null) {
                            RBStationProgram newStationProgram = dao.createStationProgram(one, selectedProgram.getId(), v);
                            selectedProgram.getStationProgramList().add(newStationProgram);
                        } else {
                            stationProgram.setRunTime(v);
                        }
                        break;

                }
            } catch (Exception e) {
                return;
            }

        }



        public ArrayList<byte[]> writeNameRequest(String installName) {


            ArrayList<byte[]> requests = new ArrayList<>(1);

            byte[] inputBytes = installName.getBytes(StandardCharsets.UTF_8);


            // code, longueur, nom sur 12 octets (complété par des 0), checksum
            byte[] dataToSend = new byte[2 + CtesWFBL.BL_NAME_SIZE + 2];
            dataToSend[INDEX_CODE] = CMD_WRITE_NAME;
            dataToSend[INDEX_LENGTH] = (byte) CtesWFBL.BL_NAME_SIZE;
            requests.add(dataToSend);

            // insere les octets du nom dans le tableau des requêtes à la position [2]
            System.arraycopy(inputBytes, 0, requests.get(0), 2, Math.min(inputBytes.length, requests.get(0).length - 4));
            updateChecksum(requests);

            return requests;
        }

        public void installCodeAnswer(byte[] dataFrame){

            try{
                int bluetoothKey = bytes2bigendian(dataFrame[2],dataFrame[3],dataFrame[4]);
                getInfoBundle().putInt("bluetoothKey", bluetoothKey);
            }catch (Exception e){}
        }

        // écrit le nom de la sortie dont le numéro est donné
        public ArrayList<byte[]> writeOutputName(String _name, int outputNumber) {
            ArrayList<byte[]> requests = new ArrayList<>(1);
            // convertie d'abord le nom en octet
            byte[] nameBytes = new byte[12];
            for (int i=0 ; i<12 ; i++)
            {
                byte current = nameBytes[i];
            }
            System.arraycopy(_name.getBytes(), 0, nameBytes, 0, Math.min(_name.getBytes().length, 12));


            // créée le tableau data avec les 12 octets de nom reçu
            // (codé par 0 si besoin)
            // [code, longueur, IT, n° de sortie, nom sur 12 octets, checksum] (cf. outputNameReadAnswer)
            byte[] dataToSend = new byte[4 + 12 + 2];
            dataToSend[INDEX_CODE] = CMD_WR_OUTPUT_NAME;
            dataToSend[INDEX_LENGTH] = (byte) (1 + 1 + 12);
            dataToSend[INDEX_IT] = 0;
            dataToSend[INDEX_DATA] = (byte) outputNumber;
            System.arraycopy(nameBytes, 0, dataToSend, 4, 12);
            updateChecksum(dataToSend);

            requests.add(dataToSend);
            return requests;
        }



        // gère la lecture de nom d'une sortie
        // n'extrait que les 12 premiers octets
        protected void outputNameReadAnswer(byte[] dataFrame) {

            int iOutput = dataFrame[INDEX_DATA]; // numéro de sortie dans le premier octet de data

            if (iOutput > 12) return; // vannes : uniquement ID jusqu'à 12

            try {

                // réceptione le nom à l'octet 4 jusqu'à qu'il soit terminé ou correspondre aux 12 premiers caractères
                int iStart = INDEX_DATA + 1;
                int iLongueur = 0;
                for (int i = iStart; (i < iStart + 12) && dataFrame[i] != 0; i++) iLongueur++;
                byte[] dataName = new byte[iLongueur];

                // copie l'ensemble des octets représentant le nom dans la trame obtenu dans un tableau bytes
                System.arraycopy(dataFrame, iStart, dataName, 0, iLongueur);

                // convertie le tableau de bytes en chaine
                String sName = new String(dataName, StandardCharsets.UTF_8);

                // l'assigne à la station correspondante
                RBStation outputStation = controller.getStations().get(iOutput);
                if (outputStation != null) {
                    outputStation.setName(sName);
                }
            } catch (Exception e) {
                Log.d("Frame Manager - outputNameReadAnswer", e.toString());
            }
        }

        protected void setTimeAnswer(byte[] dataFrame) {
            controller.getControllerInfo().setTime((dataFrame[6] * 60) + dataFrame[7]);
            DateTime date = new DateTime(byteValue(dataFrame[3])+ 1900, dataFrame[4], dataFrame[5], 0 , 0);
            controller.getControllerInfo().setDate(BigInteger.valueOf(date.getMillis()));
        }

        // traite la réponse lors de la demande d'identification
        protected void identificationAnswer(byte[] dataFrame) {

            try {
                // agit selon le type de données dans l'octet 2
                switch (dataFrame[2]) {
                    // assigne le nom du contrôleur
                    case 0:

                        //copie le nom depuis l'octet 3 tant que < 12 caractères

                        int iStart = 3;
                        int iLongueur = 0;
                        for (int i = iStart; (i < iStart + 12) && dataFrame[i] != 0; i++) iLongueur++;
                        byte[] srnb = new byte[iLongueur];
                        System.arraycopy(dataFrame, 3, srnb, 0, iLongueur);
                        String name = new String(srnb,  StandardCharsets.UTF_8);
                        controller.setName(name);

                        break;
                    // assigne le numéro s/n du contrôleur
                    case 1:

                        //  mac
                        String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", dataFrame[3],dataFrame[4],dataFrame[5],dataFrame[6],dataFrame[7],dataFrame[8]);
                        controller.getControllerInfo().getNetworkInfo().setMacAddress(mac);

                        int zonesCount = byteValue(dataFrame[10]);
                        int masterValvesCount = byteValue(dataFrame[9]);

                        /*char data 12                                    data 13                         data 14*/
                        controller.setSoftwareVersion(String.format("%d.%d.%d", byteValue(dataFrame[12]),byteValue(dataFrame[13]),byteValue(dataFrame[14])));

                        String verStr = String.format("%d%02d%s%02X%02X", masterValvesCount,zonesCount,mac.replace(":","").substring(6),dataFrame[16],dataFrame[15]);
                        controller.setSerialNumber(verStr);
                        controller.getControllerInfo().getNetworkInfo().setMacAddress(mac);


                        if (controller.getStations().size()==0) {
                            // assigne ces valeurs au controller
                            ArrayList<RBStation> stations = new ArrayList<>();
                            for (int i=0 ; i < zonesCount ; i++)
                                controller.getStations().add(new RBStation());
                        }

                        controller.setSerialNumber(verStr);
                        break;
                }



            } catch (Exception e)
            {

            }
        }


}
