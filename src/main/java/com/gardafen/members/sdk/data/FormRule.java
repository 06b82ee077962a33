package com.gardafen.members.sdk.data;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A scoring rule of a field (FormRuleEvaluator): the field is shown only when the score of the
 * listed questions compares to the rule's score as the comparator says ("EQ", "GT", "GTEQ").
 */
@Table(name = "form_rules")
public final class FormRule extends Model {
    /** How the questions are scored; "SUM" adds their scores. */
    @Column(name = "type")
    public String type;

    /**
     * An Integer, so it can be null when the rule gives no score.
     */
    @Column(name = "score")
    public Integer score;

    @Column(name = "comparator")
    public String comparator;

    /** The names of the fields whose scores count. */
    public List<String> questions = new ArrayList<>();

    /**
     * The questions joined with "|"; for example, [q1, q2] is stored as "q1|q2", and no questions
     * give an empty string.
     */
    @Column(name = "questions")
    public String dbQuestions = "";

    @Column(name = "field")
    public FormField field;

    public FormRule() {
        // required empty constructor for ORM
    }

    public FormRule(String type, Integer score, String comparator, List<String> questions, FormField field) {
        this.type = type;
        this.score = score;
        this.comparator = comparator;
        // A new list, so a later change to the caller's list does not reach the rule.
        this.questions = new ArrayList<>(questions);
        this.dbQuestions = TextUtils.join("|", questions);
        this.field = field;
    }

    /** Copies the rule onto another field. */
    public FormRule deepCopy(FormField parentField) {
        // The questions are copied again by the constructor, so the copy and this rule do not
        // share a list.
        return new FormRule(type, score, comparator, questions, parentField);
    }
}
