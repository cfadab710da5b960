package com.galvedex.peripherservice.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Gson shape of assets/scannerConfig.json. The maps are keyed "zebra" (built-in engine: orders are
 * parameter numbers and values) or "tutinfo" (USB module: orders are "0xNN, ..." command strings).
 */
public class ScannerConfig {

    /**
     * Key names offered by the key dialog; KeyUtils.sendKeys types them (same order as its codes).
     */
    public static final String[] BARCODE_ADD_KEYS = {"Enter", "Tab", "Space", "Backspace", "Delete", "Esc",
            "Up", "Down", "Left", "Right", "Home", "End", "PageUp", "PageDown", "Insert",
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12"};

    public Integer configVersion;
    public Map<String, List<IdCode>> id_code;
    public TriggerMode triggerMode;
    public Map<String, FillLight> fillLight;
    public Map<String, CenterDecode> centerDecode;
    public OutputEncode output_encode;
    public OutputType output_type;
    public BarcodeData barcode_data;
    public Sound sound;

    public static class IdCode {
        public String code;
        public String checkOrder;
        public String enableOrder;
        public String unableOrder;
        public String current;
        @SerializedName("default")
        public String defaultX;
    }

    public static class TriggerMode {
        public int current;
        public int scanInterval;
        public int scanTimeout;
        public int longScanInterval;
        public TutinfoOrder tutinfoOrder;
    }

    public static class TutinfoOrder {
        public String current;
        @SerializedName("default")
        public String defaultX;
        public String shortPressReleaseStop;
        public String shortPressContinuousScan;
        public String shortPressScanTimeout;
        public String longPressReleaseStop;
        public String continuousIdentifyInterval;
        public String scannerContinuousTime;
        public String scannerTimeOut;
    }

    public static class FillLight {
        public String checkOrder;
        public String enableOrder;
        public String unableOrder;
        public String current;
        @SerializedName("default")
        public String defaultX;
    }

    public static class CenterDecode {
        public String checkOrder;
        public String noneOrder;
        public String centerOrder;
        public String onlyCenterOrder;
        public String current;
        @SerializedName("default")
        public String defaultX;
    }

    public static class OutputEncode {
        public String current;
    }

    public static class OutputType {
        public Keyboard keyboard;
        public Broadcast broadcast;

        public static class Keyboard {
            public int current;
            public int interval;
            public String moniSupplementType;
            public String blockSupplementType;
        }

        public static class Broadcast {
            public int current;
            @SerializedName("default")
            public int defaultX;
            public String currentAction;
            public String defaultAction;
            public String currentExtraStr;
            public String defaultExtraStr;
            public String currentExtraByte;
            public String defaultExtraByte;
            public boolean writeFactoryConfig;
        }
    }

    public static class BarcodeData {
        public Affix prefix;
        public Affix suffix;
        public RemoveChar remove_char;
    }

    public static class Affix {
        public boolean current;
        public String type;
        public String text;
        public String keys;
    }

    public static class RemoveChar {
        public boolean current;
        public String currentPrefix;
        public String currentSuffix;
    }

    public static class Sound {
        public String soundTips;
        public String vibrateTips;
    }
}
