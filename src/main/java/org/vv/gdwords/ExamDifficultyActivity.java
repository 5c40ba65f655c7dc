/*
 * A 25-question multiple-choice quiz screen. The start button resets the counters and calls
 * loadData. loadData fetches questions on a background thread and posts them to handler. The
 * handler callback fills list on the main thread, swaps the start panel for the quiz scroll view
 * and calls nextExam. nextExam builds one radio button per option and advances currentId. The
 * checked-change listener grades the tapped option, locks the buttons and reveals the next
 * control. Once currentId reaches COUNT, the next tap on that control goes to showEnd, which shows
 * the percentage score with a tip chosen by score band.
 */
package org.vv.gdwords;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.vv.business.ExamUtils;
import org.vv.business.GDTBanner;
import org.vv.vo.DifficultyExam;

/**
 * 刷题
 */
public class ExamDifficultyActivity extends AppCompatActivity {

	RadioGroup rdgOption;
	TextView tvSentence, tvVerify, tvTip, tvNext, tvScore;
	LinearLayout llStart;
	/**
	 * Number of questions requested from ExamUtils, the score denominator and the limit for
	 * currentId; list must hold at least this many exams or list.get throws in nextExam.
	 */
	private static final int COUNT = 25;
	/**
	 * Rebuilt in nextExam to match the current question's option count; the answer listener
	 * disables every entry.
	 */
	RadioButton[] rbs;
	/**
	 * Reset by the start button and raised at most once per question, because the options are
	 * disabled after the first answer.
	 */
	int rightCount;  //正确答案数量
	ScrollView sv;
	DifficultyExam exam;
	/**
	 * Result tips ordered from the lowest score band (index 0) to the highest (index 5), as picked
	 * in showEnd.
	 */
	String[] rates = new String[6];
	ExamUtils examUtils;
	
	List<DifficultyExam> list = new ArrayList<DifficultyExam>();
	/**
	 * Index of the next question to show; after nextExam it equals the 1-based number of the
	 * displayed question, capped at COUNT.
	 */
	int currentId = 0; //当前题目
	/**
	 * Percentage from 0 to 100, recomputed after each answer and again in showEnd.
	 */
	float score; //最终分
	
	Button btnStart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_difficulty);
		
		examUtils = new ExamUtils();
		
		ActionBar ab = getSupportActionBar();
		if (null != ab)
			ab.setDisplayHomeAsUpEnabled(true);

		sv = findViewById(R.id.sv);
		llStart = findViewById(R.id.ll_start);

		tvSentence = findViewById(R.id.tv_sentence);
		tvVerify = findViewById(R.id.tv_verify);
		rdgOption = findViewById(R.id.rdg_option);
		tvNext = findViewById(R.id.tv_next);
		tvScore = findViewById(R.id.tv_score);
		tvTip = findViewById(R.id.tv_tip);

		tvNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextExam();
			}
		});

		rdgOption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		rdgOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 这句很重要，来判断是否用户直接选择
				View child = group.findViewById(checkedId);
				if (child != null && child.isPressed()) {
					RadioButton rb = findViewById(group.getCheckedRadioButtonId());

					if (null == rb)
						return;

					// Grading is exact string equality between the option text and the exam's
					// answer, so the two must match character for character.
					if (rb.getText().toString().equals(exam.getAnswer())) {
						tvVerify.setText(R.string.verify_right);
						tvVerify.setTextColor(getResources().getColor(R.color.black));
						rightCount++;

					} else {
						tvVerify.setText(getString(R.string.verify_wrong) + exam.getAnswer());
						tvVerify.setTextColor(getResources().getColor(R.color.dark_red));
					}
					
					// Locking every option stops a second tap from changing the answer or counting
					// another right answer.
					for (RadioButton btn : rbs) {
						btn.setEnabled(false);
					}
					
					// Example: 20 right out of 25 gives 20 / 25 * 100 = 80.
					score = rightCount * 1.0f / COUNT * 100;
					
					// The next control is hidden by nextExam and shown only here, so a question
					// can't be skipped unanswered.
					tvNext.setVisibility(View.VISIBLE);
				}
			}
		});
		
		btnStart = findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starting over resets progress; the counter reads "1/25" while the questions
				// load.
				currentId=0;
				rightCount = 0;
				tvScore.setText((currentId+1)+"/"+COUNT);
				loadData();
			}
		});
		rates[0] = getString(R.string.rate15);
		rates[1] = getString(R.string.rate20);
		rates[2] = getString(R.string.rate25);
		rates[3] = getString(R.string.rate30);
		rates[4] = getString(R.string.rate35);	
		rates[5] = getString(R.string.rate40);
		
		// Initial state: only the start panel is visible until a question set arrives.
		llStart.setVisibility(View.VISIBLE);
		sv.setVisibility(View.INVISIBLE);
		new GDTBanner(this);
	}

	/**
	 * Loads COUNT questions off the main thread; views are touched only in the handler callback on
	 * the main thread.
	 */
	private void loadData(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = handler.obtainMessage(LOAD_DATA);
				msg.obj = examUtils.getDifficultyExams(COUNT);
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/** 下一题 */
	private void nextExam() {
		// After the last question currentId equals COUNT, so the following tap lands here and ends
		// the round.
		if (currentId >= COUNT) {
			showEnd();
			return;
		}
		
		// Drops the previous question's buttons before the new set is added.
		rdgOption.removeAllViews();
		exam = list.get(currentId);
		tvSentence.setText(exam.getQuestion());
		tvVerify.setText(" ");
		int size = exam.getOptions().size();
		rbs = new RadioButton[size];
		
		for(int i = 0; i < size; i++){
			// Inflated with no parent, so the layout params are built explicitly below, with 24dp
			// side and 8dp vertical margins converted to pixels.
			rbs[i] = (RadioButton)LayoutInflater.from(this).inflate(R.layout.item_radio, null, false);
			rbs[i].setText(exam.getOptions().get(i));
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(dip2px(24), dip2px(8), dip2px(24), dip2px(8));
			rbs[i].setLayoutParams(lp);
			rdgOption.addView(rbs[i]);
		}
		
		currentId++;
		tvNext.setVisibility(View.INVISIBLE);
		// On the last question the next control is relabelled to finish; the next tap then reaches
		// showEnd.
		if(currentId>=COUNT){
			currentId=COUNT;
			tvNext.setText(R.string.complete);
		}
		tvScore.setText(currentId + "/"+COUNT);
	}
	
	class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			if (msg.what == LOAD_DATA) {
				
				list.clear();
				list.addAll((List<DifficultyExam>) msg.obj);
				
				llStart.setVisibility(View.INVISIBLE);
				sv.setVisibility(View.VISIBLE);				
				nextExam();
				// Restores the label, since a previous round left the finish text on it.
				tvNext.setText(R.string.next);
			}
			return true;
		}
	}

	Handler handler = new Handler(new MyHandlerCallback());
	private static final int LOAD_DATA = 0x1000;

	/* 游戏结束，显示结果 */
	private void showEnd() {
		llStart.setVisibility(View.VISIBLE);
		sv.setVisibility(View.INVISIBLE);
		
		// Example: 10 right gives 40, shown as "40分".
		score = rightCount * 1.0f  / COUNT * 100;
		String str = String.format(Locale.getDefault(),"%.0f",score) + "分";
		
		//根据score的大小选用不同的提示语
		float sizeTip = score / 2;
		if(sizeTip<16){
			sizeTip = 16;
		}
		
		// Bands: up to 37.5 uses rates[0], then (37.5,50], (50,62.5], (62.5,75] and (75,87.5], and
		// anything above uses rates[5]; each right answer is worth 4 points, so 9 right (36) falls
		// in band 0 and 10 right (40) in band 1.
		if (score <= 37.5) {
			SpannableString span = new SpannableString(str + "\n\n" + rates[0]);
			// The first span sizes the score text; the second starts after the two newlines and
			// sets the tip to 24sp.
			span.setSpan(new AbsoluteSizeSpan((int) sizeTip, true), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24, true), str.length() + 2, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(span);
		} else if(score > 37.5 && score <=50){
			SpannableString span = new SpannableString(str + "\n\n" + rates[1]);
			span.setSpan(new AbsoluteSizeSpan((int) sizeTip, true), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24, true), str.length() + 2, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(span);
		} else if(score > 50 && score <= 62.5){
			SpannableString span = new SpannableString(str + "\n\n" + rates[2]);
			span.setSpan(new AbsoluteSizeSpan((int) sizeTip, true), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24, true), str.length() + 2, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(span);
		} else if(score > 62.5 && score <=75){
			SpannableString span = new SpannableString(str + "\n\n" + rates[3]);
			span.setSpan(new AbsoluteSizeSpan((int) sizeTip, true), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24, true), str.length() + 2, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(span);
		} else if(score > 75 && score <=87.5){
			SpannableString span = new SpannableString(str + "\n\n" + rates[4]);
			span.setSpan(new AbsoluteSizeSpan((int) sizeTip, true), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24, true), str.length() + 2, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(span);
		} else {
			SpannableString span = new SpannableString(str + "\n\n" + rates[5]);
			span.setSpan(new AbsoluteSizeSpan((int) sizeTip, true), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(24, true), str.length() + 2, span.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTip.setText(span);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Closes the screen with a slide-right transition instead of the default back
			// animation.
			overridePendingTransition(R.anim.view_move_right_show, R.anim.view_move_right_hide);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Converts dp to pixels, rounding to nearest: 8dp at density 1.5 is 12 + 0.5, truncated to 12.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
