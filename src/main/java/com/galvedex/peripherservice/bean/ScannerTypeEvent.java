/*
 * Event value made of a string type tag and an optional payload; KeyEventReceiver posts it on
 * EventBus, and the constants below are the tags it uses.
 */
package com.galvedex.peripherservice.bean;

public class ScannerTypeEvent {
    /**
     * Each constructor overwrites this default, so the value is whatever string the caller passed.
     */
    public String type = "";
    public Object object;
    public static final String TYPE_DEVICE_CHANGE = "device_change";

    public static final String TYPE_RESET_CONFIG = "reset_config";
    public static final String TYPE_RESET_CONFIG_COMPLETE = "reset_config_complete";
    public static final String TYPE_CONFIG_RESULT = "config_result";

    //Set whether to enable url scanner
    public static String ENABLE_URL_SCANNER = "ENABLE_URL_SCANNER";
    //Set whether to do not enable url scanner
    public static String UNABLE_URL_SCANNER = "UNABLE_URL_SCANNER";

    /**
     * Unlike the final tags above, these tags are plain static fields, so any code can reassign
     * them at runtime.
     */
    public static String TYPE_TRIGGER_MODE = "trigger_mode";
    public static String TYPE_START_SCAN = "start_scan";
    public static String TYPE_STOP_SCAN = "stop_scan";
    public static String TYPE_ZEBRA_SET_PARAM = "zebra_set_param";
    public static String TYPE_CONFIG = "config";

    public ScannerTypeEvent(String type) {
        this.type = type;
    }

    /**
     * The payload is untyped, so a receiver must know from the tag which object type to cast to.
     */
    public ScannerTypeEvent(String type, Object object) {
        this.type = type;
        this.object = object;
    }

    public String getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
