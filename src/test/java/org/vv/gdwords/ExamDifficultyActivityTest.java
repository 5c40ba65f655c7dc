/*
 * Tests of the difficulty quiz: one full 25-question round through the screen with 10 right
 * answers, and the questions that ExamUtils builds from words.xml. option finds the radio button
 * whose text is, or is not, the current exam's answer, so a test can choose right or wrong without
 * knowing the option order.
 */
package org.vv.gdwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.vv.business.ExamUtils;
import org.vv.vo.DifficultyExam;
import org.vv.vo.Word;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ExamDifficultyActivityTest {

    private RadioButton option(ExamDifficultyActivity activity, boolean right) {
        RadioGroup group = activity.findViewById(R.id.rdg_option);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            // Comparing with right picks the answer when right is true and the first other option
            // when it is false.
            if (rb.getText().toString().equals(activity.exam.getAnswer()) == right) {
                return rb;
            }
        }
        throw new AssertionError("no such option");
    }

    @Test
    public void roundOfTwentyFiveEndsWithTheScoreAndItsRate() throws Exception {
        ExamDifficultyActivity activity = Robolectric.buildActivity(ExamDifficultyActivity.class).setup().get();
        TextView verify = activity.findViewById(R.id.tv_verify);
        TextView next = activity.findViewById(R.id.tv_next);
        Ui.tap(activity.findViewById(R.id.btn_start));
        Ui.until(() -> activity.findViewById(R.id.sv).getVisibility() == View.VISIBLE);

        // Questions 1 to 10 are answered right and 11 to 25 wrong; the counter shows the question
        // number out of 25.
        for (int i = 1; i <= 25; i++) {
            assertEquals(i + "/25", ((TextView) activity.findViewById(R.id.tv_score)).getText().toString());
            assertEquals(activity.exam.getQuestion(), ((TextView) activity.findViewById(R.id.tv_sentence)).getText().toString());
            boolean right = i <= 10;
            Ui.tap(option(activity, right));
            Ui.tap(option(activity, !right)); // the options are locked now: this tap counts nothing
            // A right answer shows verify_right; a wrong one shows verify_wrong followed by the
            // right meaning.
            assertEquals(right ? activity.getString(R.string.verify_right)
                    : activity.getString(R.string.verify_wrong) + activity.exam.getAnswer(), verify.getText().toString());
            assertEquals(View.VISIBLE, next.getVisibility());
            Ui.tap(next);
        }
        // 10 right out of 25 scores 40, 4 points each, and the tip adds the rate20 text.
        assertEquals("40分\n\n" + activity.getString(R.string.rate20),
                ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_start).getVisibility());

        // Back finishes the screen with the view_move_right_show enter animation.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.view_move_right_show, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void examsAreOnDifferentWordsEachWithItsMeaningAmongFourOptions() {
        List<DifficultyExam> exams = new ExamUtils().getDifficultyExams(25);
        // The data has more than 25 words, so exactly 25 questions come back.
        assertEquals(25, exams.size());
        Map<String, String> meanings = new HashMap<>();
        // Maps each word of groups 1 to 4 to its meaning; if a word appears in two groups, the
        // later one wins.
        for (String id : new String[]{"1", "2", "3", "4"}) {
            for (Word w : new XmlLoader().readWords(id)) {
                meanings.put(w.getSh(), w.getCh());
            }
        }
        Set<String> words = new HashSet<>();
        for (DifficultyExam exam : exams) {
            assertTrue(words.add(exam.getQuestion()));
            assertEquals(meanings.get(exam.getQuestion()), exam.getAnswer());
            // Four distinct options: the answer plus three other meanings, none of them equal to
            // it.
            assertEquals(4, new HashSet<>(exam.getOptions()).size());
            assertTrue(exam.getOptions().contains(exam.getAnswer()));
        }
    }
}
