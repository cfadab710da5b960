/*
 * Works out which scanner hardware the device has by reading a hardware-version file through a
 * shell command, then records the result as a system property. isZebra drives the flow: on first
 * use it fetches the raw file text through getScannerModel and caches it, matches it against two
 * codes, and writes the chosen config name under scannerModeProp.
 */
package com.galvedex.peripherservice.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class SystemModuleUtils {
    private static final String TAG = "SystemModuleUtils";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SystemModuleUtils instance;
    public static final String CONFIG_SCANNER_TUTINFO="tutinfo";
    public static final String CONFIG_SCANNER_ZEBRA="zebra";

    public String scannerModeProp = "persist.sys.scanner.model";//扫码模式

    /**
     * Cached raw output of getScannerModel, empty until isZebra first runs. A failed read caches
     * "-1", which is non-empty, so the file is not read again.
     */
    String scannerModel = "";
    private SystemModuleUtils() {

    }

    public static SystemModuleUtils getInstance(){
        if(instance == null){
            instance = new SystemModuleUtils();
        }
        return instance;
    }

    /**
     * Calls android.os.SystemProperties.get by reflection and returns "" when the class or method
     * can't be reached or the call throws.
     */
    private String getSystemProperties(String key){
        String value = "";
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getDeclaredMethod("get", String.class);
            value = (String) method.invoke(null, key);
        } catch (Exception e) {
            Log.d(TAG, "Unable to read system properties");
        }
        return value;
    }

    public String getScannerModel(){
         // Returned when the command can't run. This local is separate from the cached field.
         String scannerModel = "-1";
         Process process = null;
         try{
                 process = Runtime.getRuntime().exec("cat /sys/devices/platform/iMin/hw_version \n");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 StringBuffer output = new StringBuffer();
                 int read;
                 char[] buffer = new char[1024];
                 while ((read = reader.read(buffer)) != -1) {
                     output.append(buffer, 0, read);
                 }
                 reader.close();

                 // Kept raw, with its trailing newline, because isZebra compares against codes
                 // such as "000\n".
                 scannerModel = output.toString();

             Log.d("getScannerModel", " cat /sys/devices/platform/iMin/hw_version \n scannerModel"+scannerModel);

         }catch (Exception e){
             Log.d("getScannerModel","cmdGpioPwrOn faild :"+e.getMessage());
         }catch (Throwable ignored){
         }finally {
             if (process != null) {
                 // Releases the process whether the read finished or threw.
                 process.destroy();
             }
         }
        return scannerModel;
    }

    public boolean isZebra(){
        if(TextUtils.isEmpty(scannerModel)){
            scannerModel = SystemModuleUtils.getInstance().getScannerModel();
        }

        if("000\n".equals(scannerModel) || "010\n".equals(scannerModel)){
            Utils.setProperties(scannerModeProp, CONFIG_SCANNER_ZEBRA);
            return true;
        }
        // Any other value, including "-1", selects the tutinfo config, and the property is
        // rewritten on every call.
        Utils.setProperties(scannerModeProp, CONFIG_SCANNER_TUTINFO);

        return false;
    }
}
