/*
 * Shows the sound and vibration prompt toggles for scans and stores each change at once. Both
 * settings come from the shared config in IminScannerService. Each row click flips its check box,
 * writes "1" or "0" into that config object, and queues a job that serialises the whole config
 * with Gson to the main and backup JSON paths. The executor has a single thread and an unbounded
 * queue, so writes run one at a time in click order, off the main thread. If no config is loaded,
 * onCreate returns before any listener is attached, including the return button's.
 */
package com.galvedex.peripherservice.scanner.view;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.galvedex.peripherservice.BaseActivity;
import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;
import com.galvedex.peripherservice.scanner.IminScannerService;
import com.galvedex.peripherservice.scanner.ScannerManager;
import com.galvedex.peripherservice.utils.FileIOUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScannerSoundChooseActivity extends BaseActivity {

    CheckBox cbSound;
    CheckBox cbVibrate;
    RelativeLayout rl_sound_content;
    RelativeLayout rl_vibration_content;
    ThreadPoolExecutor executor;
    ScannerConfig scannerConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_sound_choose);
        cbSound = findViewById(R.id.cb_sound_code);
        cbVibrate = findViewById(R.id.cb_vibrate_code);
        rl_sound_content = findViewById(R.id.rl_sound_content);
        rl_vibration_content = findViewById(R.id.rl_vibration_content);

        scannerConfig = IminScannerService.scannerConfig;

        if (scannerConfig == null) {
            return;
        }

        // One core thread, one maximum thread and a LinkedBlockingQueue mean jobs never run in
        // parallel, so no two jobs write the files at the same time.
        executor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());

        // Resolved once and captured by both click handlers; the backup path is resolved inside
        // each job.
        String configJsonPath = ScannerManager.getConfigJsonPath(ScannerSoundChooseActivity.this);

        // Only the exact string "1" counts as on; "0" or any other value shows the box unchecked.
        boolean isSound = scannerConfig.sound.soundTips.equals("1");
        boolean isVibrate = scannerConfig.sound.vibrateTips.equals("1");
        //语音提示选择初始化
        cbSound.setChecked(isSound);
        //震动提示选择初始化
        cbVibrate.setChecked(isVibrate);

        rl_sound_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row is the click target, so the box is toggled in code.
                cbSound.setChecked(!cbSound.isChecked());

                //保存到临时变量
                scannerConfig.sound.soundTips = cbSound.isChecked() ? "1" : "0";

                //使用线程池保存一份到文件，保证不卡主线程
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        //原配置文件路径
                        FileIOUtils.writeFileFromString(configJsonPath, new Gson().toJson(scannerConfig));
                        //备份配置文件
                        FileIOUtils.writeFileFromString(ScannerManager.getBackUpConfigJsonPath(getApplicationContext()), new Gson().toJson(scannerConfig));
                    }
                });

            }
        });
        rl_vibration_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbVibrate.setChecked(!cbVibrate.isChecked());

                //保存到临时变量
                scannerConfig.sound.vibrateTips = cbVibrate.isChecked() ? "1" : "0";

                //使用线程池保存一份到文件，保证不卡主线程
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        //原配置文件路径
                        FileIOUtils.writeFileFromString(configJsonPath, new Gson().toJson(scannerConfig));

                        //备份配置文件
                        FileIOUtils.writeFileFromString(ScannerManager.getBackUpConfigJsonPath(getApplicationContext()), new Gson().toJson(scannerConfig));
                    }
                });
            }
        });

        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued config writes still finish, then the worker thread ends.
        if (executor != null) {
            executor.shutdown();
        }
    }

}
