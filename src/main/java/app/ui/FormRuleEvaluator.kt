/*
 * Decides whether a form field passes its rule: a field with no rule passes, and otherwise every
 * field its first rule lists must pass in turn and the summed score of those fields must meet the
 * rule's comparison. allFields supplies the rules, while scores are read from the views of fields
 * found in existingFields. A field's score comes from its drop-down's selected option or from its
 * slider.
 */
package app.ui

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormRule
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.SliderField

class FormRuleEvaluator(
        private val allFields: List<FormField>,
        private val existingFields: List<FormField>) {

    private enum class RuleType(val value : String) {
        SUM("SUM")
    }

    private enum class Comparator2(val value : String) {
        EQUAL("EQ"),
        GREATER("GT"),
        GREATER_OR_EQUAL("GTEQ")
    }

    // Sums the scores of the fields listed in a SUM rule
    private fun calculateScore(rule:FormRule) : Int {
        // Only SUM rules produce a score; any other type gives 0. Listed fields that are missing,
        // of another type or without a drop-down add nothing; e.g. a drop-down at position 1 whose
        // option 1 scores 3 plus a slider scoring 2 gives 5.
        var score = 0
        if (rule.type == RuleType.SUM.value ) {
            for (fieldName in rule.questions) {
                // look for field to calculate its sum
                val field = FormField.getFieldByName(existingFields, fieldName)
                if (field != null) {
                    if (field.type=="formTextField"){
                        val formFieldView = field.view as FormFieldView
                        val fieldSpinner = formFieldView.`dropDown`
                        if (fieldSpinner != null){
                            val selectedPosition = fieldSpinner.selectedItemPosition
                            // The selected position indexes field.options directly, so option
                            // order must match the drop-down's items.
                            score += field.options[selectedPosition].score
                        }
                    } else if (field.type== SliderField.TYPE) {
                        val sliderField = field.view as SliderField
                        score += sliderField.fieldScore
                    }
                }
            }
        }
        return score
    }

    private fun scoreMatchesRule(score:Int, rule:FormRule) : Boolean {
        // A rule without a score never matches, nor does a comparator string other than EQ, GT or
        // GTEQ.
        val ruleScore = rule.score ?: return false // rule has no score
        val comparator = rule.comparator

        return when (comparator) {
            Comparator2.EQUAL.value -> score == ruleScore
            Comparator2.GREATER.value -> score > ruleScore
            Comparator2.GREATER_OR_EQUAL.value -> score >= ruleScore
            else -> false
        }
    }

    /**
     * Listed fields are checked recursively before the score; a name not found in allFields fails.
     * E.g. a SUM rule over a and b with GT 4 holds when both pass and their scores total 5 or
     * more.
     */
    fun isFieldSatisfied(fieldName: String): Boolean {
        val field = FormField.getFieldByName(allFields, fieldName) ?: return false
        val rule = field.rules.firstOrNull() ?: return true
        return rule.questions.all { isFieldSatisfied(it) } && scoreMatchesRule(calculateScore(rule), rule)
    }

    fun getAllFields(): List<FormField> {
        return allFields
    }
}
