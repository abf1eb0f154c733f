/*
 * Identifies the device's vendor ROM by reading system properties through the getprop shell
 * command, caching the result in static fields. The first isRom call runs detection. It probes
 * MIUI_VERSION_PROP, EMUI_VERSION_PROP, OPPO_VERSION_PROP, VIVO_VERSION_PROP and
 * SMARTISAN_VERSION_PROP in that order and takes the first non-empty value. It then checks
 * Build.DISPLAY for ROM_MEIZU and otherwise falls back to the upper-cased Build.MANUFACTURER.
 * Later calls only test the cached romName. getRomName and getRomVersion trigger detection on
 * first use, and the is* helpers are wrappers over isRom, except is360Ui, which reads
 * UI_VERSION_PROP.
 */
package com.galdetix.epermission.log;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 系统工具
 */
public class RomUtil
{

	public static final String ROM_XIAOMI = "XIAOMI";
	public static final String ROM_HUAWEI = "HUAWEI";
	public static final String ROM_MEIZU = "MEIZU";
	public static final String ROM_OPPO = "OPPO";
	public static final String ROM_VIVO = "VIVO";
	public static final String ROM_QIKU = "QIKU";
	public static final String ROM_SMARTISAN = "SMARTISAN";
	public static final String ROM_SAMSUNG = "SAMSUNG";
	public static final String ROM_SONY = "SONY";
	public static final String ROM_LETV = "LETV";
	public static final String ROM_ZTE = "ZTE";
	public static final String ROM_YULONG = "YULONG";
	public static final String ROM_LENOVO = "LENOVO";
	public static final String ROM_LG = "LG";
	public static final String ROM_GIONEE = "GIONEE";
	public static final String ROM_ONEPLUS = "ONEPLUS";

	private static String romName;
	private static String romVersion;
	private static String uiVersion;
	private static final String TAG = "RomUtil";

	private static final String MIUI_VERSION_PROP = "ro.miui.ui.version.name";
	private static final String EMUI_VERSION_PROP = "ro.build.version.emui";
	private static final String OPPO_VERSION_PROP = "ro.build.version.opporom";
	private static final String SMARTISAN_VERSION_PROP = "ro.smartisan.version";
	private static final String VIVO_VERSION_PROP = "ro.vivo.os.version";
	private static final String GN_VERSION_PROP = "ro.gn.sv.version";
	private static final String GIONEE_VERSION_PROP = "ro.gn.gnromvernumber";
	private static final String LENOVO_VERSION_PROP = "ro.lenovo.lvp.version";
	private static final String LETV_VERSION_PROP = "ro.letv.release.version";
	private static final String UI_VERSION_PROP = "ro.build.uiversion";
	private static final String DISPLAY_ID_PROP = "ro.build.display.id";


	/**
	 * Matching uses contains and is case-sensitive, so callers pass upper-case names such as the
	 * ROM_ constants. With romName "XIAOMI", isRom("XIAO") and isRom("") both return true.
	 */
	public static boolean isRom(String rom) {
		if (romName != null) {
			return romName.contains(rom);
		}

		// Each probe overwrites romVersion, so after detection it holds the value of the property
		// that matched, the display string, or "unknown".
		romVersion = getSystemProperty(MIUI_VERSION_PROP);
		if (!TextUtils.isEmpty(romVersion)) {
			romName = ROM_XIAOMI;
		} else {
			romVersion = getSystemProperty(EMUI_VERSION_PROP);
			if (!TextUtils.isEmpty(romVersion)) {
				romName = ROM_HUAWEI;
			} else {
				romVersion = getSystemProperty(OPPO_VERSION_PROP);
				if (!TextUtils.isEmpty(romVersion)) {
					romName = ROM_OPPO;
				} else {
					romVersion = getSystemProperty(VIVO_VERSION_PROP);
					if (!TextUtils.isEmpty(romVersion)) {
						romName = ROM_VIVO;
					} else {
						romVersion = getSystemProperty(SMARTISAN_VERSION_PROP);
						if (!TextUtils.isEmpty(romVersion)) {
							romName = ROM_SMARTISAN;
						} else {
							// Build.DISPLAY is upper-cased before matching, so "meizu" or "Meizu"
							// anywhere in it selects ROM_MEIZU.
							romVersion = Build.DISPLAY;
							if (romVersion.toUpperCase().contains(ROM_MEIZU)) {
								romName = ROM_MEIZU;
							} else {
								romVersion = "unknown";
								// The upper-cased manufacturer becomes romName, so a lower-case
								// value can still match one of the upper-case ROM_ constants
								// through contains.
								romName = Build.MANUFACTURER.toUpperCase();
							}
						}
					}
				}
			}
		}
		return romName.contains(rom);
	}

	private static boolean isUiVersion(String version) {

		// Only a non-empty value stays cached; an empty or null result makes every later call run
		// getprop again.
		if (TextUtils.isEmpty(uiVersion)) {
			uiVersion = getSystemProperty(UI_VERSION_PROP);
		}
		return !TextUtils.isEmpty(uiVersion) && uiVersion.contains(version);
	}

	public static String getRomName() {
		if (null == romName) {
			// isRom("") is called only to fill the cache; its boolean result is discarded.
			isRom("");
		}
		return romName;
	}

	/**
	 * Gets system property given by {@param propName} through getprop.
	 * @param propName property name to get value
	 * @return value of property, or null on failure
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			// Only the first line of getprop's output is returned, and readLine gives null if the
			// output ends before any line. Any exception prints its stack trace and returns null.
			java.lang.Process process = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			line = input.readLine();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The reader is closed on both the success and the exception path, and a failure to
			// close is only printed.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return line;
	}

	public static String getRomVersion() {
		if (null == romVersion) {
			isRom("");
		}
		return romVersion;
	}

	public static boolean is360Ui() {
		return isUiVersion("360UI");
	}

	public static boolean isHuawei() {
		return isRom(ROM_HUAWEI);
	}

	public static boolean isMeizu() {
		return isRom(ROM_MEIZU);
	}

	public static boolean isGionee() {
		return isRom(ROM_GIONEE);
	}

	public static boolean isYulong() {
		return isRom(ROM_YULONG);
	}

	public static boolean isLg() {
		return isRom(ROM_LG);
	}

	public static boolean isLenovo() {
		return isRom(ROM_LENOVO);
	}

	public static boolean isLetv() {
		return isRom(ROM_LETV);
	}

	public static boolean isXiaomi() {
		return isRom(ROM_XIAOMI);
	}

	public static boolean isOneplus() {
		return isRom(ROM_ONEPLUS);
	}

	public static boolean isOppo() {
		return isRom(ROM_OPPO);
	}

	public static boolean isQiku() {
		// Also true when romName contains "360" anywhere, for example a manufacturer fallback
		// whose upper-cased name includes those digits.
		return isRom(ROM_QIKU) || isRom("360");
	}

	public static boolean isSamsung() {
		return isRom(ROM_SAMSUNG);
	}

	public static boolean isSmartisan() {
		return isRom(ROM_SMARTISAN);
	}

	public static boolean isSony() {
		return isRom(ROM_SONY);
	}

	public static boolean isVivo() {
		return isRom(ROM_VIVO);
	}

	public static boolean isZte() {
		return isRom(ROM_ZTE);
	}

}
