/*
 * Plain public-field holder for a response made of a status code, a message and a data block,
 * whose current config carries the scan result action, the broadcast output flag and the decode
 * data keys.
 */
package com.galvedex.peripherservice.bean;

public class FactoryConfig {

    public int code;
    public String msg;
    public Data data;
    public static class Data
    {
        public CurrentConfig currentConfig;
        public Object recentlyConfig;
        public static class CurrentConfig
        {
            public String scanResultAction;
            public int broadcastOutputFlag;
            public String decodeData;
            public String decodeDataStr;
        }
    }
}
