/*
 * Shows the about screen. It reads the raw about resource as UTF-8, line by line, and ends each
 * line with the platform line separator. It then appends the build's version name and puts the
 * result in one TextView.
 */
package org.vv.gdwords;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tvContent = findViewById(R.id.tv_content);
        // The version name goes straight after the text's final line separator, so it appears on
        // its own line.
        String str = readAbout() + BuildConfig.VERSION_NAME;
        tvContent.setText(str);
    }

    private String readAbout() {
        StringBuilder sb = new StringBuilder();
        BufferedReader bf = null;
        try {
            bf = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.about), StandardCharsets.UTF_8));
            String line;
            while ((line = bf.readLine()) != null) {
                sb.append(line);
                sb.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
