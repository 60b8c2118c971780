/*
 * Turns raw telephony readings into a coarse 0 to 4 signal level, maps network type codes to a
 * generation, and labels the SIM operator. getSignalLevel serialises a SignalStrength into a
 * Parcel and reads its fields back by position. It then sends them to the GSM, LTE, CDMA or EVDO
 * grading method. Each grading method rates strength and quality separately and returns the weaker
 * of the two.
 */
package net.nornevo.reader.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class SignalUtils {
    /**
     * Equals Integer.MAX_VALUE; getLteLevel treats it as a missing RSSNR reading.
     */
    public static final int INVALID_VALUE = 2147483647;
    /**
     * The levels are ordered from weakest to strongest, so taking the smaller of two levels picks
     * the weaker reading.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_POOR = 1;
    public static final int LEVEL_MODERATE = 2;
    public static final int LEVEL_GOOD = 3;
    public static final int LEVEL_GREAT = 4;

    /**
     * Network type codes checked by getNetworkGeneration; a code not listed here is unknown.
     */
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_GPRS = 1;
    public static final int NETWORK_TYPE_EDGE = 2;
    public static final int NETWORK_TYPE_UMTS = 3;
    public static final int NETWORK_TYPE_CDMA = 4;
    public static final int NETWORK_TYPE_EVDO_0 = 5;
    public static final int NETWORK_TYPE_EVDO_A = 6;
    public static final int NETWORK_TYPE_1XRTT = 7;
    public static final int NETWORK_TYPE_HSDPA = 8;
    public static final int NETWORK_TYPE_HSUPA = 9;
    public static final int NETWORK_TYPE_HSPA = 10;
    public static final int NETWORK_TYPE_IDEN = 11;
    public static final int NETWORK_TYPE_EVDO_B = 12;
    public static final int NETWORK_TYPE_LTE = 13;
    public static final int NETWORK_TYPE_EHRPD = 14;
    public static final int NETWORK_TYPE_HSPAP = 15;

    public static final int GENERATION_UNKNOWN = 0;
    public static final int GENERATION_2G = 1;
    public static final int GENERATION_3G = 2;
    public static final int GENERATION_4G = 3;

    /**
     * The reads must follow the order in which writeToParcel wrote the fields. Two values are read
     * only to move past them. The Parcel is recycled once all fields have been read.
     */
    @SuppressLint("Recycle")
    public static int getSignalLevel(SignalStrength signal) {
        Parcel parcel = Parcel.obtain();
        signal.writeToParcel(parcel, 0);
        // read back from the start of the written data
        parcel.setDataPosition(0);

        // Parcel out the raw values.
        int gsmSignalStrength = parcel.readInt();
        parcel.readInt();
        int cdmaDbm = parcel.readInt();
        int cdmaEcio = parcel.readInt();
        int evdoDbm = parcel.readInt();
        parcel.readInt();
        int evdoSnr = parcel.readInt();
        int lteSignalStrength = parcel.readInt();
        int lteRsrp = parcel.readInt();
        int lteRsrq = parcel.readInt();
        int lteRssnr = parcel.readInt();
        int lteCqi = parcel.readInt();
        // The flag is the last value read, after all the LTE fields.
        boolean isGsm = parcel.readInt() != 0;
        parcel.recycle();

        int level;
        if (isGsm) {
            // When all four LTE readings are -1 there is no LTE data, so the GSM strength decides;
            // otherwise LTE is graded from RSRP and RSSNR.
            if (lteSignalStrength == -1 && lteRsrp == -1 && lteRsrq == -1 && lteCqi == -1) {
                level = getGsmLevel(gsmSignalStrength);
            } else {
                level = getLteLevel(lteRsrp, lteRssnr);
            }
        } else {
            // A zero from one side means that technology gave no signal, so the other side
            // decides; when both are non-zero the lower wins. Example: CDMA 3 and EVDO 2 give 2,
            // while CDMA 3 and EVDO 0 give 3.
            int cdmaAsu = getCdmaLevel(cdmaDbm, cdmaEcio);
            int evdoAsu = getEvdoLevel(evdoDbm, evdoSnr);
            if (evdoAsu == 0) {
                level = getCdmaLevel(cdmaDbm, cdmaEcio);
            } else if (cdmaAsu == 0) {
                level = getEvdoLevel(evdoDbm, evdoSnr);
            } else {
                level = cdmaAsu < evdoAsu ? cdmaAsu : evdoAsu;
            }
        }
        return level;
    }

    /**
     * Example: cdmaDbm -80 rates GOOD and cdmaEcio -120 rates MODERATE, so the result is MODERATE.
     */
    private static int getCdmaLevel(int cdmaDbm, int cdmaEcio) {
        // check signal strength using cdmaDbm
        int levelDbm;
        if (cdmaDbm >= -75) {
            levelDbm = LEVEL_GREAT;
        } else if (cdmaDbm >= -85) {
            levelDbm = LEVEL_GOOD;
        } else if (cdmaDbm >= -95) {
            levelDbm = LEVEL_MODERATE;
        } else if (cdmaDbm >= -100) {
            levelDbm = LEVEL_POOR;
        } else {
            levelDbm = LEVEL_NONE;
        }

        // check signal quality using cdmaEcio
        int levelEcio;
        if (cdmaEcio >= -90) {
            levelEcio = LEVEL_GREAT;
        } else if (cdmaEcio >= -110) {
            levelEcio = LEVEL_GOOD;
        } else if (cdmaEcio >= -130) {
            levelEcio = LEVEL_MODERATE;
        } else if (cdmaEcio >= -150) {
            levelEcio = LEVEL_POOR;
        } else {
            levelEcio = LEVEL_NONE;
        }

        return levelDbm < levelEcio ? levelDbm : levelEcio;
    }

    /**
     * Example: evdoDbm -70 rates GOOD and evdoSnr 2 rates POOR, so the result is POOR.
     */
    private static int getEvdoLevel(int evdoDbm, int evdoSnr) {
        // check signal strength using evdoDbm
        int levelEvdoDbm;
        if (evdoDbm >= -65) {
            levelEvdoDbm = LEVEL_GREAT;
        } else if (evdoDbm >= -75) {
            levelEvdoDbm = LEVEL_GOOD;
        } else if (evdoDbm >= -90) {
            levelEvdoDbm = LEVEL_MODERATE;
        } else if (evdoDbm >= -105) {
            levelEvdoDbm = LEVEL_POOR;
        } else {
            levelEvdoDbm = LEVEL_NONE;
        }

        // check signal quality using evdoSnr
        int levelEvdoSnr;
        if (evdoSnr >= 7) {
            levelEvdoSnr = LEVEL_GREAT;
        } else if (evdoSnr >= 5) {
            levelEvdoSnr = LEVEL_GOOD;
        } else if (evdoSnr >= 3) {
            levelEvdoSnr = LEVEL_MODERATE;
        } else if (evdoSnr >= 1) {
            levelEvdoSnr = LEVEL_POOR;
        } else {
            levelEvdoSnr = LEVEL_NONE;
        }

        return levelEvdoDbm < levelEvdoSnr ? levelEvdoDbm : levelEvdoSnr;
    }

    private static int getGsmLevel(int gsmSignalStrength) {
        int level;
        // A value of 99 counts as no signal, as does anything up to 2. Then 3 to 4 is POOR, 5 to 7
        // MODERATE, 8 to 11 GOOD and 12 and above GREAT.
        if (gsmSignalStrength <= 2 || gsmSignalStrength == 99) {
            level = LEVEL_NONE;
        } else if (gsmSignalStrength >= 12) {
            level = LEVEL_GREAT;
        } else if (gsmSignalStrength >= 8) {
            level = LEVEL_GOOD;
        } else if (gsmSignalStrength >= 5) {
            level = LEVEL_MODERATE;
        } else {
            level = LEVEL_POOR;
        }

        return level;
    }

    private static int getLteLevel(int lteRsrp, int lteRssnr) {
        // rssnrLevel stays NONE when the RSSNR is INVALID_VALUE.
        int rsrpLevel, rssnrLevel = LEVEL_NONE;

        if (lteRsrp == -1) {
            rsrpLevel = LEVEL_NONE;
        } else if (lteRsrp >= -95) {
            rsrpLevel = LEVEL_GREAT;
        } else if (lteRsrp >= -105) {
            rsrpLevel = LEVEL_GOOD;
        } else if (lteRsrp >= -115) {
            rsrpLevel = LEVEL_MODERATE;
        } else {
            rsrpLevel = LEVEL_POOR;
        }
        if (lteRssnr != INVALID_VALUE) {
            if (lteRssnr >= 45) {
                rssnrLevel = LEVEL_GREAT;
            } else if (lteRssnr >= 10) {
                rssnrLevel = LEVEL_GOOD;
            } else if (lteRssnr >= -30) {
                rssnrLevel = LEVEL_MODERATE;
            } else {
                rssnrLevel = LEVEL_POOR;
            }
        }
        // use whichever value is valid, otherwise the lower of both levels
        if (lteRsrp == -1) {
            return rssnrLevel;
        } else if (lteRssnr == INVALID_VALUE) {
            return rsrpLevel;
        } else if (rssnrLevel > rsrpLevel) {
            return rsrpLevel;
        } else {
            return rssnrLevel;
        }
    }

    /**
     * Any code not listed, including NETWORK_TYPE_UNKNOWN, gives GENERATION_UNKNOWN.
     */
    public static int getNetworkGeneration(int networkType) {
        int generation;
        switch (networkType) {
            case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_A:
            case NETWORK_TYPE_EVDO_B:
            case NETWORK_TYPE_HSPAP:
                generation = GENERATION_3G;
                break;
            case NETWORK_TYPE_LTE:
                generation = GENERATION_4G;
                break;
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_EDGE:
            case NETWORK_TYPE_1XRTT:
            case NETWORK_TYPE_IDEN:
                generation = GENERATION_2G;
                break;
            default:
                generation = GENERATION_UNKNOWN;
        }
        return generation;
    }

    /**
     * Only a READY SIM is examined. The subscriber ID is matched by prefix first; when it is
     * unusable, the SIM operator code is matched exactly. Each failed branch returns its own fixed
     * fallback label, so the label shows which check failed.
     */
    public static String getOperatorName(Context context) {
        String operator;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            String simId = tm.getSubscriberId();
            if (!AppUtils.isNullOrNotAvailable(simId)) {
                if (simId.startsWith("46000") || simId.startsWith("46002") || simId.startsWith("46007")) {
                    operator = "中国移动";
                } else if (simId.startsWith("46001")) {
                    operator = "中国联通";
                } else if (simId.startsWith("46003")) {
                    operator = "中国电信";
                } else {
                    operator = "未知1";
                }
            } else {
                String numeric = tm.getSimOperator();
                if (!AppUtils.isNullOrNotAvailable(numeric)) {
                    if (numeric.equals("46000") || numeric.equals("46002") || numeric.equals("46007")) {
                        operator = "中国移动";
                    } else if (numeric.equals("46001")) {
                        operator = "中国联通";
                    } else if (numeric.equals("46003")) {
                        operator = "中国电信";
                    } else {
                        operator = "未知2";
                    }
                } else {
                    operator = "未知3";
                }
            }
        } else if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            operator = "无SIM卡";
        } else {
            operator = "未知";
        }
        return operator;
    }
}
