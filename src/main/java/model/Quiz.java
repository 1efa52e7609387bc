/*
 * Quiz row holder. Only catId, quizId and content come through the constructor. answer, number,
 * the four options and isLast keep their defaults (null, 0, false) until callers set them.
 */
package model;

/**
 * One row of the Quizzes table. content is the quiz markup that QuizFragment renders.
 */
public class Quiz {
    public int catId;
    public int quizId;
    private String content;
    public String answer;
    public int number;
    public String optionA, optionB, optionC, optionD;
    public boolean isLast = false;

    public Quiz(int catId, int quizId, String content) {
        this.catId = catId;
        this.quizId = quizId;
        this.content = content;
    }

    public String getText() {
        return content;
    }
}
