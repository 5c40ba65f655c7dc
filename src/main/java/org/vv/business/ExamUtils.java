package org.vv.business;

import org.vv.gdwords.XmlLoader;
import org.vv.vo.Catelog;
import org.vv.vo.DifficultyExam;
import org.vv.vo.SubCatelog;
import org.vv.vo.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 测验题：从单词数据中随机出题
 */
public class ExamUtils {

    private static final int WRONG_OPTIONS = 3;

    /**
     * Each question is on a different word picked at random: the question is the word, the options
     * are its meaning and three other meanings in random order, and the answer is its meaning.
     */
    public List<DifficultyExam> getDifficultyExams(int count) {
        XmlLoader loader = new XmlLoader();
        List<Word> words = new ArrayList<>();
        Set<String> meanings = new LinkedHashSet<>();
        for (Catelog cate : loader.readCatelog()) {
            for (SubCatelog sub : cate.getList()) {
                for (Word w : loader.readWords(sub.getId())) {
                    words.add(w);
                    meanings.add(w.getCh());
                }
            }
        }
        Collections.shuffle(words);

        List<DifficultyExam> exams = new ArrayList<>();
        for (Word w : words.subList(0, Math.min(count, words.size()))) {
            List<String> others = new ArrayList<>(meanings);
            others.remove(w.getCh());
            Collections.shuffle(others);
            List<String> options = new ArrayList<>(others.subList(0, Math.min(WRONG_OPTIONS, others.size())));
            options.add(w.getCh());
            Collections.shuffle(options);
            exams.add(new DifficultyExam(w.getSh(), options, w.getCh()));
        }
        return exams;
    }
}
