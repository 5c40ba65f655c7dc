/*
 * Lists the words of one category, given by the launching intent, and plays each word's
 * pronunciation from an mp3 cached in the app files directory, downloading it first when missing.
 * It also records the user's voice to a fixed file and plays it back. Loading and bulk downloading
 * run on background threads that report to a main-looper Handler through the message codes below;
 * its callback replaces the list, drives the progress dialog and refreshes the adapter. One
 * MediaPlayer is shared by word audio and recording playback, while the MediaRecorder is released
 * and recreated between recordings. The cancelDownload and isDownloading flags are shared between
 * the UI thread and the download thread.
 */
package org.vv.gdwords;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.vv.business.GDTBanner;
import org.vv.business.NetworkDetector;
import org.vv.business.OKHttpUtils;
import org.vv.gdwords.databinding.ActivityContentBinding;
import org.vv.vo.Word;

public class ContentActivity extends AppCompatActivity {
    private static final String TAG = "ContentActivity";

    /**
     * Message codes for handler; each is handled in MyHandlerCallback on the main thread.
     */
    private static final int LOAD_START = 0x2000;
    private static final int LOAD_COMPLETE = 0x2001;

    private static final int DOWNLOAD_ALL_START = 0x2004;
    private static final int DOWNLOAD_ALL_STEP = 0x2005;
    private static final int DOWNLOAD_ALL_COMPLETE = 0x2006;
    private static final int DOWNLOAD_COMPLETE = 0x2008;
    private static final int DOWNLOAD_FAILURE = 0x2010;

    ProgressDialog progressDialog;
    boolean isRecording = false;
    File recordFile;
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    MyAdapter adapter;
    NetworkDetector detector;
    /**
     * Category id passed to the loader; onCreate overwrites this default with the intent extra.
     */
    String id = "1";
    //是否取消下载
    boolean cancelDownload = false;
    /**
     * Backing list for MyAdapter; it is replaced only from the handler, on the main thread.
     */
    List<Word> list = new ArrayList<>();
    Handler handler;
    boolean isDownloading = false;
    //录制时长记录
    long recordTime;

    ActivityContentBinding binding;

    /**
     * Runs on the main looper, so it may touch views and the adapter; returning true marks every
     * message as handled.
     */
    class MyHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_ALL_START:
                    // Also sent from the menu while a download runs, to show a dialog that was
                    // dismissed again. cancelDownload is cleared only when the dialog was hidden.
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                        cancelDownload = false;
                    }
                    break;
                case DOWNLOAD_ALL_STEP:
                    // arg1 is the list size and arg2 the count reached; for the 3rd of 20 words
                    // the bar shows 3 of 20. Skipped cached words send no step, so the bar can
                    // jump.
                    progressDialog.setMax(msg.arg1);
                    progressDialog.setProgress(msg.arg2);
                    break;
                case DOWNLOAD_ALL_COMPLETE:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Rows redraw, and getView picks each icon from whether its mp3 now exists.
                    adapter.notifyDataSetChanged();
                    isDownloading = false;
                    break;
                case DOWNLOAD_COMPLETE:
                    adapter.notifyDataSetChanged();
                    // obj is the Word given by download(); the path is rebuilt with the same sound
                    // + ".mp3" rule.
                    Word w = (Word) msg.obj;
                    File file = new File(ContentActivity.this.getFilesDir(), w.getSound() + ".mp3");
                    playSound(w.getSound(), file);
                    break;
                case LOAD_COMPLETE:
                    // The unchecked cast relies on loadData sending the loader's word list.
                    list = (List<Word>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
                case DOWNLOAD_FAILURE:
                    Toast.makeText(ContentActivity.this, "下载失败，请检查网络状态", Toast.LENGTH_SHORT).show();
                    break;
            }

            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityContentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ActionBar actionBar = getSupportActionBar();
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        id = intent.getStringExtra("id");
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }

        // Bound to the main looper so messages sent from worker threads are handled on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper(), new MyHandlerCallback());

        detector = new NetworkDetector();

        //初始化MediaPlayer
        mediaPlayer = new MediaPlayer();
        // When playback ends, redrawing the rows replaces the playing icon set by playSound with
        // the cached or uncached icon.
        mediaPlayer.setOnCompletionListener(mp -> {
            adapter.notifyDataSetChanged();
            binding.ibPlay.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_baseline_play_arrow_24));
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("下载进度");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog sets the flag that the download loop checks before each word.
        progressDialog.setOnCancelListener(dialog -> cancelDownload = true);

        // A cached mp3 plays at once; otherwise it is fetched only when the detector reports a
        // network.
        binding.lvContent.setOnItemClickListener((parent, view, position, id) -> {

            Word w = (Word) parent.getAdapter().getItem(position);
            File audioFile = new File(getFilesDir(), w.getSound() + ".mp3");
            if (audioFile.exists()) {
                playSound(w.getSound(),audioFile);
            } else {
                if (detector.detect(this)) {
                    download(w, audioFile);
                } else {
                    Toast.makeText(ContentActivity.this, "无可用的网络", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Toggles playback of the recording. Taps are ignored while recording, and the recording
        // file must exist.
        binding.ibPlay.setOnClickListener(v -> {
            if (isRecording) {
                return;
            }
            if (recordFile == null || !recordFile.exists()) {
                Toast.makeText(ContentActivity.this, "录音文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mediaPlayer.isPlaying()) {
                adapter.notifyDataSetChanged();
                mediaPlayer.reset();
                binding.ibPlay.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_baseline_play_arrow_24));

            } else {
                // reset returns the player to the idle state, in which setDataSource is allowed.
                mediaPlayer.reset();
                try {
                    Log.d("", recordFile.getAbsolutePath());
                    mediaPlayer.setDataSource(recordFile.getAbsolutePath());
                    mediaPlayer.prepare();
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return;
                }
                mediaPlayer.start();

                binding.ibPlay.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_baseline_stop_24));
            }
        });
        // On Android M and later, a missing microphone permission is requested and the tap ends.
        // Since onGranted does nothing, the user taps again to start recording.
        binding.btnRecord.setOnClickListener(v -> {
            //检查录音权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean recordPermission = XXPermissions.isGranted(this, Manifest.permission.RECORD_AUDIO);
                if (!recordPermission) {
                    XXPermissions.with(this)
                            .permission(Manifest.permission.RECORD_AUDIO)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    if (never) {
                                        Toast.makeText(ContentActivity.this, "被永久拒绝授权，请手动授予录音权限", Toast.LENGTH_SHORT).show();
                                        // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                        XXPermissions.startPermissionActivity(ContentActivity.this, permissions);
                                    } else {
                                        Toast.makeText(ContentActivity.this, "缺少必要的权限，请授权所需要的权限，否则无法录音", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    return;
                }
            }

            if (!isRecording) {
                record();
                binding.btnRecord.setText(R.string.record_stop);
                recordTime = System.currentTimeMillis();

            } else {
                stop();
                binding.btnRecord.setText(R.string.record_start);
                // Becomes the elapsed time; for example, a start at 10000 ms and a stop at 11500
                // ms gives 1500, which is under 2000, so the short-recording tip is shown.
                recordTime = System.currentTimeMillis() - recordTime;
                if (recordTime < 2000) {
                    Toast.makeText(this, R.string.record_tip1, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Every recording writes to this same file, replacing the last one.
        recordFile = new File(getFilesDir(), "record.amr");
        mediaRecorder = new MediaRecorder();

        adapter = new MyAdapter();
        binding.lvContent.setAdapter(adapter);
        loadData();
        new GDTBanner(this);
    }

    /**
     * Stops playback and ends any recording. stop() can throw a RuntimeException, for example when
     * it is called right after start; that exception is caught so release still runs. The recorder
     * is nulled so settings() builds a new one next time.
     */
    private void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }
        if (isRecording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("", "mediaRecorder stop()");
            }
            mediaRecorder.release();
            mediaRecorder = null;
            binding.ibPlay.setEnabled(true);
            isRecording = false;
        }
    }

    /**
     * Stops playback, ends any running recording, deletes the old file, then configures, prepares
     * and starts a fresh recorder. The play button is disabled until recording stops.
     */
    private void record() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            adapter.notifyDataSetChanged();
            binding.ibPlay.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_baseline_play_arrow_24));
        }
        if (isRecording) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (RuntimeException e) {
                Log.e("", "mediaRecorder stop()");
            }
            mediaRecorder = null;
            binding.ibPlay.setEnabled(true);
            isRecording = false;
        }
        if (recordFile.exists()) {
            recordFile.delete();
        }
        settings();
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        mediaRecorder.start();
        binding.ibPlay.setEnabled(false);
        isRecording = true;
    }

    /**
     * MediaRecorder needs the source, then the format, then the encoder, then the output file, all
     * before prepare; another order throws IllegalStateException. A recorder released earlier is
     * recreated here.
     */
    private void settings() {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
        // On a recorder error it tears the recorder down and restores the idle state, so the next
        // record() starts from a new instance.
        mediaRecorder.setOnErrorListener((mr, what, extra) -> {
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.e("", "mediaRecorder stop()");
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
            isRecording = false;
            binding.ibPlay.setEnabled(true);
        });
    }

    /**
     * Asks before a bulk download on a non-WiFi network; only the positive button starts
     * downloadAll.
     */
    private void showWifiConfirm() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("注意，目前为非WIFI网络，下载将产生流量，是否继续？")
                .setPositiveButton("继续下载", (dialog, which) -> {
                    //开始下载
                    downloadAll();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                }).create().show();
    }

    /**
     * Fetches a single word's audio asynchronously into the given file. On success,
     * DOWNLOAD_COMPLETE makes the main thread refresh the list and play the file.
     */
    private void download(Word w, File audio) {
        final String url = "http://audio.dict.cn/mp3.php?q=" + w.getSound();

        OKHttpUtils.get().downloadSmallFileAsynchronous(url, audio, new OKHttpUtils.OnDownloadSmallListener() {
            @Override
            public void onDownloadSuccess() {
                Message msg = handler.obtainMessage(DOWNLOAD_COMPLETE);
                msg.obj = w;
                handler.sendMessage(msg);
            }

            @Override
            public void onDownloadFailed() {
                Toast.makeText(ContentActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Downloads the whole list one word at a time on a new thread. Files that already exist with a
     * non-zero length are skipped. The first failure ends the run. DOWNLOAD_ALL_COMPLETE is always
     * posted, which dismisses the dialog and clears isDownloading.
     */
    private void downloadAll() {
        handler.sendEmptyMessage(DOWNLOAD_ALL_START);
        new Thread(() -> {
            isDownloading = true;
            // The size is read on each pass; cancelDownload is checked at the top, so a cancel
            // takes effect before the next word.
            for (int i = 0; i < list.size(); i++) {

                if (cancelDownload) {
                    break;
                }
                Log.d(TAG, i + "");
                Word w = list.get(i);
                String url = "http://audio.dict.cn/mp3.php?q=" + w.getSound();
                File audio = new File(getFilesDir(), w.getSound() + ".mp3");
                // A zero-length file counts as missing, so an empty earlier download is fetched
                // again.
                if (!audio.exists() || audio.length() == 0) {
                    boolean success = OKHttpUtils.get().downloadSmallFileSynchronous(url, audio);
                    if (!success) {
                        handler.sendEmptyMessage(DOWNLOAD_FAILURE);
                        break;
                    }
                } else {
                    continue;
                }
                Message msg = handler.obtainMessage(DOWNLOAD_ALL_STEP);
                msg.arg1 = list.size();
                msg.arg2 = i + 1;
                handler.sendMessage(msg);
            }
            handler.sendEmptyMessage(DOWNLOAD_ALL_COMPLETE);
        }).start();
    }

    private void loadData() {
        new Thread(() -> {
            // Reading runs off the main thread; only the result is sent back.
            XmlLoader xl = new XmlLoader();
            // The words go to the main thread in the message; LOAD_COMPLETE replaces the list
            // there and notifies the adapter, as a ListView requires.
            handler.sendMessage(handler.obtainMessage(LOAD_COMPLETE, xl.readWords(id)));
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.content, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This local id hides the category id field within this method.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_sound_mode:
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // Switches between the two modes based on the current audio mode.
                    if (audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        Toast.makeText(this, "切换成正常播放模式", Toast.LENGTH_SHORT).show();
                    } else {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        Toast.makeText(this, "切换成听筒播放模式", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.action_download:
                if (!detector.detect(this)) {
                    Toast.makeText(this, "无可用的网络", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // While a bulk download runs, this only shows the progress dialog again instead of
                // starting a second run.
                if (isDownloading) {
                    handler.sendEmptyMessage(DOWNLOAD_ALL_START);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("缓存本栏目的所有语音，缓存后可离线阅读，是否缓存？")
                            .setPositiveButton("缓存", (dialog, which) -> {
                                // On WiFi the download starts straight away; otherwise the user
                                // confirms mobile data use first.
                                if (detector.isWifi(this)) {
                                    downloadAll();
                                } else {
                                    showWifiConfirm();
                                }
                            })
                            .setNegativeButton("取消", (dialog, which) -> {
                            }).create().show();
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Playback and recording stop whenever the screen leaves the foreground, and the button
        // label is reset to match.
        stop();
        binding.btnRecord.setText(R.string.record_start);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //取消下载
        cancelDownload = true;
        // Releasing the shared player here frees it for good; it is not recreated.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    /**
     * 播放音频
     * @param soundFile 音频文件存放路径
     */
    private void playSound(String sound, File soundFile) {
        // The row icon is found through the tag that getView sets to the word's sound, so only a
        // visible row can be marked as playing. prepare() runs synchronously before start().
        ImageView iv = binding.lvContent.findViewWithTag(sound);
        if (iv != null) {
            iv.setImageResource(R.drawable.ic_playing);
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(soundFile.getAbsolutePath());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            binding.ibPlay.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_baseline_play_arrow_24));
        } catch (IllegalArgumentException | IllegalStateException | SecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the outer list directly, so the list may change only on the main thread, followed by
     * notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter {

        LayoutInflater inflater = LayoutInflater.from(ContentActivity.this);

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            Word w = list.get(position);
            // New rows store their views in a ViewHolder tag; recycled rows reuse it rather than
            // looking the views up again.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.content_lv_item, null, false);
                vh.tvSh = convertView.findViewById(R.id.tv_sh);
                vh.tvCh = convertView.findViewById(R.id.tv_ch);
                vh.ivState = convertView.findViewById(R.id.iv_state);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Lets playSound locate this row's icon by sound; a recycled row takes the new word's
            // tag.
            vh.ivState.setTag(w.getSound());
            vh.tvSh.setText(w.getSh());
            vh.tvCh.setText(w.getCh());

            File audio = new File(getFilesDir(), w.getSound() + ".mp3");

            // The icon shows whether the word's audio is already cached.
            if (audio.exists()) {
                vh.ivState.setImageResource(R.drawable.ic_play_normal);
            } else {
                vh.ivState.setImageResource(R.drawable.ic_play);
            }
            return convertView;
        }

    }

    static class ViewHolder {
        TextView tvSh, tvCh;
        ImageView ivState;
    }

    /**
     * Copies the file in 8 KB chunks. A missing source is only logged here, and opening it then
     * throws. try-with-resources closes both streams even when the copy fails.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {

        if (!sourceFile.exists()) {
            Log.e("", "sourceFile not exist");
        } else {
            Log.e("", sourceFile.getAbsolutePath() + "  " + sourceFile.length());
        }

        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile));
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile))
        ) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.flush();
        }

    }
}
