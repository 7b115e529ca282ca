/*
 * Collects the constants used to recognise and label cameras: make display names paired with lists
 * of network-hardware prefixes, numeric make codes and per-make model codes, plus one helper that
 * picks a camera's base URL. The constants are plain static finals with no shared state. Only
 * urlBase reads anything at runtime, and it can return a stored value only after
 * SyveRioAndroid.mContext has been set. Model codes only make sense together with a make, since
 * the same small numbers are reused across makes.
 */
package com.syverio.android.mobi.camera;

import android.content.Context;

import com.syverio.android.mobi.SyveRioAndroid;

/**
 * Camera make names, MAC address prefixes (OUI), make and model codes.
 */

public class CameraNames {

    /**
     * Both this and CAMERA_MODEL_ANY are 0, so a zero value cannot tell "not a camera" from "any
     * model" unless you know which field it came from.
     */
    public static final int CAMERA_NOT_A_CAMERA = 0;

    public static final int CAMERA_MODEL_ANY = 0;

    public static final String CAMERA_OLYMPUS = "Olympus";
    /**
     * Prefixes are dash-separated hex pairs. This list mixes upper-case digits ("00-0E-31") with
     * lower-case ones, so any match against these lists has to allow for both cases.
     */
    public static final String[] OLYMPUS_OUI = {
            "00-01-13", "00-0E-31", "00-c0-d3",
            "70-b3-d5", "00-50-c2", "78-4b-87"
    };

    public static final String CAMERA_PENTAX = "Pentax";
    public static final String[] PENTAX_OUI = {
            "00-26-73", "00-00-74"
    };

    public static final String CAMERA_NIKON = "Nikon";
    /**
     * "00-50-c2" also appears in OLYMPUS_OUI, so a match on that prefix alone fits two makes.
     */
    public static final String[] NIKON_OUI = {
            "00-50-c2", "00-90-b5"
    };

    public static final String CAMERA_CANON = "Canon";
    public static final String[] CANON_OUI = {
            "00-00-85", "00-02-20", "00-1e-8f",
            "00-0f-a0", "18-0c-ac", "2c-9e-fc", "60-12-8b", "88-87-17",
            "d8-49-2f", "f4-8a-39", "f8-0d-60"
    };

    public static final String CAMERA_CASIO = "Casio";
    public static final String[] CASIO_OUI = {
            "00-1f-c7", "08-00-74", "10-0e-2b", "38-bf-33"
    };

    public static final String CAMERA_FLASHAIR = "FlashAir";
    public static final String[] FLASHAIR_OUI = {
            "b8-6b-23"
    };

    public static final String CAMERA_GOPRO = "GoPro";
    public static final String[] GOPRO_OUI = {
            "d4-d9-19", "d8-96-85", "f4-dd-9e"
    };

    public static final String CAMERA_SONY = "Sony";
    public static final String[] SONY_OUI = {
            "00-00-95", "00-01-4a", "00-04-1f", "00-0a-d9",
            "00-0e-07", "00-0f-de", "00-12-ee", "00-13-15",
            "00-13-a9", "00-15-c1", "00-16-20", "00-16-b8",
            "00-18-13", "00-19-63", "00-19-c5", "00-1a-75",
            "00-1a-80", "00-1b-59", "00-1c-a4", "00-1d-0d",
            "00-1d-28", "00-1d-ba", "00-1e-45", "00-1e-dc",
            "00-1f-a7", "00-1f-e4", "00-21-9e", "00-22-98",
            "00-22-a6", "00-23-45", "00-23-f1", "00-24-8d",
            "00-24-be", "00-24-ef", "00-25-e7", "00-d9-d1",
            "00-eb-2d", "08-00-46", "0c-fe-45", "18-00-2d",
            "1c-7b-21", "20-54-76", "24-21-ab", "28-0d-fc",
            "30-17-c8", "30-39-26", "30-75-12", "30-a8-db",
            "30-f9-ed", "3c-07-71"
    };

    public static final String CAMERA_RICOH = "RICOH";
    /**
     * Same two entries as PENTAX_OUI, so these prefixes alone cannot separate Ricoh from Pentax.
     */
    public static final String[] RICOH_OUI = {
            "00-26-73", "00-00-74"
    };

    /**
     * Each make code is a distinct multiple of 0x100000, so it sits at bit 20 and up, while every
     * model code below is under 0x100; the two never share bits. The values are not in name order:
     * Canon is 0x300000, between Pentax at 0x200000 and Nikon at 0x400000.
     */
    public static final int CAMERA_MAKE_OLYMPUS = 0x100000;
    public static final int CAMERA_MAKE_PENTAX = 0x200000;
    public static final int CAMERA_MAKE_NIKON = 0x400000;
    public static final int CAMERA_MAKE_CANON = 0x300000;
    public static final int CAMERA_MAKE_CASIO = 0xa00000;
    public static final int CAMERA_MAKE_FLASHAIR = 0x900000;
    public static final int CAMERA_MAKE_GOPRO = 0xb00000;
    public static final int CAMERA_MAKE_PANASONIC = 0x600000;
    public static final int CAMERA_MAKE_RICOH = 0x800000;
    public static final int CAMERA_MAKE_SANYO = 0x700000;
    public static final int CAMERA_MAKE_SONY = 0x500000;


    /**
     * Generic model versions.
     */
    public static final int CAMERA_MODEL_VER1 = 0x001;
    public static final int CAMERA_MODEL_VER2 = 0x002;
    public static final int CAMERA_MODEL_VER3 = 0x003;
    public static final int CAMERA_MODEL_VER4 = 0x004;

    /////////////////////////   Canon EOS
    public static final int CAMERA_MODEL_EOS70D = 0x01;
    /**
     * Model codes restart for each make: 0x01, used above for the EOS70D, is used again for D5300,
     * K1, EX_10, NEX6, STYLUS1 and THETA.
     */
    public static final int CAMERA_MODEL_EOS6D = 0x02;

    /////////////////////////   NIKON DIGITAL SLR
    public static final int CAMERA_MODEL_D5300 = 0x01;
    public static final int CAMERA_MODEL_D750 = 0x02;
    public static final int CAMERA_MODEL_D5500 = 0x04;
    public static final int CAMERA_MODEL_D7200 = 0x05;

    /////////////////////////  Pentax K-series
    public static final int CAMERA_MODEL_K1 = 0x01;
    public static final int CAMERA_MODEL_K70 = 0x02;
    public static final int CAMERA_MODEL_KP = 0x03;

    /////////////////////////   ILCE-7
    public static final int CAMERA_MODEL_A7_ILCE7 = 0x03;
    /**
     * Codes within a group need not start at 1 or run without gaps: this group runs 0x03 to 0x06,
     * and the RX100 group below uses 0x02, 0x07 and 0x08.
     */
    public static final int CAMERA_MODEL_A7R_ILCE7R = 0x04;
    public static final int CAMERA_MODEL_A7RM2_ILCE7RM2 = 0x05;
    public static final int CAMERA_MODEL_A7S_ILCE7S = 0x06;

    /////////////////////////  DSC-RX100 Digital Camera
    public static final int CAMERA_MODEL_RX100_IV = 0x02;
    public static final int CAMERA_MODEL_RX100_M2 = 0x07;
    public static final int CAMERA_MODEL_RX100_M3 = 0x08;

    ////////////////////////
    public static final int CAMERA_MODEL_EX_10 = 0x01;
    public static final int CAMERA_MODEL_EX_100F = 0x04;
    public static final int CAMERA_MODEL_EX_100PRO = 0x03;
    public static final int CAMERA_MODEL_EX_100 = 0x05;

    ///////////////////////
    public static final int CAMERA_MODEL_1_J5 = 0x06;

    ///////////////////////
    public static final int CAMERA_MODEL_WU_1b = 0x03;
    public static final int CAMERA_MODEL_WU_1a = 0x07;

    ////////////////////////
    public static final int CAMERA_MODEL_SC_100 = 0x08;

    /////////////////////////
    public static final int CAMERA_MODEL_NEX6 = 0x01;
    public static final int CAMERA_MODEL_PEN_E_P5 = 0x04;
    public static final int CAMERA_MODEL_PEN_E_PL7 = 0x0c;



    /////////////////////////  Ricoh THETA
    public static final int CAMERA_MODEL_THETA = 0x01;
    public static final int CAMERA_MODEL_THETA_S = 0x02;
    public static final int CAMERA_MODEL_THETA_M15 = 0x03;
    public static final int CAMERA_MODEL_THETA_SC = 0x04;
    public static final int CAMERA_MODEL_THETA_V = 0x05;

    ////////////////   Ricoh GR
    public static final int CAMERA_MODEL_GRII = 0x04;

    //////////////////
    public static final int CAMERA_MODEL_TG_3 = 0x0d;
    public static final int CAMERA_MODEL_TG_4 = 0x0e;
    public static final int CAMERA_MODEL_TG_860 = 0x03;

    //////////////////
    public static final int CAMERA_MODEL_ZR_50 = 0x06;
    public static final int CAMERA_MODEL_ZR_850 = 0x07;
    public static final int CAMERA_MODEL_ZR_1600 = 0x02;
    public static final int CAMERA_MODEL_ZR_3000 = 0x0e;
    public static final int CAMERA_MODEL_ZR_3500 = 0x10;
    public static final int CAMERA_MODEL_ZR_60 = 0x0f;

    //////////////////
    public static final int CAMERA_MODEL_TR_500 = 0x09;
    public static final int CAMERA_MODEL_TR_350 = 0x0b;
    public static final int CAMERA_MODEL_TR_350S = 0x0a;
    public static final int CAMERA_MODEL_TR_35 = 0x0d;
    public static final int CAMERA_MODEL_TR_50 = 0x0c;
    public static final int CAMERA_MODEL_TR_550 = 0x11;
    public static final int CAMERA_MODEL_TR_60 = 0x12;


    //////////////////  Stylus
    public static final int CAMERA_MODEL_STYLUS_SH2 = 0x07;
    public static final int CAMERA_MODEL_STYLUS1s = 0x05;
    public static final int CAMERA_MODEL_STYLUS1 = 0x01;
    public static final int CAMERA_MODEL_STYLUS_SH1 = 0x06;


    /////////////////////////  OLYMPUS CAMERAS
    public static final int CAMERA_MODEL_OM_D_E_M1 = 0x08;
    public static final int CAMERA_MODEL_OM_D_E_M1_MKII = 0x09;
    public static final int CAMERA_MODEL_OM_D_E_M10 = 0x0a;
    public static final int CAMERA_MODEL_OM_D_E_M10_MKII = 0x0b;
    public static final int CAMERA_MODEL_OM_D_E_M5_MARKII = 0x02;


    ///////////////////////   GoPro Camera
    public static final int CAMERA_MODEL_HERO1 = 0x040;
    public static final int CAMERA_MODEL_HERO_PLUS = 0x050;
    public static final int CAMERA_MODEL_HERO2 = 0x030;
    public static final int CAMERA_MODEL_HERO3 = 0x020;
    public static final int CAMERA_MODEL_HERO3_PLUS = 0x021;
    public static final int CAMERA_MODEL_HERO4 = 0x010;
    public static final int CAMERA_MODEL_HERO4_PLUS = 0x011;
    public static final int CAMERA_MODEL_HERO4_SESSION = 0x012;
    public static final int CAMERA_MODEL_HERO5 = 0x060;
    public static final int CAMERA_MODEL_HERO5_SESSION = 0x061;


    /**
     * Base address of a camera's API: the "syverio" preference under key (e.g. "camera_url_gopro"),
     * else the camera's own fixed address def.
     */
    public static String urlBase(String key, String def) {
        // Without a context there are no preferences to read, so the fixed default comes back. For
        // example, urlBase("camera_url_gopro", def) called before mContext is set yields def.
        if (SyveRioAndroid.mContext == null) {
            return def;
        }
        // getString returns def when the key is absent, so a stored preference overrides the
        // address only once something has written it. A non-string value stored under key makes
        // getString throw ClassCastException.
        return SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE).getString(key, def);
    }

}
