package com.zaltatro.rainbirdlib.Solem.model;

import android.bluetooth.BluetoothDevice;
import android.os.BaseBundle;
import android.os.Bundle;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.ble.BluetoothEvent;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.ble.FrameManager;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("unused")
public class SolemController extends RBProgramBasedController
{

    /**********************************************************************************************************************/
    /*                                                             CONSTANTS                                              */
    /**********************************************************************************************************************/

    /**
     * @brief PHASE_NONE
     */
    public static final int PHASE_NONE = 0;

    /**
     * @brief PHASE_READ
     */
    public static final int PHASE_READ = 1;

    /**
     * @brief PHASE_ID
     */
    public static final int PHASE_ID = 2;

    /**
     * @brief PHASE_STATUS
     */
    public static final int PHASE_STATUS = 3;

    /**
     * @brief PHASE_CONFIG
     */
    public static final int PHASE_CONFIG = 4;

    /**
     * @brief PHASE_RESET_STATION
     */
    public static final int PHASE_RESET_STATION = 5;

    /**
     * @brief PHASE_KEY
     */
    public static final int PHASE_KEY = 6;

    /**
     * @brief PHASE_NAME
     */
    public static final int PHASE_NAME = 7;

    /**
     * @brief PHASE_MANUAL
     */
    public static final int PHASE_MANUAL = 8;

    /**
     * @brief PHASE_READ_KEY
     */
    public static final int PHASE_READ_KEY = 13;

    /**
     * @brief PHASE_SAVE_BACKUP
     */
    static final int PHASE_SAVE_BACKUP = 14;

    static final int PHASE_FACTORY_RESET = 15;

    static final int PHASE_CANCEL_RESTORE_BACKUP = 16;

    static final int PHASE_RESTORE_BACKUP = 17;

    /**
     * @brief PHASE_ID_INSTALL
     */
    public static final int PHASE_ID_INSTALL = 18;

    /**
     * @brief PHASE_EXIT_INSTALL
     */
    public static final int PHASE_EXIT_INSTALL = 19;

    public static final int PHASE_READ_KEY_FOR_MANUAL = 20;

    /*
    * @brief BATTERY_LEVELS
    */
    private static final int[] BATTERY_LEVELS = {60, 65, 70, 75, 80};

    /**********************************************************************************************************************/
    /*                                                             ATTRIBUTES                                             */
    /**********************************************************************************************************************/

    /**
     * @brief identification phase
     */
    protected int mPhase;

    /**
     * @brief requests to be executed
     */
    ArrayList<byte[]> mRequests;

    /**
     * @brief requests to be executed manual time
     */
    ArrayList<byte[]> mManualRequests;

    /**
     * @brief frame manager
     */
    protected FrameManager mFrameManager;

    /**
     * @brief mascara pour la commande
     */
    int mNewCmdManual;

    /**
     * @brief backup delay
     */
    int newBackupDelay;

    /**
     * @brief Nouveau code (cle bluetooth)
     */
    int mNewCode;

    /**
     * Nouveau nom
     */
    String mNewName;

    /**
     * @brief Cle de communication bluetooth
     */
    private int bluetoothKey;

    /**
     * @brief Version logiciel
     */
    private String softwareVersion;

    /**
     * @brief Niveau de batterie
     */
    private int batteryLevel;

    /**
     * @brief Commande logique d'alarme capteur
     */
    private boolean sensorAlarm;

    /**
     * @brief Commande logique d'alarme batterie
     */
    private boolean batteryAlarm;

    /**
     * @brief Commande logique d'alarme horaire
     */
    private boolean hourAlarm;

    /**
     * @brief Type d'arrêt
     */
    private int offState;

    /**
     * @brief Commande manuelle en cours
     */
    private boolean manualOrigin;

    /**
     * @brief Test vannes en cours
     */
    private boolean manualTest;

    /**
     * @brief Programme en cours
     */
    private int runningProgram;

    /**
     * @brief Station en cours
     */
    private int runningStation;

    /**
     * @brief Durée restante sur la station en cours
     */
    private int remainingDuration;

    /**
     * @brief indicates that the sensor package has its default values (as provided by a reset request)
     */
    private boolean sensorDefault;

    /**
     * @brief station anomaly flags: 1 flag per station
     */
    public boolean stationAnomaly[];

    /**
     * @brief Variable d'identification
     */
    private String vid;

    /**
     * @brief Backup delay
     */
    private int backupDelay;

    /**
     * @brief Tempo vanne maitre
     */
    private int masterValveDelay;

    /**
     * @brief Jour d'arret dans le mois (-1=aucun)
     */
    private int calendarDayOff_month;

    /**
     * @brief Jour d'arret temporaire
     */
    private int calendarDayOff_day;

    /**
     * @brief Type de capteur de debit
     */
    private int sensorType;

    /**
     * @brief seuil de detection du manque d'eau
     */
    private int lowThreshold;

    /**
     * @brief offset du debit
     */
    private int flowOffset;

    /**
     * @brief settling time
     */
    private int settlingTime;

    /**
     * @brief caliber k-factor
     */
    private float flowCaliber;

    /**
     * @brief indicates if IQ functionalities are enabled
     */
    private boolean IQFunctionalitiesEnabled;

    /**
     * @brief high flow thresholds for each station
     */
    public int stationsHighThreshold[];

    /**
     * @brief Budget en eau pour chaque mois de l'année
     */
    public int monthlyWaterBudgets[];
    /**********************************************************************************************************************/
    /*                                                             CONSTRUCTORS                                           */
    /**********************************************************************************************************************/

    /**
     * @brief Constructeur
     */
    public SolemController()
    {
        RBProgram program;
        ArrayList<RBProgram> programs;
        RBStartTime startTime;
        ArrayList<RBStartTime> startdates;
        RBStationProgram stationProgram;
        ArrayList<RBStationProgram> stationPrograms;
        ArrayList<RBStation> stations;
        int i,
                k;

        mPhase=PHASE_NONE;
        mRequests=new ArrayList<byte[]>();
        mManualRequests = new ArrayList<>();
        // The frame manager is built with this controller and the application context. The context
        // must be available before any controller is created.
        mFrameManager=new FrameManager(ZaltaTroApplication.getContext(), this);
        mNewCmdManual = 0;


        bluetoothKey=0;
        softwareVersion="";
        batteryLevel=0;
        sensorAlarm=false;
        batteryAlarm=false;
        hourAlarm=false;
        offState=0;
        manualOrigin=false;
        manualTest=false;
        runningProgram=0;
        runningStation=0;
        remainingDuration=0;
        sensorDefault=false;
        // Every per-station array holds 12 entries, to match the 12 stations built below.
        stationAnomaly=new boolean[12];
        vid="";
        backupDelay=0;
        masterValveDelay=0;
        // -1 in the day-off fields is the same "none" value that reset restores.
        calendarDayOff_month=-1;
        calendarDayOff_day=-1;
        sensorType=1;
        lowThreshold=0;
        flowOffset=0;
        settlingTime=0;
        // The constructor sets the caliber to 100, but reset below sets it to 0 again before the
        // constructor returns.
        flowCaliber=100;
        IQFunctionalitiesEnabled=false;
        stationsHighThreshold=new int[12];
        monthlyWaterBudgets=new int[12];

        // controller components
        programs=new ArrayList<RBProgram>();
        // There are exactly 3 programs, each with 8 start times and 12 station entries. reset and
        // isProgrammingReset name them by index from 'A'.
        for (i=0; i < 3; i++)
        {   // there are 3 programs named A, B and C
            program=new RBProgram();
            // frequency
            program.setFrequency(new RBFrequency());
            // start dates
            startdates=new ArrayList<RBStartTime>();
            for (k=0; k < 8; k++)
            {
                startTime=new RBStartTime();
                startdates.add(startTime);
            }
            program.setStartTimes(startdates);
            // stations programs
            stationPrograms=new ArrayList<RBStationProgram>();
            for (k=0; k < 12; k++)
            {
                stationProgram=new RBStationProgram();
                stationPrograms.add(stationProgram);
            }
            program.setStations(stationPrograms);
            // added to programs list
            program.setNumber(i);
            programs.add(program);
        }
        this.setPrograms(programs);

        // stations
        stations=new ArrayList<RBStation>();
        for (k=0; k < 12; k++)
        {
            stations.add(new RBStation());
        }
        this.setStations(stations);

        // informations and network
        this.setControllerInfo(new RBControllerInfo());
        this.getControllerInfo().setNetworkInfo(new RBNetworkInfo());
        // resets system values
        reset();

        // register
        EventBus.getDefault()
                .register(this);
    }

    /**********************************************************************************************************************/
    /*                                                             GETTERS/SETTERS                                        */
    /**********************************************************************************************************************/

    /**
     * @brief cle bluetooth du controleur
     * @return cle bluetooth
     */
    public int getBluetoothKey()
    {
        return bluetoothKey;
    }

    /**
     * @brief met a jour la cle bluetooth du controleur
     * @param bluetoothKey cle a utiliser
     */
    public void setBluetoothKey(int bluetoothKey)
    {
        this.bluetoothKey=bluetoothKey;
    }

    /**
     * @brief getSoftwareVersion
     * @return de la version logiciel
     */
    public String getSoftwareVersion()
    {
        return softwareVersion;
    }

    /**
     * @brief setSoftwareVersion
     * @param softwareVersion version logiciel du controleur
     */
    public void setSoftwareVersion(String softwareVersion)
    {
        this.softwareVersion=softwareVersion;
    }

    /**
     * @brief getBatteryLevel
     * @return niveau de batterie
     */
    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    /**
     * @brief setBatteryLevel
     * @param batteryLevel niveau de batterie
     */
    public void setBatteryLevel(int batteryLevel)
    {
        this.batteryLevel=batteryLevel;
    }

    /**
     * @brief isSensorAlarm
     * @return renvoi l'etat sensorAlarm
     */
    public boolean isSensorAlarm()
    {
        return sensorAlarm;
    }

    /**
     * @brief setSensorAlarm
     * @param sensorAlarm etat de l'alarme capteur
     */
    public void setSensorAlarm(boolean sensorAlarm)
    {
        this.sensorAlarm=sensorAlarm;
    }

    /**
     * @brief isBatteryAlarm
     * @return renvoi l'etat batteryAlarm
     */
    public boolean isBatteryAlarm()
    {
        return batteryAlarm;
    }

    /**
     * @brief setBatteryAlarm
     * @param batteryAlarm positionne l'alarme batterie
     */
    public void setBatteryAlarm(boolean batteryAlarm)
    {
        this.batteryAlarm=batteryAlarm;
    }

    /**
     * @brief isHourAlarm
     * @return renvoi l'etat horaire
     */
    public boolean isHourAlarm()
    {
        return hourAlarm;
    }

    /**
     * @brief setHourAlarm
     * @param hourAlarm positionne l'alarme horaire
     */
    public void setHourAlarm(boolean hourAlarm)
    {
        this.hourAlarm=hourAlarm;
    }

    /**
     * @brief getOffState
     * @return renvoi le type d'arret
     */
    public int getOffState()
    {
        return offState;
    }

    /**
     * @brief setOffState
     * @param offState type d'arret
     */
    public void setOffState(int offState)
    {
        this.offState=offState;
    }

    /**
     * @brief isManualOrigin
     * @return renvoi l'etat commande manuelle
     */
    public boolean isManualOrigin()
    {
        return manualOrigin;
    }

    /**
     * @brief setManualOrigin
     * @param manualOrigin commande en cours
     */
    public void setManualOrigin(boolean manualOrigin)
    {
        this.manualOrigin=manualOrigin;
    }

    /**
     * @brief isManualTest
     * @return renvoi l'etat test vannes
     */
    public boolean isManualTest()
    {
        return manualTest;
    }

    /**
     * @brief setManualTest
     * @param manualTest etat des vannes
     */
    public void setManualTest(boolean manualTest)
    {
        this.manualTest=manualTest;
    }

    /**
     * @brief getRunningProgram
     * @return Programme en cours
     */
    public int getRunningProgram()
    {
        return runningProgram;
    }

    /**
     * @brief setRunningProgram
     * @param runningProgram Programme en cours
     */
    public void setRunningProgram(int runningProgram)
    {
        this.runningProgram=runningProgram;
    }

    /**
     * @brief getRunningStation
     * @return Station en cours (0 : arret)
     */
    public int getRunningStation()
    {
        return runningStation;
    }

    /**
     * @brief setRunningStation
     * @param runningStation Station en cours (0 : arret)
     */
    public void setRunningStation(int runningStation)
    {
        this.runningStation=runningStation;
    }

    /**
     * @brief getRemainingDuration
     * @return Duree restante sur la station en cours
     */
    public int getRemainingDuration()
    {
        return remainingDuration;
    }

    /**
     * @brief setRemainingDuration
     * @param remainingDuration Duree restante sur la station en cours
     */
    public void setRemainingDuration(int remainingDuration)
    {
        this.remainingDuration=remainingDuration;
    }

    /**
     * @brief indicates that the sensor package has its default values (as provided by a reset request)
     * @return true if sensor package is default
     */
    public boolean isSensorDefault()
    {
        return sensorDefault;
    }

    /**
     * @brief indicates that the sensor package has its default values (as provided by a reset request)
     * @param sensorDefault indicates if sensor package is default
     */
    public void setSensorDefault(boolean sensorDefault)
    {
        this.sensorDefault=sensorDefault;
    }

    /**
     * @brief station anomaly flags: 1 flag per station
     * @return array of boolean indicates station anomaly
     */
    public boolean[] getStationAnomaly()
    {
        return stationAnomaly;
    }

    /**
     * @brief station anomaly flags: 1 flag per station
     * @param stationAnomaly array of boolean indicates station anomaly
     */
    public void setStationAnomaly(boolean[] stationAnomaly)
    {
        this.stationAnomaly=stationAnomaly;
    }

    /**
     * @brief indique si une des stations a une anomalie
     * @return true si au moins une station a ses flags a 1
     */
    public boolean hasStationAnomaly()
    {
        int k;
        boolean answer;

        answer=false;
        // The result is true as soon as one flag is set. An empty array gives false.
        for (k=0; k < stationAnomaly.length; k++)
        {
            if (stationAnomaly[k])
            {
                answer=true;
                break;
            }
        }

        return answer;
    }

    /**
     * @brief Variable d'identification
     * @return variable d'identification
     */
    public String getVid()
    {
        return vid;
    }

    /**
     * @brief assigne la variable d'identification
     * @param vid variable identification
     */
    public void setVid(String vid)
    {
        this.vid=vid;
    }

    /**
     * @brief Backup delay
     * @return delai du backup
     */
    public int getBackupDelay()
    {
        return backupDelay;
    }

    /**
     * @brief assigne le delai du backup
     * @param backupDelay delai du backup
     */
    public void setBackupDelay(int backupDelay)
    {
        this.backupDelay=backupDelay;
    }

    /**
     * @brief tempo vanne maitre
     * @return tempo vanne maitre
     */
    public int getMasterValveDelay()
    {
        return masterValveDelay;
    }

    /**
     * @brief assigne la tempo vanne maitre
     * @param masterValveDelay tempo vanne maitre
     */
    public void setMasterValveDelay(int masterValveDelay)
    {
        this.masterValveDelay=masterValveDelay;
    }

    /**
     * @brief retourne le jour d'arret du mois
     * @return jour d'arret du mois
     */
    public int getCalendarDayOff_month()
    {
        return calendarDayOff_month;
    }

    /**
     * @brief assigne le jour d'arret du mois
     * @param calendarDayOff_month jour d'arret du mois
     */
    public void setCalendarDayOff_month(int calendarDayOff_month)
    {
        this.calendarDayOff_month=calendarDayOff_month;
    }

    /**
     * @brief retourne le jour d'arret temporaire
     * @return jour d'arret temporaire
     */
    public int getCalendarDayOff_day()
    {
        return calendarDayOff_day;
    }

    /**
     * @brief assigne le jour d'arret temporaire
     * @param calendarDayOff_day jour d'arret temporaire
     */
    public void setCalendarDayOff_day(int calendarDayOff_day)
    {
        this.calendarDayOff_day=calendarDayOff_day;
    }

    /**
     * @brief retourne le type de capteur de debit
     * @return type de capteur de debit
     */
    public int getSensorType()
    {
        return sensorType;
    }

    /**
     * @brief assigne le type de capteur de debit
     * @param sensorType type de capteur de debit
     */
    public void setSensorType(int sensorType)
    {
        this.sensorType=sensorType;
    }

    /**
     * @brief retourne le seuil de detection du manque d'eau
     * @return seuil de detection du manque d'eau
     */
    public int getLowThreshold()
    {
        return lowThreshold;
    }

    /**
     * @brief assigne le seuil de detection du manque d'eau
     * @param lowThreshold seuil de detection du manque d'eau
     */
    public void setLowThreshold(int lowThreshold)
    {
        this.lowThreshold=lowThreshold;
    }

    /**
     * @brief retourne l'offset de debit
     * @return offset de debit
     */
    public int getFlowOffset()
    {
        return flowOffset;
    }

    /**
     * @brief assigne l'offset de debit
     * @param flowOffset offset de debit
     */
    public void setFlowOffset(int flowOffset)
    {
        this.flowOffset=flowOffset;
    }

    /**
     * @brief getters
     * @return temps de stabilisation
     */
    public int getSettlingTime()
    {
        return this.settlingTime;
    }

    /**
     * @brief setter
     * @param settlingTime temps de stabilisation
     */
    public void setSettlingTime(int settlingTime)
    {
        this.settlingTime=settlingTime;
    }

    /**
     * @brief getters
     * @return caliber
     */
    public float getFlowCaliber()
    {
        return this.flowCaliber;
    }

    /**
     * @brief setter
     * @param flowCaliber caliber
     */
    public void setFlowCaliber(float flowCaliber)
    {
        this.flowCaliber=flowCaliber;
    }

    /**
     * @brief setter
     * @param IQFunctionalitiesEnabled indicates if IQ functionalities are enabled
     */
    public void setIQFunctionalitiesEnabled(boolean IQFunctionalitiesEnabled)
    {
        this.IQFunctionalitiesEnabled=IQFunctionalitiesEnabled;
    }

    /**
     * @brief getter
     * @return any thresholds for each station
     */
    public int[] getStationsHighThreshold()
    {
        return this.stationsHighThreshold;
    }

    /**
     * @brief retourne l'indicateur d'utilisation des fonctionnalités IQ
     * @return true si les fonctionnalités IQ sont utilisées
     */
    public boolean areIQFunctionalitiesEnabled()
    {
        return this.IQFunctionalitiesEnabled;
    }

    /**
     * @brief setter
     * @param stationsHighThreshold : any thresholds for each station
     */
    public void setStationsHighThreshold(int[] stationsHighThreshold)
    {
        this.stationsHighThreshold=stationsHighThreshold;
    }

    public void setNewCmdManual(int newCmdManual)
    {
        mNewCmdManual=newCmdManual;
    }

    /**
     * @brief frame manager du controleur
     * @return frame manager
     */
    public FrameManager getFrameManager()
    {
        return mFrameManager;
    }

    /**
     * @brief peripherique bluetooth du controleur parmi les peripheriques a proximite
     * @return peripherique bluetooth ou null s'il n'est pas a proximite
     */
    public BluetoothDevice getBluetoothDevice()
    {
        Bundle b;

        // The nearby-device table is keyed by MAC address. When the controller has not been seen
        // nearby, the lookup gives null.
        b=(Bundle)BleManager.getInstance().getNearbyDevices()
                .get(this.getControllerInfo().getNetworkInfo().getMacAddress());
        if (b != null)
        {
            return (BluetoothDevice)b.get("fr.solem.wfblbases.cteswfbl.bledevice");
        }
        return null;
    }

    /**
     * @brief indique si le controleur a proximite est en mode DFU
     * @return true si le controleur est en mode DFU
     */
    public boolean isInDFUMode()
    {
        Bundle b;

        b=(Bundle)BleManager.getInstance().getNearbyDevices()
                .get(this.getControllerInfo().getNetworkInfo().getMacAddress());
        if (b != null)
        {
            // A missing flag reads as false through the Bundle default.
            return b.getBoolean("fr.solem.wfblbases.cteswfbl.indfu");
        }
        return false;
    }

    /**
     * @brief indique si le controleur a proximite n'est ni en mode DFU ni en mode install
     * @return true si le controleur est en mode normal
     */
    public boolean isInNormalMode()
    {
        Bundle b;

        b=(Bundle)BleManager.getInstance().getNearbyDevices()
                .get(this.getControllerInfo().getNetworkInfo().getMacAddress());
        // Normal mode needs the device to be nearby and to have both the DFU flag and the install
        // flag cleared. A device that is not nearby is never in normal mode.
        return b != null && !b.getBoolean("fr.solem.wfblbases.cteswfbl.indfu")
                && !b.getBoolean("fr.solem.wfblbases.cteswfbl.ininstall");
    }

    /**
     * @brief premiere duree d'arrosage non nulle de la station parmi les programmes
     * @param index index de la station
     * @return duree d'arrosage ou 0 si aucune
     */
    public int getFirstWateringDurationForStationAtIndex(int index)
    {
        RBProgram program;
        RBStationProgram stationProgram;

        for (int k=0; k < getPrograms().size(); k++)
        {
            program=(RBProgram)getPrograms().get(k);
            // A program with fewer station entries than the index is skipped, not treated as an
            // error.
            if (program.getStationProgramList().size() > index)
            {
                stationProgram=(RBStationProgram)program.getStationProgramList().get(index);
                // Programs are searched in order A, B, C, and the first non-zero run time wins.
                // For example, if A has 0 and B has 10 for this station, the result is 10.
                if (stationProgram.getRunTime() != 0)
                {
                    return stationProgram.getRunTime();
                }
            }
        }
        return 0;
    }
    /**********************************************************************************************************************/
    /*                                                             GESTION DES REQUETES                                   */
    /**********************************************************************************************************************/

    /**
     * @brief initialise les requetes envoyees au controleur
     */
    private void initRequests()
    {
        // A new list is assigned instead of clearing the old one, so a list already handed to
        // BleManager is left as it was.
        mRequests=new ArrayList<byte[]>();
    }

    /**********************************************************************************************************************/
    /*                                                             SERVICES                                               */
    /**********************************************************************************************************************/

    /**
     * @brief reset des valeurs du systeme
     */
    public void reset()
    {
        int k, t;
        RBStation station;
        String name;
        RBProgram program;

        // The name falls back to the vid. Since the vid is empty until it is set, a fresh
        // controller gets an empty name.
        this.setName(this.getVid());
        this.setBackupDelay(0);

        // stations
        t=getStations().size();
        for (k=0; k < t; k++)
        {
            station=(RBStation)getStations().get(k);
            station.reset();
            // Stations are numbered from 1 in their default names. For example, index 0 becomes
            // the upper-case valve label followed by " 1".
            name=String.format("%s %d", ZaltaTroApplication.getContext().getString(R.string.valve).toUpperCase(), k+1);
            station.setName(name);
        }

        // programs
        t=getPrograms().size();
        for (k=0; k < t; k++)
        {
            program=(RBProgram)getPrograms().get(k);
            program.reset();
            // Programs are lettered from 'A' by index, so index 2 becomes "… C".
            // isProgrammingReset rebuilds the same string, so the two formats must stay identical.
            name=String.format("%s %s", ZaltaTroApplication.getContext().getString(R.string.programme), (char)('A'+k));
            program.setName(name);
        }

        // controller items
        t=monthlyWaterBudgets.length;
        for (k=0; k < t; k++)
        {
            // Each of the 12 monthly budgets is reset to 100.
            monthlyWaterBudgets[k]=100;
        }
        // The master valve delay defaults to 2. Both day-off values go back to -1, which the field
        // comment gives as meaning none.
        this.setMasterValveDelay(2);
        this.setCalendarDayOff_day(-1);
        this.setCalendarDayOff_month(-1);

        // flow debit settings
        this.settlingTime=0;
        this.flowOffset=0;
        this.flowCaliber=0;
        this.lowThreshold=0;
        t=stationsHighThreshold.length;
        for (k=0; k < t; k++)
        {
            stationsHighThreshold[k]=0;
        }
        this.sensorType=0;
        this.IQFunctionalitiesEnabled=false;
    }

    /**
     * @brief indique si chaque programme est reinitialise et porte son nom par defaut
     * @return true si tous les programmes sont reinitialises
     */
    public boolean isProgrammingReset()
    {
        RBProgram program;
        String name;

        int t=getPrograms().size();
        for (int k=0; k < t; k++)
        {
            program=(RBProgram)getPrograms().get(k);
            if (!program.isReset())
            {
                return false;
            }
            // A program only counts as reset if isReset holds and its name still equals the
            // default letter name. Renaming a program therefore makes this method return false.
            name=String.format("%s %s", ZaltaTroApplication.getContext().getString(R.string.programme), (char)('A'+k));
            if (!name.equals(program.getName()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @brief reset status
     */
    protected void resetStatus()
    {
        manualOrigin=false;
        manualTest=false;
        runningProgram=0;
        runningStation=0;
        remainingDuration=0;
    }

    /**
     * @brief recopie les parametres du controleur courant dans le controleur passe en parametre
     * @param controller controleur cible
     */
    public void copyFieldsTo(SolemTBOSController controller)
    {
        int i;
        RBStation station;
        ArrayList<RBStation> stations;
        RBStation cpyStation;
        RBProgram program;
        RBProgram cpyProgram;

        // name + vid
        controller.setName(this.getName());
        controller.setVid(this.getVid());

        // global parameters
        controller.setBackupDelay(this.getBackupDelay());

        // stations
        stations=new ArrayList<RBStation>();
        // Stations are copied one by one into the target's own objects, and then the target's list
        // is replaced by the collected list. Any extra stations the target had beyond this
        // controller's count are dropped.
        for (i=0; i < getStations().size(); i++)
        {
            if (controller.getStations().size() < i)
            {
                controller.getStations().add(new RBStation());
            }
            station=(RBStation)getStations().get(i);
            cpyStation=(RBStation)controller.getStations().get(i);
            station.copyFieldsTo(cpyStation);
            stations.add((RBStation)controller.getStations().get(i));
        }
        controller.setStations(stations);

        // programs
        for (i=0; i < getPrograms().size(); i++)
        {
            program=(RBProgram)getPrograms().get(i);
            cpyProgram=(RBProgram)controller.getPrograms().get(i);
            program.copyFieldsTo(cpyProgram);
        }

        // counters
        for (i=0; i < monthlyWaterBudgets.length; i++)
        {
            controller.monthlyWaterBudgets[i]=this.monthlyWaterBudgets[i];
        }
        controller.setMasterValveDelay(this.getMasterValveDelay());
        controller.setCalendarDayOff_day(this.getCalendarDayOff_day());
        controller.setCalendarDayOff_month(this.getCalendarDayOff_month());

        // sensor package
        controller.setSettlingTime(this.getSettlingTime());
        controller.setFlowOffset(this.getFlowOffset());
        controller.setFlowCaliber(this.getFlowCaliber());
        controller.setLowThreshold(this.getLowThreshold());
        for (i=0; i < this.getStationsHighThreshold().length; i++)
        {
            controller.stationsHighThreshold[i]=this.getStationsHighThreshold()[i];
        }
        controller.setSensorType(this.getSensorType());
        controller.setIQFunctionalitiesEnabled(this.areIQFunctionalitiesEnabled());
    }

    /**
     * @brief recopie les parametres du statut du controleur courant dans le controleur passe en parametre
     * @param to controleur cible ou on souhaite recopier le statut
     */
    public void copyStatusTo(SolemTBOSController to)
    {
        // Only the battery level and RSSI are copied as status. The running program, station and
        // duration are not.
        to.setBatteryLevel(this.getBatteryLevel());
        to.getControllerInfo().getNetworkInfo().setRssi(this.getControllerInfo().getNetworkInfo().getRssi());
    }

    /**
     * @brief indique si la configuration differe de celle du controleur passe en parametre
     * @param controller controleur a comparer
     * @return true si stations, programmes, budgets, tempo vanne maitre ou jours d'arret different
     */
    public boolean isDataDifferent(SolemController controller)
    {
        int i;

        // stations
        for (i=0; i < getStations().size(); i++)
        {
            if (((RBStation)getStations().get(i)).isDifferent((RBStation)controller.getStations().get(i)))
            {
                return true;
            }
        }

        // programs
        for (i=0; i < getPrograms().size(); i++)
        {
            if (((RBProgram)getPrograms().get(i)).isDifferent((RBProgram)controller.getPrograms().get(i)))
            {
                return true;
            }
        }

        // counters
        for (i=0; i < monthlyWaterBudgets.length; i++)
        {
            if (this.monthlyWaterBudgets[i] != controller.monthlyWaterBudgets[i])
            {
                return true;
            }
        }
        if (this.getMasterValveDelay() != controller.getMasterValveDelay())
        {
            return true;
        }
        // Either day-off value differing is enough to report a difference.
        return this.getCalendarDayOff_day() != controller.getCalendarDayOff_day()
                || this.getCalendarDayOff_month() != controller.getCalendarDayOff_month();
    }

    /**
     * @brief retourne le niveau de batterie correspondant a la valeur mesuree
     * @param level valeur mesuree
     * @return nombre de seuils de BATTERY_LEVELS atteints
     */
    public static int batteryToLevel(int level)
    {
        int k;

        k=0;
        // This counts how many thresholds the level reaches, stopping at the first one it misses,
        // so the result runs from 0 to 5. For example, 72 reaches 60, 65 and 70 but not 75, which
        // gives 3. Anything below 60 gives 0, and 80 or more gives 5.
        while (k < BATTERY_LEVELS.length)
        {
            if (level >= BATTERY_LEVELS[k])
            {
                k++;
            }
            else
            {
                break;
            }
        }

        return k;
    }
    /**********************************************************************************************************************/
    /*                                                             BLUETOOTH EVENT                                        */
    /**********************************************************************************************************************/

    /**
     * @brief reponse Bluetooth
     * @param e evenement bluetooth
     */
    @Subscribe(threadMode=ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent e)
    {
        Bundle b;

        b=null;

        // the event must be from the same controller
        if (e.controller.equals(this))
        {
            switch (e.type)
            {
                case BleManager.EVENT_CONNECTED: // connexion etablie
                    b=e.body;
                    if (b != null)
                    {
                        // The RSSI is only updated when the event carries a body. If the key is
                        // absent it defaults to 0.
                        this.getControllerInfo().getNetworkInfo().setRssi(b.getInt("blemanager_rssi", 0));
                    }

                    // execute the requests
                    BleManager.getInstance()
                            .execRequests(mRequests);

                    break;
                case BleManager.EVENT_ANSWER: // reponse recue
                    manageAnswer(e.body);
                    break;
                case BleManager.EVENT_ERROR: // erreur
                    // The connection is ended first, and then listeners are told. notifyError also
                    // clears the phase and the queue.
                    BleManager.getInstance()
                            .endConnection();
                    notifyError();
                    break;
            }
        }
    }
    /**********************************************************************************************************************/
    /*                                                             SERVICES                                               */
    /**********************************************************************************************************************/

    /**
     * @brief requiert l'identification du controller
     */
    public void identification()
    {
        // These services all fail right away with an error event that carries the current phase. A
        // controller type that can talk to the device overrides them.
        notifyError();
    }

    /**
     * @brief modifie le nom du controller
     * @param name nom du controller
     */
    public void writeName(String name)
    {
        notifyError();
    }

    /**
     * @brief requiert la lecture du code securite
     */
    public void readSecurityCode()
    {
        notifyError();
    }

    /**
     * @brief modifie la cle bluetooth
     * @param code cle bluetooth
     */
    public void writeSecurityCode(int code)
    {
        notifyError();
    }

    /**
     * @brief requiert la lecture des parametres du controlleur
     */
    public void readState()
    {
        notifyError();
    }

    /**
     * @brief requiert la lecture de la configuration du controlleur
     */
    public void readConfiguration()
    {
        notifyError();
    }

    /**
     * @brief modifie la configuration du controlleur
     * @param data nouvelles parametres
     */
    public void writeConfiguration(SolemController data)
    {
        notifyError();
    }

    /**
     * @brief requiert l'execution du programme program
     * @param programs programmes à executer
     */
    public void irriManualRunProgramRequest(int programs)
    {
        notifyError();
    }

    /**
     * @brief requiert la mise en marche d'une station
     * @param stationIndex station
     * @param duration duree
     */
    public void irriManualRunValveRequest(int stationIndex, int duration)
    {
        notifyError();
    }

    /**
     * @brief services d'accès au manuel
     */
    public void manualRequest()
    {
        notifyError();
    }
    
    /**
     * @brief mise a jour de vannes
     * @param valves vanne
     */
    public void irriManualTestValvesRequest(int valves)
    {
        notifyError();
    }

    /**
     * @brief arret d'irrigation
     */
    public void irriManualStopRequest()
    {
        notifyError();
    }

    /**
     * @brief allumage d'irrigation
     */
    public void irriStateOn()
    {
        notifyError();
    }

    /**
     * @brief extinction d'irrigation
     */
    public void irriStateOff(int offState)
    {
        notifyError();
    }

    /**
     * @brief identification : etape 0 pour une install
     */
    public void identificationInstall()
    {
        notifyError();
    }

    /**
     * @brief sauvegarde une backup
     */
    public void saveBackupRequest()
    {
        notifyError();
    }

    /**
     * @brief etape 1 pour restaure une backup
     * @param backupDelay duree de la sauvegarde
     */
    public void backupRestoreRequest(int backupDelay)
    {
        notifyError();
    }

    /**
     * @brief etape 0 pour sortie du mode install
     * @param name nom du systeme
     * @param code code
     */
    public void exitInstall(String name, int code)
    {
        notifyError();
    }

    /**
     * @brief requiert la remise aux valeurs d'usine
     */
    public void factoryResetRequest()
    {
        notifyError();
    }

    /**
     * @brief annule un backup
     */
    public void cancelBackupRestoreRequest()
    {
        notifyError();
    }

    /**********************************************************************************************************************/
    /*                                                             METHODES                                               */
    /**********************************************************************************************************************/

    /**
     * @brief execute le decodage des trames de reponses
     * @param body donnees du event
     * @return true
     */
    private boolean manageAnswer(Bundle body)
    {
        Bundle extra;
        ArrayList<String> errors;

        // erreur ou pas
        errors=body.getStringArrayList("erreurs");
        if (errors == null)
        {
            // reponse sans erreur, on parcourt les phases
            switch (mPhase)
            {
                case PHASE_READ:
                    mPhase=PHASE_NONE;
                    ControllerManager.getInstance()
                            .updateController(this);
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 4));
                    break;
                // Unlike PHASE_READ, the identification phase keeps mPhase and the connection
                // open, so a later request can go on over the same link.
                case PHASE_ID:
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 3));
                    break;
                case PHASE_STATUS:
                case PHASE_MANUAL:
                    mPhase=PHASE_NONE;
                    ControllerManager.getInstance()
                            .updateController(this);
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 4));
                    break;
                case PHASE_CONFIG:
                    mPhase=PHASE_NONE;
                    SolemControllers.getCpyController()
                            .copyFieldsTo(SolemControllers.getOrgController());
                    // The copy has just overwritten the fields of the original controller, so the
                    // running status is cleared as well. Otherwise the original would keep status
                    // values the configuration frames do not fully describe.
                    SolemControllers.getOrgController().resetStatus(); // trames s70 incompletes: forcer l'absence d'etat
                    ControllerManager.getInstance()
                            .updateController(this);
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 6));
                    break;
                case PHASE_RESET_STATION:
                    mPhase=PHASE_NONE;
                    // This case returns without updating the controller, ending the connection or
                    // posting any event. Only the phase is cleared.
                    return true;
                case PHASE_KEY:
                    this.setBluetoothKey(mNewCode);
                    ControllerManager.getInstance()
                            .updateController(this);
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 4));
                    break;
                case PHASE_NAME:
                    this.setName(mNewName);
                    ControllerManager.getInstance()
                            .updateController(this);
                    // Writing the name does not end the connection. The configuration write
                    // follows straight away on the same link, using the copy controller as the
                    // data.
                    writeConfiguration(SolemControllers.getCpyController());
                    break;
                case PHASE_READ_KEY_FOR_MANUAL:
                case PHASE_READ_KEY:
                    extra=body.getBundle("informations");
                    if (extra != null)
                    {
                        int bluetoothKey=extra.getInt("bluetoothKey");

                        // A key of zero read from the controller is stored as it is and never
                        // counts as a mismatch. Any other value must equal the stored key before
                        // the sequence continues.
                        if (bluetoothKey == 0)
                        {
                            this.setBluetoothKey(bluetoothKey);
                        }
                        else if (bluetoothKey != this.getBluetoothKey())
                        {
                            // On a mismatch the controller's key is posted in the bundle under
                            // "key", and the switch stops there. The phase stays as it was and the
                            // connection is left open, so whoever handles the event decides what
                            // happens next.
                            Bundle b;

                            // the controller key differs from the stored one
                            b=new Bundle();
                            b.putInt("key", bluetoothKey);
                            EventBus.getDefault()
                                    .post(new ControllerEvent(this, 2, b));
                            break;
                        }
                        // Both key-reading phases share the check above, and only this test
                        // decides what follows. PHASE_READ_KEY goes on to read the configuration,
                        // and PHASE_READ_KEY_FOR_MANUAL goes on to the manual request. mPhase is
                        // left unchanged here, so the call that follows is expected to set its own
                        // phase.
                        if(mPhase == PHASE_READ_KEY) {
                            this.readConfiguration();
                        }
                        else
                        {
                            this.manualRequest();
                        }
                    }
                    break;
                case PHASE_SAVE_BACKUP:
                    mPhase=PHASE_NONE;
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 4));
                    break;
                case PHASE_FACTORY_RESET:
                    mPhase=PHASE_NONE;
                    // After a factory reset, the fields and the status go from the original
                    // controller into the copy. This is the opposite direction to PHASE_CONFIG.
                    SolemControllers.getOrgController()
                            .copyFieldsTo(SolemControllers.getCpyController());
                    SolemControllers.getOrgController()
                            .copyStatusTo(SolemControllers.getCpyController());
                    ControllerManager.getInstance()
                            .updateController(this);
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 6));
                    break;
                case PHASE_CANCEL_RESTORE_BACKUP:
                    mPhase=PHASE_NONE;
                    // A cancelled restore sets the backup delay to zero on this controller before
                    // the original is copied into the copy controller.
                    this.setBackupDelay(0);
                    SolemControllers.getOrgController()
                            .copyFieldsTo(SolemControllers.getCpyController());
                    ControllerManager.getInstance()
                            .updateController(this);
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 4));
                    break;
                case PHASE_RESTORE_BACKUP:
                    mPhase=PHASE_NONE;
                    SolemControllers.getOrgController()
                            .copyFieldsTo(SolemControllers.getCpyController());
                    ControllerManager.getInstance()
                            .updateController(this);
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 4));
                    break;
                case PHASE_ID_INSTALL:

                    // In install mode the key reported by the controller is taken without
                    // comparing it to the stored one. If the "informations" bundle is missing, the
                    // old key is kept, but the event is still posted.
                    extra=body.getBundle("informations");
                    if (extra != null)
                    {
                        this.setBluetoothKey(extra.getInt("bluetoothKey"));
                    }
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 3));
                    break;
                case PHASE_EXIT_INSTALL:
                    // The name and key sent during exit from install mode only take effect locally
                    // once the controller has confirmed them. That is why they are applied here
                    // and not when the request is built.
                    this.setName(mNewName);
                    this.setBluetoothKey(mNewCode);
                    BleManager.getInstance()
                            .endConnection();
                    EventBus.getDefault()
                            .post(new ControllerEvent(this, 6));
                    break;
                default:
                    break;
            }
        }
        else
        {
            // erreur lors de la reponse
            BleManager.getInstance()
                    .endConnection();
            notifyError();
        }

        return true;
    }

    /**
     * @brief signale l'erreur et reinitialise la phase et les requetes
     */
    protected void notifyError()
    {
        Bundle b;

        b=new Bundle();
        // The phase is saved into the bundle before it is cleared. This way listeners learn which
        // step failed, for example PHASE_CONFIG (4) and not PHASE_NONE.
        b.putInt("phase", mPhase);
        mPhase=PHASE_NONE;
        // Pending requests are thrown away so that a later connection does not replay the failed
        // sequence.
        initRequests();
        EventBus.getDefault()
                .post(new ControllerEvent(this, 1, b));
    }
    /**********************************************************************************************************************/
    /*                                                             FIN DE CLASSE                                          */
    /**********************************************************************************************************************/
}
