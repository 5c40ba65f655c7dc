/*
 * Screen with one button that deletes every file ending in .mp3 from the app's files directory and
 * reports in a toast how many it removed; files with other endings, such as record.amr, stay.
 */
package org.vv.gdwords;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * 设置：清除缓存的单词语音（files 目录中的 <sound>.mp3 文件，录音 record.amr 保留）
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.btn_clear).setOnClickListener(v -> {
            int count = 0;
            File[] files = getFilesDir().listFiles((dir, name) -> name.endsWith(".mp3"));
            // listFiles gives null when the directory cannot be listed, and the toast then reports
            // 0.
            if (files != null) {
                for (File f : files) {
                    if (f.delete()) {
                        count++;
                    }
                }
            }
            Toast.makeText(this, getString(R.string.clear_cache_done, count), Toast.LENGTH_SHORT).show();
        });
    }
}
