package ctrip.android.tour.im.model;

/**
 * One robot answer of the question service; parsed with fastjson from its result array.
 */
public class VisaRobotModel {
    private String answer;
    private String aid;
    private String stdQuestion;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getStdQuestion() {
        return stdQuestion;
    }

    public void setStdQuestion(String stdQuestion) {
        this.stdQuestion = stdQuestion;
    }
}
