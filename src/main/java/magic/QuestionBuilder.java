/*
 * Collects a title, a description, a tip and ordered question-answer pairs through chainable
 * setters, in the form taken by CommandFactory.createFromBuilder.
 */
package magic;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuestionBuilder {

    private String title;
    private String description;
    private String tip;
    /**
     * Insertion order is kept. Adding the same question again replaces its answer but keeps its
     * original position.
     */
    private final LinkedHashMap<String, String> qaPairs = new LinkedHashMap<>(1);

    public String getTitle() {
        return title;
    }

    public QuestionBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTip() {
        return tip;
    }

    public QuestionBuilder setTip(String tip) {
        this.tip = tip;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public QuestionBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * A null or empty question or answer throws before anything is stored, so the existing pairs
     * stay unchanged.
     */
    public QuestionBuilder addQa(String question, String answer) {
        if (question == null || question.isEmpty()
            || answer == null || answer.isEmpty()) {
            throw new IllegalArgumentException("Question & answer is can not be empty.");
        }
        qaPairs.put(question, answer);
        return this;
    }

    public Map<String, String> getQaPairs() {
        // A copy is returned, so changes the caller makes do not reach the builder.
        return new LinkedHashMap<>(qaPairs);
    }
}
