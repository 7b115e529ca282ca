/*
 * Enumerates each supported camera model with a packed numeric code, display make and model
 * strings, and the list of MAC address prefixes used to recognize it on the network. Every code
 * keeps a value shared by its make in the bits above the low 16 and a per-model number in the low
 * 16 bits, which cameraMake and cameraModel split apart. match tests a MAC address against a
 * constant's prefixes, and getCameraType maps a stored code back to its constant. The mac and
 * passphrase fields are mutable and live on the shared enum constants, so a value set through one
 * reference is seen by every user of that constant.
 */
package com.syverio.android.mobi.camera;

public enum CameraType {

	
	/**
	 * NO_CAMERA has code 0, so both cameraMake and cameraModel return 0 for it; its prefix list is
	 * a literal array rather than a CameraNames constant.
	 */
	NO_CAMERA				(            0, "None",    "None",             new String []{"00-00-00"}, null),
	

	FLASHAIR_V03			(    0x900003, "FlashAir", "W-03", 			CameraNames.FLASHAIR_OUI,	null),
	FLASHAIR_V04			(    0x900004, "FlashAir", "W-04", 			CameraNames.FLASHAIR_OUI,	null),

	GOPRO_HERO4             ( 0xB00010,   "GoPro",  "Hero4",            CameraNames.GOPRO_OUI,      null),
	GOPRO_HERO4_SESSION     ( 0xB00012,   "GoPro",  "Session",          CameraNames.GOPRO_OUI,      null),
	GOPRO_HERO3             ( 0xB00020,   "GoPro",  "Hero3",            CameraNames.GOPRO_OUI,      null),
    GOPRO_HERO3_PLUS        ( 0xB00021,   "GoPro",  "Hero3+",           CameraNames.GOPRO_OUI,      null),
	GOPRO_HERO_PLUS         ( 0xB00050,   "GoPro",  "Hero+ LCD",        CameraNames.GOPRO_OUI,      null),

	OLYMPUS_STYLUS1          ( 0x100001,   "Olympus",     "Stylus 1",    CameraNames.OLYMPUS_OUI,      null),
	OLYMPUS_STYLUS1s         ( 0x100005,   "Olympus",     "Stylus 1s",   CameraNames.OLYMPUS_OUI,      null),
	OLYMPUS_STYLUS_SH1       ( 0x100006,   "Olympus",     "Stylus SH-1", CameraNames.OLYMPUS_OUI,      null),
	OLYMPUS_STYLUS_SH2       ( 0x100007,   "Olympus",     "Stylus SH-2", CameraNames.OLYMPUS_OUI,      null),

	OLYMPUS_OMD_M1           ( 0x100008,   "Olympus",     "OM-D E-M1",       CameraNames.OLYMPUS_OUI, null),
	OLYMPUS_OMD_M5_MKII      ( 0x100002,   "Olympus",     "OM-D E-M5 Mark II", CameraNames.OLYMPUS_OUI, null),
	OLYMPUS_OMD_M10          ( 0x10000A,   "Olympus",     "OM-D E-M10",        CameraNames.OLYMPUS_OUI, null),
	OLYMPUS_OMD_M10_MKII     ( 0x10000B,   "Olympus",     "OM-D E-M10 Mark II", CameraNames.OLYMPUS_OUI, null),

	OLYMPUS_TG_3             ( 0x10000D,   "Olympus",     "TG-3 Tough",      CameraNames.OLYMPUS_OUI, null),
	OLYMPUS_TG_4             ( 0x10000E,   "Olympus",     "TG-4 Tough",      CameraNames.OLYMPUS_OUI, null),
	OLYMPUS_TG_860           ( 0x100003,   "Olympus",     "TG-860 Tough",    CameraNames.OLYMPUS_OUI, null),

	OLYMPUS_PEN_E_P5         ( 0x100004,   "Olympus",     "Pen E-P5",        CameraNames.OLYMPUS_OUI, null),
	OLYMPUS_PEN_E_PL7        ( 0x10000C,   "Olympus",     "Pen E-PL7",       CameraNames.OLYMPUS_OUI, null),

	/**
	 * Declaration order within a make does not follow code order (D750 is 0x400002, D5300 is
	 * 0x400001). getCameraType looks up by code, so its results do not depend on this order, but
	 * values() order and ordinal() do.
	 */
	NIKON_D750				(0x400002,	 "Nikon",         "D750",    CameraNames.NIKON_OUI, null),
	NIKON_D5300				(0x400001,	 "Nikon",         "D5300",    CameraNames.NIKON_OUI, null),
	NIKON_D5500				(0x400004,	 "Nikon",       "D5500",   CameraNames.NIKON_OUI, null),
	NIKON_D7200				(0X400005,	 "Nikon",      "D7200",   CameraNames.NIKON_OUI, null),
	NIKON_1_J5				(0X400006,	 "Nikon",      "Nikon 1 J5", CameraNames.NIKON_OUI, null),
	NIKON_WU_1a				(0X400007,	 "Nikon",      "WU-1a",   CameraNames.NIKON_OUI, null),
	NIKON_WU_1b				(0X400003,	 "Nikon",      "WU-1b",   CameraNames.NIKON_OUI, null),

	CANON_EOS_6D	(0x300002,	"Canon",		"EOS 6D",	    CameraNames.CANON_OUI,	 null),
	CANON_EOS_70D	(0x300001,	"Canon",		"EOS 70D",	    CameraNames.CANON_OUI,	 null),

	CASIO_ZR_1600	(0xA00002,	"Casio",		"ZR-1600",		CameraNames.CASIO_OUI,	 null),
    CASIO_EX_10     (0xA00001,  "Casio",        "EX-10",		CameraNames.CASIO_OUI,	 null),
	CASIO_EX_100PRO	(0xA00003,	"Casio",		"EX-100PRO",	CameraNames.CASIO_OUI,	 null),
    CASIO_EX_100F   (0xA00004,  "Casio",        "EX-100F",		CameraNames.CASIO_OUI,	 null),
    CASIO_EX_100    (0xA00005,  "Casio",        "EX-100",		CameraNames.CASIO_OUI,	 null),
    CASIO_ZR_50     (0xA00006,  "Casio",        "ZR-50",		CameraNames.CASIO_OUI,	 null),
    CASIO_ZR_850    (0xA00007,  "Casio",        "ZR-850",		CameraNames.CASIO_OUI,	 null),
    CASIO_SC_100    (0xA00008,  "Casio",        "SC-100",		CameraNames.CASIO_OUI,	 null),
    CASIO_TR_500    (0xA00009,  "Casio",        "TR_500",		CameraNames.CASIO_OUI,	 null),
    CASIO_TR_350S   (0xA0000A,  "Casio",        "TR_350S",		CameraNames.CASIO_OUI,	 null),
    CASIO_TR_350    (0xA0000B,  "Casio",        "TR_350",		CameraNames.CASIO_OUI,	 null),
    CASIO_TR_50     (0xA0000C,  "Casio",        "TR-50",		CameraNames.CASIO_OUI,	 null),
    CASIO_TR_35     (0xA0000D,  "Casio",        "TR_35",		CameraNames.CASIO_OUI,	 null),
    CASIO_ZR_3000   (0xA0000E,  "Casio",        "ZR_3000",		CameraNames.CASIO_OUI,	 null),
    CASIO_ZR_60     (0xA0000F,  "Casio",        "ZR_60",		CameraNames.CASIO_OUI,	 null),
    CASIO_ZR_3500   (0xA00010,  "Casio",        "ZR_3500",		CameraNames.CASIO_OUI,	 null),
    CASIO_TR_550    (0xA00011,  "Casio",        "TR_550",		CameraNames.CASIO_OUI,	 null),
    CASIO_TR_60     (0xA00012,  "Casio",        "TR_60",		CameraNames.CASIO_OUI,	 null),

	PENTAX_K1		(0x200001,	"Pentax",       "K-1",	        CameraNames.PENTAX_OUI,	 null),
	PENTAX_K70		(0x200002,	"Pentax",       "K-70",	        CameraNames.PENTAX_OUI,	 null),
	PENTAX_KP		(0x200003,	"Pentax",       "KP",	        CameraNames.PENTAX_OUI,	 null),
	PENTAX_GRII		(0x200004,	"Pentax",       "GRII",	        CameraNames.PENTAX_OUI,	 null),

	RICOH_THETA_S        ( 0x800002,   "RICOH",  "THETA S",            CameraNames.RICOH_OUI,      null),
    RICOH_THETA_SC        ( 0x800004,   "RICOH",  "THETA SC",            CameraNames.RICOH_OUI,      null),
    RICOH_THETA_V        ( 0x800005,   "RICOH",  "THETA V",            CameraNames.RICOH_OUI,      null),

	SONY_NEX6		(0x500001,	"Sony",          "NEX-6",		CameraNames.SONY_OUI,	 null),
	SONY_RX100_M2	(0x500007,	"Sony",          "RX100 M2",	CameraNames.SONY_OUI,	 null),
	SONY_RX100_M3	(0x500008,	"Sony",          "RX100 M3",	CameraNames.SONY_OUI,	 null),
	SONY_RX100_IV	(0x500002,	"Sony",          "RX100 IV",	CameraNames.SONY_OUI,	 null),
	SONY_A7_ILCE7	(0x500003,	"Sony",	  "\u03B17 ILCE-7",	 CameraNames.SONY_OUI,	 null),
	SONY_A7R_ILCE7R	(0x500004,	"Sony",	  "\u03B17R ILCE-7R",CameraNames.SONY_OUI,	 null),
	SONY_A7R2_ILCE7RM2	(0x500005,	"Sony",	  "\u03B17RM2 ILCE-7RM2",CameraNames.SONY_OUI,	 null),
	SONY_A7S_ILCE7S	(0x500006,	"Sony",	  "\u03B17S ILCE-7S",CameraNames.SONY_OUI,	 null);



	/**
	 * Packed code: bits 16 to 31 hold the make value and bits 0 to 15 the model number.
	 */
	int type;
	String make, model;
	/**
	 * mac starts as the constructor argument, which is null for every constant here, and
	 * passphrase starts null because the constructor never sets it; both change only through the
	 * setters.
	 */
	String mac;
	String passphrase;
	/**
	 * Prefixes compared by match; an entry can only match if it is lower-case and
	 * hyphen-separated, because the incoming address is normalized to that form first.
	 */
	String[] oui;

	
	CameraType(int type, String make, String model, String[] oui, String mac) {
		this.type = type;
		this.make = make;
		this.model = model;
		this.oui = oui;
		this.mac = mac;
	}


	public int cameraType() {
		return type;
	}

	public int cameraMake() {
		// Keeps only bits 16 to 31, e.g. 0xB00010 & 0xFFFF0000 = 0xB00000, the value shared by all
		// GoPro constants.
		return type & 0xFFFF0000;
	}

	public int cameraModel() {
		// Keeps the low 16 bits, e.g. 0xB00010 gives 0x10 and 0x10000A gives 0xA.
		return type &0xFFFF;
	}


	public String makeDescription() {
		return make;
	}

	public String modelDescription() {
		return model;
	}

	public String getCameraName()
    {
        // Joins make and model with one space, e.g. "GoPro Hero3+".
        return make + " " + model;
    }

	public String getMac()
	{
		return mac;
	}

	public String getPassphrase()
	{
		return passphrase;
	}

	/**
	 * Writes to the enum constant itself, so the value lasts for the life of the process and is
	 * shared by every caller holding this constant.
	 */
	public void setMac(String mac)
	{
		this.mac = mac;
	}

	public void setPassphrase(String pw)
	{
		this.passphrase = pw;
	}

	public boolean match(String mac)
    {
        // A null mac throws NullPointerException here. The address is normalized so
        // "AA:BB:CC:11:22:33" becomes "aa-bb-cc-11-22-33", then tested with startsWith against
        // each prefix; the loop stops at the first hit, and an empty prefix array gives false.
        String macLower = mac.replaceAll(":", "-");
        macLower = macLower.toLowerCase();
        boolean match = false;

        for(int i = 0; i< oui.length; i++)
        {
            String msg = "mac " + macLower + " " + oui[i];

            if(macLower.startsWith(oui[i]))
            {
                match = true;
                break;
            }

        }

        return match;
    }

	/**
	 * Linear scan over values() in declaration order; returns the first constant whose code equals
	 * ctype, or null when none does, so callers must handle null for unknown codes.
	 */
	public static CameraType getCameraType(int ctype)
	{
		CameraType fnd = null;

		for(CameraType ct: CameraType.values())
		{
			if(ct.cameraType() ==  ctype)
			{
				fnd = ct;
				break;
			}
		}

		return fnd;
	}


}
