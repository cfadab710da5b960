/*
 * Lists the identification-code options of the current scanner configuration and sends each toggle
 * to the scanner. onCreate picks the list stored under "zebra" or "tutinfo" in the config's
 * id_code map, depending on the module check, and passes it to the adapter. When a checkbox
 * changes, the chosen command is written into that entry's current field and posted on EventBus
 * for the scanner side to apply.
 */
package com.galvedex.peripherservice.scanner.view;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvedex.peripherservice.BaseActivity;
import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.adapter.IdCodeSettingsAdapter;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.bean.ScannerTypeEvent;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.utils.SystemModuleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ScannerIdCodeSettingsActivity extends BaseActivity {

    RecyclerView rvIdCodeSettings;

    private List<String> idCodeList = new ArrayList<>();
    IdCodeSettingsAdapter idCodeSettingsAdapter;
    ScannerConfig scannerConfig;

    List<ScannerConfig.IdCode> id_code = new ArrayList<>();
    Map<String, List<ScannerConfig.IdCode>> mapCodeList;
    String idCodeIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_id_code_settings);
        // The config is the static one held by IminScannerService. If it is null, id_code stays an
        // empty list and the screen shows no rows.
        scannerConfig = IminScannerService.scannerConfig;
        if (scannerConfig != null) {
            mapCodeList = scannerConfig.id_code;
            idCodeIndex = SystemModuleUtils.getInstance().isZebra() ? "zebra" : "tutinfo";
            id_code = mapCodeList.get(idCodeIndex);
        }
        initView();
    }

    private void initView() {
        rvIdCodeSettings = findViewById(R.id.rv_id_code);
        idCodeSettingsAdapter = new IdCodeSettingsAdapter(getBaseContext(), id_code);
        rvIdCodeSettings.setAdapter(idCodeSettingsAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        rvIdCodeSettings.setLayoutManager(layoutManager);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        idCodeSettingsAdapter.setCheckListener(new IdCodeSettingsAdapter.CheckBoxCheckListener() {
            @Override
            public void onSelect(int pos, boolean isCheck) {
                // pos indexes the same list the adapter was built from.
                ScannerConfig.IdCode idCode = id_code.get(pos);
                // A checked box selects the entry's enableOrder command; an unchecked box selects
                // unableOrder.
                String codeStr = isCheck ? idCode.enableOrder : idCode.unableOrder;
                idCode.current = codeStr;
                // Writes through the shared config under the same key, so
                // IminScannerService.scannerConfig reflects the new setting.
                scannerConfig.id_code.get(idCodeIndex).get(pos).current = codeStr;
                if (SystemModuleUtils.getInstance().isZebra()) {
                    // Zebra receives a pair of checkOrder and the new command as a set-param
                    // event. Other modules get only the command string.
                    String[] cmd = new String[]{id_code.get(pos).checkOrder, codeStr};
                    EventBus.getDefault().post(new ScannerTypeEvent(ScannerTypeEvent.TYPE_ZEBRA_SET_PARAM, cmd));
                } else {
                    EventBus.getDefault().post(new ScannerTypeEvent(codeStr));
                }
            }
        });
    }
}
